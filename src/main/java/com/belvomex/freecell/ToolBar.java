/*
 * Custom ViewGroup that draws a bar with a dark top-to-bottom gradient, rounded top corners and a
 * faint light edge, holding five transparent buttons that each show an icon over a label. The
 * constructor creates and adds every button; onMeasure gives each one an exact iconSize square and
 * takes whatever size the parent offers; onLayout then positions them only when the bar's bounds
 * change. Game is centered, More and Undo sit a fixed 18dp inside the left and right edges, and
 * Solution and Hint start midway between their neighbours' left edges. Those midpoints read other
 * buttons' positions, so placement order inside layoutButtons matters.
 */
package com.belvomex.freecell;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;

public class ToolBar extends ViewGroup {
    final Button menuButton;
    final Button undoButton;
    final Button solutionButton;
    final Button hintButton;
    final Button gameButton;

    private Button createButton(Context context, String name, int drawableId) {
        Button button = new Button(context);
        button.setText(name);
        button.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);

        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setPadding(0,0,0,0);

        Drawable drawable = getResources().getDrawable(drawableId);
        // The icon is shrunk inside the iconSize square; with iconSize 100 an ordinary icon gets
        // dx 40 and dy 10, giving bounds 0,10 to 60,70, while the play icon gets dx 25 and dy 6,
        // giving bounds 0,6 to 75,81, a larger icon.
        float dxdy;
        if (drawableId == R.drawable.button_play) {
            dxdy = 0.25f;
        } else {
            dxdy = 0.4f;
        }
        int dx = (int)(Dimens.iconSize * dxdy);
        int dy = (int)(dx * 0.25f);
        drawable.setBounds(0, dy, Dimens.iconSize-dx, Dimens.iconSize -(dx-dy));
        // Set as the top compound drawable, the icon sits above the label, which is aligned to the
        // bottom.
        button.setCompoundDrawables(null, drawable, null, null);

        // Every button becomes a child here, so the constructor must create all five before
        // measuring or layout uses them.
        addView(button);

        return button;
    }

    public ToolBar(Context context) {
        super(context);

        int cornerRadius = Dimens.dpToPx(14);
        GradientDrawable background = new GradientDrawable();
        background.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        background.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        background.setColors(new int[] {0x30000000, 0x80000000});

        // Eight radii are x/y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the top corners are rounded.
        float[] radii = { cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                0.0f, 0.0f, 0.0f, 0.0f };
        background.setCornerRadii(radii);

        int width = Dimens.dpToPx(1);
        // Stroke is one pixel thinner than 1dp but at least 1px; if dpToPx(1) is 3 the stroke is
        // 2, if it is 1 the stroke stays 1.
        int widthTouch = Math.max(1, width-1);
        background.setStroke(widthTouch, 0x40FFFFFF);

        setBackground(background);

        menuButton = createButton(context, "More", R.drawable.button_menu);
        solutionButton = createButton(context, "Solution", R.drawable.button_winning);
        gameButton = createButton(context, "Game", R.drawable.button_play);
        hintButton = createButton(context, "Hint", R.drawable.button_hint);
        undoButton = createButton(context, "Undo", R.drawable.button_undo);
    }

    private void layoutButtons(int l, int t, int r, int b) {
        int gameX = (getWidth() - Dimens.iconSize)/2;
        int padding = Dimens.dpToPx(18);

        gameButton.layout(gameX, 0, gameX + Dimens.iconSize, Dimens.iconSize);

        menuButton.layout(padding, 0, padding + Dimens.iconSize, Dimens.iconSize);
        undoButton.layout(getWidth()-padding-Dimens.iconSize, 0,
                getWidth()-padding, Dimens.iconSize);

        // Solution starts halfway between More's and Game's left edges, so both must already be
        // laid out; with width 1000, iconSize 100 and padding 50, gameX is 450 and x is 250.
        int x = menuButton.getLeft() + (gameButton.getLeft() - menuButton.getLeft())/2;
        solutionButton.layout(x, 0, x + Dimens.iconSize, Dimens.iconSize);

        x = gameButton.getLeft() + (undoButton.getLeft() - gameButton.getLeft())/2;
        hintButton.layout(x, 0, x + Dimens.iconSize, Dimens.iconSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Log.v("FreeCell", "ToolBar.onLayout: changed=" + changed + ", l=" + l + ", t=" + t + ", r=" + r + ", b=" + b);
        // Positions depend only on getWidth and iconSize, so unchanged bounds leave the earlier
        // layout valid.
        if (!changed) {
            return;
        }

        layoutButtons(l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        // OR-ing EXACTLY with the size forms the same spec as makeMeasureSpec while iconSize fits
        // in the size bits.
        gameButton.measure(MeasureSpec.EXACTLY | Dimens.iconSize,
                MeasureSpec.EXACTLY | Dimens.iconSize);
        menuButton.measure(MeasureSpec.EXACTLY | Dimens.iconSize,
                MeasureSpec.EXACTLY | Dimens.iconSize);
        undoButton.measure(MeasureSpec.EXACTLY | Dimens.iconSize,
                MeasureSpec.EXACTLY | Dimens.iconSize);
        solutionButton.measure(MeasureSpec.EXACTLY | Dimens.iconSize,
                MeasureSpec.EXACTLY | Dimens.iconSize);
        hintButton.measure(MeasureSpec.EXACTLY | Dimens.iconSize,
                MeasureSpec.EXACTLY | Dimens.iconSize);
    }
}
