/*
 * Supplies the cells of an image grid from an array of drawable ids, one fixed-size padded
 * ImageView per entry. getView creates or reuses a cell, sets its image and paints the highlight
 * when the position matches the selected position.
 */
package com.belvomex.freecell;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

class ImageAdapter extends BaseAdapter {
    private final Context context;
    private final int[] images;
    private final int padding;
    private final int cellWidth;
    private final int cellHeight;

    /**
     * -1 matches no position, since positions start at 0, so nothing is highlighted at first.
     */
    private int selectedPosition = -1;

    ImageAdapter(Context c, int[] images, int cellWidth, int cellHeight, int padding) {
        this.context = c;
        this.images = images;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.padding = padding;
    }

    /**
     * Changes nothing on screen by itself; cells pick up the new value when getView binds them
     * again.
     */
    void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getCount() {
        return images.length;
    }

    @Override
    public Object getItem(int position) { return null; }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            // if it's not recycled, initialize some attributes
            imageView = new ImageView(context);
            // Padding is added on both sides: a 100 px cell with 8 px padding gives a 116 px view,
            // and FIT_CENTER scales the image inside the padded area.
            imageView.setLayoutParams(new LayoutHelper.FixedLayoutParams(
                    cellWidth + padding * 2, cellHeight + padding * 2));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setPadding(padding, padding, padding, padding);
        } else {
            imageView = (ImageView) convertView;
        }

        imageView.setImageResource(images[position]);
        // Set on every bind because recycled views keep the previous highlight.
        imageView.setBackgroundColor(position == selectedPosition ? 0xFF2A8FBD : Color.TRANSPARENT);

        return imageView;
    }
}
