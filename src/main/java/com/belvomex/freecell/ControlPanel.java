/*
 * Builds six flat buttons with white text and sets them side by side in one row, each with an
 * equal share of the width and the full height; the owner attaches listeners through the fields.
 */
package com.belvomex.freecell;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;

/** The solution view's bottom row of six controls, laid out in equal cells. */
class ControlPanel extends ViewGroup {
    final Button startSolutionButton;
    final Button restartDealButton;
    final Button stopButton;
    final Button playButton;
    final Button stepBackButton;
    final Button stepForwardButton;

    ControlPanel(Context context) {
        super(context);
        setBackgroundColor(0xC0000000);
        startSolutionButton = createButton(context, "Start");
        restartDealButton = createButton(context, "Current");
        stopButton = createButton(context, "Stop");
        playButton = createButton(context, "Play");
        stepBackButton = createButton(context, "Back");
        stepForwardButton = createButton(context, "Next");
    }

    private Button createButton(Context context, String name) {
        Button button = new Button(context);
        button.setText(name);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setPadding(0, 0, 0, 0);
        // Buttons are added in creation order, which is also their left-to-right order in
        // onLayout.
        addView(button);
        return button;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Takes the size the parent offers, whatever the spec mode.
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            // Integer division drops the remainder: 1000 px over six children gives cells of 166
            // px and leaves 4 px unused on the right.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width / getChildCount(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The same split as in onMeasure, taken from the laid-out width.
        int cell = (r - l) / getChildCount();
        for (int i = 0; i < getChildCount(); i++) {
            // Coordinates are relative to this view, so each button runs from the panel's top to
            // its bottom.
            getChildAt(i).layout(i * cell, 0, (i + 1) * cell, b - t);
        }
    }
}
