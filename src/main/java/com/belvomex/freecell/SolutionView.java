/*
 * Replays a deal's known moves on a board that ignores touches, driven by a bottom control panel
 * with start, restart, stop, play, step back and step forward buttons. Every move goes through
 * applyMove, which keeps the panel on top and refreshes the "done / total" progress text.
 * Auto-play posts one tick at a time to the main activity's handler, tagged with this view as
 * token, so cancelAutoPlay can drop a pending tick. The panel and back button stay hidden until
 * show() loads a deal.
 */
package com.belvomex.freecell;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.text.method.SingleLineTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class SolutionView extends GameBoardView {
	/**
	 * Milliseconds waited after each move's animation between auto-play ticks. Any nonzero value
	 * means auto-play is running.
	 */
	private int autoPlayDelay = 0;  // 0 == stopped
	/**
	 * Total shown after the slash in the progress text. It is set by updateMoveCount.
	 */
	private int solutionMoveCount = 0;
	private final int backWidth = Dimens.dpToPx(100);
	private final int sideWidth = Dimens.dpToPx(120);

	private final ControlPanel controls;
	private final TextView titleView;
	private final TextView movesLabel;
	private final TextView progressView;
	final Button backButton;

	public SolutionView(Context context) {
		super(context);
		// One and a half times the game's animation speed, in integer arithmetic: 200 gives 300.
		animDuration = (3 * getGameState().animationSpeed) / 2;

		controls = createControls(context);
		controls.setVisibility(INVISIBLE);
		addView(controls);
		titleView = new TextView(context);
		titleView.setText("Solution");
		titleView.setGravity(Gravity.CENTER);
		titleView.setTextColor(0xfffdb14b);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Dimens.titleTextSize);
		addView(titleView);

		backButton = new Button(context);
		backButton.setText(" Back");
		backButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		backButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		backButton.setTypeface(Typeface.DEFAULT_BOLD);
		backButton.setTextColor(Color.WHITE);
		backButton.setBackgroundColor(Color.TRANSPARENT);
		backButton.setPadding(10, 0, 0, 0);
		Rect bounds = new Rect();
		backButton.getPaint().getTextBounds("B", 0, 1, bounds);
		Log.d("FreeCell", "height=" + bounds.height());
		Drawable dw = getResources().getDrawable(R.drawable.back_arrow);
		// The arrow is 5/4 the height of a capital B, with a 24:40 width ratio. A 16 px letter
		// gives 20 px tall and 12 px wide.
		int dw_h = (bounds.height() * 5) / 4;
		int dw_w = dw_h * 24/40;
		dw.setBounds(0, 0, dw_w, dw_h);
		backButton.setCompoundDrawables(dw, null, null, null);
		backButton.setVisibility(View.INVISIBLE);
		addView(backButton);

		movesLabel = createMovesLabel(context);
		progressView = createProgressView(context);
	}

	private TextView createMovesLabel(Context context) {
		TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Dimens.labelTextSize);
		tv.setTextColor(Color.WHITE);
		tv.setIncludeFontPadding(false);
		tv.setFocusableInTouchMode(false);
		tv.setTextIsSelectable(false);
		addView(tv);
		return tv;
	}

	private TextView createProgressView(Context context) {
		TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Dimens.progressTextSize);
		tv.setTextColor(0xffffd300);  // gold
		tv.setIncludeFontPadding(false);
		tv.setFocusableInTouchMode(false);
		tv.setTextIsSelectable(false);
		tv.setMaxLines(1);
		tv.setTransformationMethod(new SingleLineTransformationMethod());
		addView(tv);
		return tv;
	}

	final private void stepForward() {
		getMainActivity().onUserAction();
		cancelAutoPlay();
		// A null result means no known move remains, so the tap does nothing beyond cancelling
		// auto-play.
		Move move = currentDeal.nextKnownMove();
		if (move != null) {
			applyMove(move);
		}
	}

	final private void startDeal(boolean original) {
		Deal deal = getGameState().currentDeal;
		// Replaces the board's deal with a new Deal built from the game's current one.
		setCurrentDeal(new Deal(deal, original));
		// Puts the panel last in the child drawing order so board views cannot cover it.
		controls.bringToFront();
		updateMoveCount(original);
		updateProgress();
	}

	/**
	 * Reschedules itself after each move until autoPlayDelay is 0 or the moves run out. A tick
	 * already posted when play is cancelled is removed, so a new play starts the only chain.
	 */
	private void playNextStep() {
		if (autoPlayDelay == 0) {
			return;
		}
		Move move = currentDeal.nextKnownMove();
		if (move == null) {
			cancelAutoPlay();
			return;
		}
		applyMove(move);
		Handler handler = getMainActivity().handler;
		// Without a handler the move is still applied, but no further tick is scheduled.
		if (handler == null) {
			return;
		}
		Runnable action = new Runnable() {
			@Override
			public void run() {
				playNextStep();
			}
		};
		// The next tick fires after the animation plus the pause: 300 + 500 runs 800 ms later. The
		// view token lets cancelAutoPlay remove it.
		handler.postAtTime(action, this, SystemClock.uptimeMillis() + animDuration + autoPlayDelay);
	}

	private final ControlPanel createControls(Context context) {
		ControlPanel panel = new ControlPanel(context);
		panel.startSolutionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startSolutionDeal();
			}
		});
		panel.restartDealButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				restartDeal();
			}
		});
		panel.stopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				stopSolution();
			}
		});
		panel.playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startAutoPlay();
			}
		});
		panel.stepBackButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				stepBack();
			}
		});
		panel.stepForwardButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				stepForward();
			}
		});
		return panel;
	}

	private void layoutAll(int l, int t, int r, int b) {
		int w = r - l;

		// Portrait is chosen when the width is less than the height.
		int title_h = (w < (b - t)) ? Dimens.titleHeightPortrait : Dimens.titleHeightLandscape;
		titleView.layout(0, 0, r, title_h);
		backButton.layout(0, 0, backWidth, title_h);

		// Control panel along the bottom edge; moves label and progress at the top right
		int bottom_h = Dimens.controlPanelHeight;
		// The panel spans from one pixel left of the edge to one pixel right of it and ends at b +
		// 1. This matches the w + 2 width given in onMeasure.
		int top = b - bottom_h + 1;
		controls.layout(-1, top, w + 1, top + bottom_h);
		// The label fills the top half of the title band's right strip, and progress fills the
		// bottom half.
		movesLabel.layout(w - sideWidth, 0, w, title_h/2);
		progressView.layout(w - sideWidth, title_h/2, w, title_h);
	}

	private void restartDeal() {
		getMainActivity().onUserAction();
		startDeal(false);
	}

	private void stepBack() {
		getMainActivity().onUserAction();
		cancelAutoPlay();
		// Rewinds one move through the board's undo. The progress text is refreshed after it.
		undo(false);
		controls.bringToFront();
		updateProgress();
	}

	private void startAutoPlay() {
		getMainActivity().onUserAction();
		// Starts only when stopped, so repeated Play taps cannot start a second tick chain.
		if (autoPlayDelay == 0) {
			autoPlayDelay = 500;
			playNextStep();
		}
	}

	private void startSolutionDeal() {
		getMainActivity().onUserAction();
		startDeal(true);
	}

	// Stops auto-play.
	void cancelAutoPlay() {
		autoPlayDelay = 0;
		// Removes every runnable and message posted with this view as token, including a tick that
		// is already queued.
		getMainActivity().handler.removeCallbacksAndMessages(this);
	}

	void show(boolean original) {
		backButton.setVisibility(VISIBLE);
		controls.setVisibility(VISIBLE);
		// Restart is disabled when the original deal is shown.
		controls.restartDealButton.setEnabled(!original);
		startDeal(original);
		// Before the first layout the view has no width. onLayout places the children once it gets
		// its size.
		if (getWidth() > 0) {
			layoutCurrent();
		}
	}

	private void stopSolution() {
		getMainActivity().onUserAction();
		cancelAutoPlay();
	}

	private void updateMoveCount(boolean original) {
		Deal deal = getGameState().currentDeal;
		// The total depends on the mode. The original deal uses its initial move count, and
		// otherwise the solution length is used.
		solutionMoveCount = original ? deal.getInitialMoveCount() : deal.solutionLength();
		movesLabel.setText("Moves");
	}

	private void updateProgress() {
		// For example, after 3 of 40 moves this reads "3 / 40".
		String progressText = currentDeal.numMoves + " / " + solutionMoveCount;
		progressView.setText(progressText);
	}

	@Override
	void applyMove(Move move) {
		super.applyMove(move);
		controls.bringToFront();
		updateProgress();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes every touch, so cards on this board cannot be dragged.
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Log.d("FreeCell", "SolutionView.onLayout: changed=" + changed + ", l=" + l + ", t=" + t + ", r=" + r + ", b=" + b);
		super.onLayout(changed, l, t, r, b);
		// Children are laid out again only when this view's bounds changed.
		if (!changed) {
			return;
		}
		layoutAll(l, t, r, b);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		int title_h = (w < h) ? Dimens.titleHeightPortrait : Dimens.titleHeightLandscape;
		// ORing a size with EXACTLY builds a valid spec because the mode uses the top bits. The
		// size must be non-negative and small enough to leave those bits clear.
		titleView.measure(w | MeasureSpec.EXACTLY, title_h | MeasureSpec.EXACTLY);
		backButton.measure(backWidth | MeasureSpec.EXACTLY, title_h | MeasureSpec.EXACTLY);

		// Two pixels wider than the view, to fill the -1 to w + 1 span used in layoutAll.
		controls.measure((w + 2) | MeasureSpec.EXACTLY, Dimens.controlPanelHeight | MeasureSpec.EXACTLY);
		movesLabel.measure(sideWidth | MeasureSpec.EXACTLY, (title_h / 2) | MeasureSpec.EXACTLY);
		progressView.measure(sideWidth | MeasureSpec.EXACTLY, (title_h / 2) | MeasureSpec.EXACTLY);
	}

}
