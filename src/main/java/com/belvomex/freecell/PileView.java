package com.belvomex.freecell;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * The empty spot of a pile: a faint rounded outline, or a given drawable. pileId is the pile it
 * stands for (0 while a foundation is unassigned) and index its place among its kind.
 */
class PileView extends View {
    int index;
    int pileId;
    private int backgroundRes;

    PileView(Context context) {
        super(context);
        GradientDrawable outline = new GradientDrawable();
        outline.setCornerRadius(Dimens.dpToPx(4));
        outline.setColor(0x20FFFFFF);
        outline.setStroke(Math.max(1, Dimens.dpToPx(1)), 0x60FFFFFF);
        setBackground(outline);
    }

    void setPileBackground(int resId) {
        if (resId == backgroundRes) return;
        backgroundRes = resId;
        setBackgroundResource(resId);
    }

    boolean containsPoint(float x, float y) {
        return x >= getLeft() && x <= getRight() && y >= getTop() && y <= getBottom();
    }
}
