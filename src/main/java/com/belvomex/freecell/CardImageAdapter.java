package com.belvomex.freecell;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * Adapter that provides image views for a grid of card images.
 * The selected image is highlighted with a colored border.
 */
class CardImageAdapter extends BaseAdapter {
    private final Context context;
    private final int[] imageIds;
    private final int imageWidth;
    private final int imageHeight;
    private final int padding;
    /**
     * -1 means no image is highlighted, since positions start at 0.
     */
    private int selectedIndex = -1;

    /**
     * Creates a new adapter for card images.
     *
     * @param context     context for creating views
     * @param imageIds    array of card image resource IDs
     * @param imageWidth  width of each card image
     * @param imageHeight height of each card image
     * @param padding     padding around each card image
     */
    CardImageAdapter(Context context, int[] imageIds,
                     int imageWidth, int imageHeight, int padding) {
        this.context = context;
        this.imageIds = imageIds;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.padding = padding;
    }

    /**
     * Sets which card image is highlighted as selected.
     */
    void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    @Override
    public int getCount() {
        return imageIds.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            imageView = new ImageView(context);
            // The cell is the image plus padding on each side, e.g. a 60 x 80 image with padding 4
            // gives 68 x 88.
            imageView.setLayoutParams(new LayoutHelper.FixedLayoutParams(
                    imageWidth + padding * 2, imageHeight + padding * 2));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setPadding(padding, padding, padding, padding);
        } else {
            // Recycled views are the ImageViews created above.
            imageView = (ImageView) convertView;
        }

        int imageId = imageIds[position];
        // Negative ids are shown using their absolute value
        imageView.setImageResource(imageId > 0 ? imageId : -imageId);
        // The background shows through the padding as a border around the selected image
        imageView.setBackgroundColor(position == selectedIndex ? 0xFF2A8FBD : Color.TRANSPARENT);
        return imageView;
    }
}
