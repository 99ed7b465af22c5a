/*
 * Custom ViewGroup showing three columns, score on the left, time in the middle and moves on the
 * right, each with a label above its value and an optional medal to its right. onMeasure gives
 * every child an exact size: labels take half the bar height and a 120dp width, and medals a fixed
 * square. onLayout places the score column at 17% of the width, the moves column mirrored at 83%
 * and the time column centered, putting each medal just past the wider of its column's two texts.
 * showMedals turns the medals on or off from top 10 ranks, and the click setters bind one listener
 * to all three views of a column.
 */
package com.belvomex.freecell;

import android.content.Context;
import android.graphics.Color;
import android.text.method.SingleLineTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Displays the score bar showing the moves, score and time information during a game.
 */
public class ScoreBarView extends ViewGroup
{
  private final TextView scoreLabel;
  /**
   * The value views are not private so callers can update their text.
   */
  final TextView scoreValue;
  private final ImageView scoreMedal;
  private final TextView timeLabel;
  final TextView timeValue;
  private final ImageView timeMedal;
  private final TextView movesLabel;
  final TextView movesValue;
  private final ImageView movesMedal;

  public ScoreBarView(Context context)
  {
    super(context);
    scoreLabel = createLabel(context, "Score");
    timeLabel = createLabel(context, "Time");
    movesLabel = createLabel(context, "Moves");
    scoreValue = createValueView(context, "0");
    timeValue = createValueView(context, "00:00");
    movesValue = createValueView(context, "0");
    scoreMedal = createMedalView(context);
    timeMedal = createMedalView(context);
    movesMedal = createMedalView(context);
  }

  private ImageView createMedalView(Context context)
  {
    ImageView result = new ImageView(context);
    result.setBackgroundColor(Color.TRANSPARENT);
    result.setScaleType(ImageView.ScaleType.FIT_CENTER);
    result.setPadding(0, 0, 0, 0);
    // Medals stay hidden until showMedals receives a rank from 1 to 10.
    result.setVisibility(View.GONE);
    addView(result);
    return result;
  }

  private TextView createLabel(Context context, String text)
  {
    TextView result = new TextView(context);
    result.setText(text);
    result.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
    result.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Dimens.labelTextSize);
    result.setTextColor(Color.WHITE);
    result.setTextAlignment(TEXT_ALIGNMENT_GRAVITY);
    result.setIncludeFontPadding(false);
    result.setFocusableInTouchMode(false);
    result.setTextIsSelectable(false);
    addView(result);
    return result;
  }

  private TextView createValueView(Context context, String text)
  {
    TextView result = new TextView(context);
    result.setText(text);
    result.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
    result.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Dimens.valueTextSize);
    result.setTextColor(0xffffd300);
    result.setIncludeFontPadding(false);
    result.setFocusableInTouchMode(false);
    result.setTextIsSelectable(false);
    result.setMaxLines(1);
    // Keeps the value on one line even for long text.
    result.setTransformationMethod(new SingleLineTransformationMethod());
    addView(result);
    return result;
  }

  /**
   * Returns the larger of the two text views' text widths in pixels
   */
  private int maxTextWidth(TextView tv1, TextView tv2)
  {
    // Measured with each view's own paint, this is the width of the drawn text, not of the fixed
    // 120dp box.
    int w1 = Math.round(tv1.getPaint().measureText(tv1.getText().toString()));
    int w2 = Math.round(tv2.getPaint().measureText(tv2.getText().toString()));
    return Math.max(w1, w2);
  }

  private int medalForRank(int rank)
  {
    // Ranks 1 to 3 get their own medals, 4 to 10 a shared one, and anything else a transparent
    // resource.
    if (rank == 1)
      return R.drawable.medal1;
    else if (rank == 2)
      return R.drawable.medal2;
    else if (rank == 3)
      return R.drawable.medal3;
    else if (rank > 3 && rank <= 10)
      return R.drawable.medal;
    else
      return android.R.color.transparent;
  }

  private void measureExactly(View view)
  {
    view.measure(
        View.MeasureSpec.EXACTLY | Dimens.medalSize
      , View.MeasureSpec.EXACTLY | Dimens.medalSize
    );
  }

  private void layoutChildren(int l, int t, int r, int b)
  {
    int w = r - l;
    int h = b - t;
    int labelHeight = h / 2;
    int labelWidth = Dimens.dpToPx(120);
    int valueHeight = Dimens.dpToPx(Dimens.valueTextSize);
    // For a 1000px wide bar the score column is centered at 170px and the moves column at 830px.
    int scoreCenter = (int) Math.round(w * 0.170);
    int movesCenter = w - scoreCenter;
    int timeLeft = (w - labelWidth) / 2;
    // Medals are centered vertically in the bar.
    int medalTop = (h - Dimens.medalSize) / 2;
    int halfLabelWidth = labelWidth / 2;

    scoreLabel.layout(scoreCenter - halfLabelWidth, 0, scoreCenter + halfLabelWidth, labelHeight);
    scoreValue.layout(scoreCenter - halfLabelWidth, labelHeight, scoreCenter + halfLabelWidth, labelHeight + valueHeight);
    movesLabel.layout(movesCenter - halfLabelWidth, 0, movesCenter + halfLabelWidth, labelHeight);
    movesValue.layout(movesCenter - halfLabelWidth, labelHeight, movesCenter + halfLabelWidth, labelHeight + valueHeight);
    timeLabel.layout(timeLeft, 0, timeLeft + labelWidth, labelHeight);
    timeValue.layout(timeLeft, labelHeight, timeLeft + labelWidth, labelHeight + valueHeight);
    // Text is centered on the column, so half the wider text past the center reaches its right
    // edge; with center 170 and a 60px widest text the medal starts at 200.
    int medalLeft = scoreCenter + maxTextWidth(scoreLabel, scoreValue) / 2;
    scoreMedal.layout(medalLeft, medalTop, medalLeft + Dimens.medalSize, medalTop + Dimens.medalSize);
    medalLeft = movesCenter + maxTextWidth(movesLabel, movesValue) / 2;
    movesMedal.layout(medalLeft, medalTop, medalLeft + Dimens.medalSize, medalTop + Dimens.medalSize);
    // The time column is centered at w / 2, so its medal starts half its wider text to the right
    // of that.
    medalLeft = (w + maxTextWidth(timeLabel, timeValue)) / 2;
    timeMedal.layout(medalLeft, medalTop, medalLeft + Dimens.medalSize, medalTop + Dimens.medalSize);
  }

  private void showMedal(ImageView view, int rank, boolean animated)
  {
    // Ranks outside 1 to 10 hide the medal; clearAnimation also drops any fill-after translation
    // that is still applied.
    if (rank <= 0 || rank > 10)
    {
      view.clearAnimation();
      view.setVisibility(GONE);
      return;
    }

    view.setVisibility(VISIBLE);
    view.setImageResource(medalForRank(rank));

    if (animated)
    {
      // The medal drops from one bar height above into place over 500ms with an overshoot, and
      // fill-after keeps it at the end position.
      Animation anim = new TranslateAnimation(0.0f, 0.0f, -getHeight(), 0.0f);
      anim.setFillAfter(true);
      anim.setDuration(500);
      anim.setInterpolator(new OvershootInterpolator(2.0f));
      view.startAnimation(anim);
    }
  }

  void showMedals(int scoreRank, int timeRank, int movesRank, boolean animated)
  {
    showMedal(scoreMedal, scoreRank, animated);
    showMedal(timeMedal, timeRank, animated);
    showMedal(movesMedal, movesRank, animated);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b)
  {
    // Children are laid out only when the bar's bounds change.
    if (!changed)
      return;

    layoutChildren(l, t, r, b);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // The bar takes the sizes it is offered, whatever the spec mode.
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);
    setMeasuredDimension(width, height);
    int labelHeight = height / 2;
    int labelWidth = Dimens.dpToPx(120);
    int valueHeight = Dimens.dpToPx(Dimens.valueTextSize);
    scoreLabel.measure(
        MeasureSpec.EXACTLY | labelWidth
      , MeasureSpec.EXACTLY | labelHeight
    );
    scoreValue.measure(
        MeasureSpec.EXACTLY | labelWidth
      , MeasureSpec.EXACTLY | valueHeight
    );
    timeLabel.measure(
        MeasureSpec.EXACTLY | labelWidth
      , MeasureSpec.EXACTLY | labelHeight
    );
    timeValue.measure(
        MeasureSpec.EXACTLY | labelWidth
      , MeasureSpec.EXACTLY | valueHeight
    );
    movesLabel.measure(
        MeasureSpec.EXACTLY | labelWidth
      , MeasureSpec.EXACTLY | labelHeight
    );
    movesValue.measure(
        MeasureSpec.EXACTLY | labelWidth
      , MeasureSpec.EXACTLY | valueHeight
    );
    measureExactly(scoreMedal);
    measureExactly(timeMedal);
    measureExactly(movesMedal);
  }

  void setMovesClickListener(OnClickListener listener)
  {
    // The label, value and medal of a column share one listener, so a tap anywhere in the column
    // reaches it.
    movesLabel.setOnClickListener(listener);
    movesValue.setOnClickListener(listener);
    movesMedal.setOnClickListener(listener);
  }

  void setScoreClickListener(OnClickListener listener)
  {
    scoreLabel.setOnClickListener(listener);
    scoreValue.setOnClickListener(listener);
    scoreMedal.setOnClickListener(listener);
  }

  void setTimeClickListener(OnClickListener listener)
  {
    timeLabel.setOnClickListener(listener);
    timeValue.setOnClickListener(listener);
    timeMedal.setOnClickListener(listener);
  }
}
