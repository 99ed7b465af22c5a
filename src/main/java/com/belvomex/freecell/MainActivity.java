package com.belvomex.freecell;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The start: creates the game state and the screen (the board, the score bar at the top, the tool
 * bar at the bottom and the hidden solution view), deals or restores the current deal and runs
 * the timer.
 */
public class MainActivity extends Activity {
    final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<PositionKey, Bitmap> bitmapCache = new HashMap<>();
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private GameState gameState;
    private PlayServicesHelper playServicesHelper;
    private ViewGroup screen;
    GameBoardView board;
    ScoreBarView scoreBar;
    ToolBar toolBar;
    SolutionView solutionView;
    PopupWindow winPopup;
    /** Whether the deal's moves so far follow its known solution. */
    private boolean onKnownSolution;

    /** One step of auto-move, or of auto-finish in fast mode; each move schedules the next. */
    private final Runnable autoMoveStep = new Runnable() {
        @Override
        public void run() {
            Deal deal = board.currentDeal;
            Move move = null;
            if (deal.won) {
                if (board.fastMode) board.endFastMode();
            } else if (board.fastMode || deal.canAutoFinish()) {
                if (!board.fastMode) board.beginFastMode();
                move = foundationMove(deal);
            } else if (gameState.autoMoveEnabled) {
                move = deal.hintMove();
            }
            if (move != null) board.applyMove(move);
        }
    };

    private final Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            Deal deal = gameState.currentDeal;
            if (gameState.timerEnabled && !board.paused && !deal.won
                    && solutionView.getVisibility() != View.VISIBLE) {
                deal.incrementSeconds();
                scoreBar.timeValue.setText(AppUtil.formatTime(deal.seconds));
            }
            handler.postDelayed(this, 1000);
        }
    };

    /** The main board: its hooks drive the score bar, auto-move, the win and the tool bar. */
    private class MainBoardView extends GameBoardView {
        MainBoardView(Context context) {
            super(context);
        }

        @Override
        void onMoveRecorded(Move move) {
            updateScoreBar();
            boolean known = currentDeal.nextKnownMove() != null;
            if (onKnownSolution && !known) checkSolvableInBackground();
            onKnownSolution = known;
            handler.removeCallbacks(autoMoveStep);
            handler.postDelayed(autoMoveStep, animDuration + 50);
        }

        @Override
        void onGameWon() {
            MainActivity.this.onGameWon();
        }

        @Override
        void onTapEmpty(float x, float y) {
            if (!gameState.toolBarAutohide) return;
            if (toolBar.getVisibility() == View.VISIBLE) AppUtil.hideView(toolBar);
            else AppUtil.setViewVisible(toolBar, true);
        }

        @Override
        void onDealFinished() {
            handler.post(autoMoveStep);
        }
    }

    /** Board and solution view fill the screen; the score bar lies on top, the tool bar below. */
    private class ScreenLayout extends ViewGroup {
        ScreenLayout(Context context) {
            super(context);
            addView(board);
            addView(scoreBar);
            addView(toolBar);
            addView(solutionView);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);
            int w = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            board.measure(w, h);
            solutionView.measure(w, h);
            scoreBar.measure(w, MeasureSpec.makeMeasureSpec(Dimens.topMargin, MeasureSpec.EXACTLY));
            toolBar.measure(w, MeasureSpec.makeMeasureSpec(Dimens.bottomMargin, MeasureSpec.EXACTLY));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int w = r - l;
            int h = b - t;
            board.layout(0, 0, w, h);
            solutionView.layout(0, 0, w, h);
            scoreBar.layout(0, 0, w, Dimens.topMargin);
            toolBar.layout(0, h - Dimens.bottomMargin, w, h);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gameState = new GameState(this);
        playServicesHelper = new PlayServicesHelper(this);
        board = new MainBoardView(this);
        scoreBar = new ScoreBarView(this);
        toolBar = new ToolBar(this);
        solutionView = new SolutionView(this);
        solutionView.setVisibility(View.INVISIBLE);
        screen = new ScreenLayout(this);
        setContentView(screen);
        applyBackground();

        toolBar.undoButton.setOnClickListener(v -> onUndo());
        toolBar.hintButton.setOnClickListener(v -> onHint());
        toolBar.solutionButton.setOnClickListener(v -> showSolution());
        solutionView.backButton.setOnClickListener(v -> hideSolution());

        Deal deal = gameState.currentDeal;
        onKnownSolution = deal.nextKnownMove() != null;
        if (gameState.firstRun) {
            board.bindDeal(deal, true, dealListener());
        } else {
            board.bindDeal(deal, false, null);
            if (deal.won)
                scoreBar.showMedals(deal.top10ScoreRank, deal.top10TimeRank, deal.top10MovesRank, false);
        }
        updateScoreBar();
        scheduleSystemUiRefresh();
        if (gameState.servicesEnabled) playServicesHelper.signInSilently2();
    }

    @Override
    protected void onResume() {
        super.onResume();
        board.unpause();
        handler.removeCallbacks(timerTick);
        handler.postDelayed(timerTick, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        board.pause();
        handler.removeCallbacks(timerTick);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        background.shutdownNow();
        playServicesHelper.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        playServicesHelper.onActivityResult2(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateOrientation();
    }

    @Override
    public void onBackPressed() {
        if (board.dismissModalPopup()) return;
        if (solutionView.getVisibility() == View.VISIBLE) {
            hideSolution();
            return;
        }
        super.onBackPressed();
    }

    GameState getGameState() {
        return gameState;
    }

    /**
     * The drawable scaled to the given size, darkened when shaded and shading blocked cards is on.
     * Bitmaps are cached per id, size and shade.
     */
    Bitmap getMedalBitmap(int resId, int width, int height, boolean shaded) {
        boolean shade = shaded && gameState.shadeBlockedCards;
        PositionKey key = new PositionKey(resId, width, height, shade);
        Bitmap bitmap = bitmapCache.get(key);
        if (bitmap == null) {
            Bitmap source = BitmapFactory.decodeResource(getResources(), resId);
            bitmap = Bitmap.createScaledBitmap(source, width, height, true);
            if (shade) {
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                new Canvas(bitmap).drawColor(0x60000000, PorterDuff.Mode.SRC_ATOP);
            }
            bitmapCache.put(key, bitmap);
        }
        return bitmap;
    }

    /** Analytics: a log line. */
    void logEventText(String event, String text) {
        Log.i("FreeCell", event + ": " + text);
    }

    void updateOrientation() {
        board.resetLayout();
        screen.requestLayout();
    }

    /** Applies the status bar setting shortly after, once a popup or the keyboard is gone. */
    void scheduleSystemUiRefresh() {
        handler.postDelayed(() -> {
            if (gameState.statusBarShown)
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            else
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }, 300);
    }

    void playCannotMoveSound() {
        if (gameState.soundEnabled)
            ((AudioManager) getSystemService(AUDIO_SERVICE)).playSoundEffect(AudioManager.FX_KEYPRESS_INVALID);
    }

    void onUserAction() {
        scheduleSystemUiRefresh();
    }

    private void applyBackground() {
        screen.setBackground(backgroundDrawable());
        solutionView.setBackground(backgroundDrawable());
    }

    private Drawable backgroundDrawable() {
        int res = gameState.getBackgroundRes();
        return res > 0 ? getDrawable(res) : new ColorDrawable(getColor(-res));
    }

    private Animator.AnimatorListener dealListener() {
        return new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                board.onDealFinished();
            }
        };
    }

    private void updateScoreBar() {
        Deal deal = gameState.currentDeal;
        scoreBar.scoreValue.setText(String.valueOf(deal.score));
        scoreBar.timeValue.setText(AppUtil.formatTime(deal.seconds));
        scoreBar.movesValue.setText(String.valueOf(deal.numMoves));
    }

    private void showNotice(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /** The first top card of a tableau or free cell that its foundation takes. */
    private static Move foundationMove(Deal deal) {
        for (int pile = Pile.TABLEAU1; pile <= Pile.FREED; pile++) {
            List<Card> up = deal.piles[pile].up;
            if (Pile.isFoundation(pile) || up.isEmpty()) continue;
            Card card = up.get(up.size() - 1);
            if (deal.canPlaceOn(card, card.foundation())) return new Move(pile, card.foundation(), 1);
        }
        return null;
    }

    /** Solves a copy of the position off the main thread and tells the player if it is lost. */
    private void checkSolvableInBackground() {
        final Deal deal = gameState.currentDeal;
        final Deal copy = new Deal(deal, false);
        background.execute(() -> {
            if (!copy.checkSolvable(null)) {
                handler.post(() -> {
                    if (gameState.currentDeal == deal && !deal.won)
                        showNotice("This deal can no longer be solved");
                });
            }
        });
    }

    private void onUndo() {
        if (board.undo() == null) {
            playCannotMoveSound();
            return;
        }
        onKnownSolution = board.currentDeal.nextKnownMove() != null;
        updateScoreBar();
    }

    /** The same hint again before a move is free; a new one costs one of the balance. */
    private void onHint() {
        Deal deal = gameState.currentDeal;
        Move move = deal.hintCanRepeat ? deal.knownHint() : null;
        if (move == null) {
            if (gameState.hintBalance <= 0) {
                showNotice("No hints left");
                return;
            }
            move = deal.findSolution();
            if (move == null) {
                showNotice(deal.solveResult == 3 ? "No solution found in time" : "No solution from here");
                return;
            }
            gameState.addHints(-1);
            deal.incrementHints();
        }
        onKnownSolution = true;
        board.playHintAnimation(move);
    }

    /** From the deal's start while no move was made, else from the current position. */
    private void showSolution() {
        Deal deal = gameState.currentDeal;
        boolean original = deal.moves.isEmpty() && deal.getInitialMoveCount() > 0;
        if (!original && deal.findSolution() == null) {
            showNotice("No solution from here");
            return;
        }
        onKnownSolution = true;
        solutionView.setVisibility(View.VISIBLE);
        solutionView.show(original);
    }

    private void hideSolution() {
        solutionView.cancelAutoPlay();
        solutionView.setVisibility(View.INVISIBLE);
    }

    private void onGameWon() {
        gameState.recordWin(playServicesHelper);
        Deal deal = gameState.currentDeal;
        updateScoreBar();
        scoreBar.showMedals(deal.top10ScoreRank, deal.top10TimeRank, deal.top10MovesRank, true);
        if (gameState.winningAnimationEnabled) {
            board.playFoundationAnimation(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    showWinPopup();
                }
            });
        } else {
            showWinPopup();
        }
    }

    private void showWinPopup() {
        Deal deal = gameState.currentDeal;
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = Dimens.dpToPx(20);
        content.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xE0202020);
        background.setCornerRadius(Dimens.dpToPx(14));
        content.setBackground(background);
        TextView text = new TextView(this);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        text.setGravity(Gravity.CENTER);
        text.setText(String.format(Locale.US, "You won!\nScore: %d\nTime: %s\nMoves: %d",
                deal.score, AppUtil.formatTime(deal.seconds), deal.numMoves));
        content.addView(text);
        Button newGame = new Button(this);
        newGame.setText("New game");
        content.addView(newGame);

        final PopupWindow popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        newGame.setOnClickListener(v -> {
            popup.dismiss();
            newGame();
        });
        board.setModalPopup(popup);
        winPopup = popup;
        popup.showAtLocation(screen, Gravity.CENTER, 0, 0);
        Animation grow = new ScaleAnimation(0.3f, 1f, 0.3f, 1f,
                Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        grow.setDuration(800);
        grow.setInterpolator(new DampedCosineInterpolator());
        content.startAnimation(grow);
    }

    /** Deals the next built-in deal; an unfinished deal first counts as played. */
    void newGame() {
        if (!gameState.currentDeal.won) gameState.recordGameOver(true);
        startDeal(new Deal(0, gameState.nextBuiltinDeal()));
    }

    private void startDeal(Deal deal) {
        gameState.setDeal(deal);
        onKnownSolution = deal.nextKnownMove() != null;
        scoreBar.showMedals(0, 0, 0, false);
        board.bindDeal(deal, true, dealListener());
        updateScoreBar();
    }
}
