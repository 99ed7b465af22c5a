package com.belvomex.freecell;

import android.content.res.Resources;

/**
 * Sizes in pixels, from the display density of the system resources, so they can be read before
 * any activity exists. Text sizes stay in dp, as setTextSize(COMPLEX_UNIT_DIP, ...) takes them.
 */
class Dimens {
    private static final float density = Resources.getSystem().getDisplayMetrics().density;

    /** Card height over card width. */
    static final double cardAspect = 1.4;
    /** Largest step between stacked tableau cards, as a share of the card height. */
    static final double cardOffsetRatio = 0.28;
    /** Foundation and free cell columns on each side of the tableau in landscape. */
    static final int cellColumns = 2;

    static final int labelTextSize = 14;
    static final int valueTextSize = 20;
    static final int titleTextSize = 22;
    static final int progressTextSize = 18;

    static final int iconSize = dpToPx(64);
    static final int medalSize = dpToPx(26);
    /** The score bar's height, above the cards in landscape. */
    static final int topMargin = dpToPx(48);
    /** The tool bar's height, kept free below the cards. */
    static final int bottomMargin = dpToPx(68);
    static final int portraitTop = dpToPx(56);
    static final int sideMargin = dpToPx(4);
    static final int pileSpacing = dpToPx(4);
    static final int tableauSpacing = dpToPx(4);
    static final int maxCardWidth = dpToPx(90);
    static final int maxCardHeight = (int) (maxCardWidth * cardAspect);
    static final int titleHeightPortrait = dpToPx(52);
    static final int titleHeightLandscape = dpToPx(40);
    static final int controlPanelHeight = dpToPx(64);

    static int dpToPx(float dp) {
        return Math.round(dp * density);
    }
}
