package com.belvomex.freecell;

import android.view.ViewGroup;

class LayoutHelper {
    /** Layout params of an item that always takes the given size in pixels. */
    static class FixedLayoutParams extends ViewGroup.LayoutParams {
        FixedLayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
