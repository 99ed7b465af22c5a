/*
 * Lays out every adapter item as a child in rows of a fixed column count and turns taps into item
 * clicks. setAdapter passes the new data to the observer, and whenever dataChanged is set the next
 * measure pass rebuilds and measures all children, takes columnWidth as the narrowest item width
 * and sums the row heights. Layout puts child i at column i % columns and row i / columns, each at
 * its own measured size, so a wider item reaches past its cell. Touch handling hit-tests the
 * children where that layout put them.
 */
package com.belvomex.freecell;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.BaseAdapter;

/**
 * Shows every item of its adapter in rows of a given number of columns, each at the size of its
 * LayoutHelper.FixedLayoutParams. A column is as wide as the narrowest item, so a wider item (a
 * calendar month's title) spans the cells after it. A tap on an item reports an item click.
 */
class AdapterGridView extends AdapterView2<BaseAdapter> {
    private final int columns;
    /**
     * The largest finger travel, in pixels, between down and up that still counts as a tap.
     */
    private final int touchSlop;
    private final AdapterDataObserver observer = new AdapterDataObserver();
    private BaseAdapter adapter;
    /**
     * Width of one cell, which is the smallest item width set in fillChildren, or
     * Integer.MAX_VALUE while there are no items.
     */
    private int columnWidth;
    /**
     * Where the current gesture went down, compared with the up point on release.
     */
    private float downX;
    private float downY;

    AdapterGridView(Context context, int columns) {
        super(context, null);
        this.columns = columns;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public BaseAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(BaseAdapter adapter) {
        // The old adapter drops the observer first, so its later changes no longer reach this
        // view. The new adapter must not be null, as it is used at once.
        if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        // Runs the same handling as a change reported by the adapter, so the first measure builds
        // the children.
        observer.onChanged();
    }

    @Override
    public View getSelectedView() {
        // Child indices are positions less firstPosition; a negative selected position gives null.
        return selectedPosition < 0 ? null : getChildAt(selectedPosition - firstPosition);
    }

    @Override
    public void setSelection(int position) {
        setNextSelectedPositionInt(position);
        setSelectedPositionInt(position);
        checkSelectionChanged();
    }

    /** Makes a child for every item again after a data change. */
    private void fillChildren() {
        removeAllViewsInLayout();
        // Starts at the largest int so the first item's width wins the min below; widths 40, 280,
        // 40 give 40.
        columnWidth = Integer.MAX_VALUE;
        for (int position = 0; position < itemCount; position++) {
            View child = adapter.getView(position, null, this);
            // Every item view must carry FixedLayoutParams or this cast throws; those give the
            // exact size measured below.
            LayoutHelper.FixedLayoutParams params = (LayoutHelper.FixedLayoutParams) child.getLayoutParams();
            addViewInLayout(child, -1, params, true);
            child.measure(MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY));
            columnWidth = Math.min(columnWidth, params.width);
        }
        // Cleared only after every child exists, so onMeasure skips the rebuild until the next
        // change.
        dataChanged = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (dataChanged) fillChildren();
        int height = 0;
        // A row counts while its first index is below the child count, so 10 children in 7 columns
        // make rows 0 and 1, the second holding three.
        for (int row = 0; row * columns < getChildCount(); row++) height += rowHeight(row);
        // The parent's specs are ignored. With no children columnWidth is still Integer.MAX_VALUE,
        // so the zero case avoids multiplying it; 7 columns of 40 px give 280 px.
        setMeasuredDimension(getChildCount() == 0 ? 0 : columns * columnWidth, height);
    }

    private int rowHeight(int row) {
        int height = 0;
        // The last row may be short, so the end index is capped at the child count; a row is as
        // tall as its tallest child.
        for (int i = row * columns; i < Math.min(getChildCount(), (row + 1) * columns); i++)
            height = Math.max(height, getChildAt(i).getMeasuredHeight());
        return height;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        inLayout = true;
        int y = 0;
        for (int row = 0; row * columns < getChildCount(); row++) {
            for (int i = row * columns; i < Math.min(getChildCount(), (row + 1) * columns); i++) {
                View child = getChildAt(i);
                // x comes from the column alone, so a child wider than columnWidth covers the
                // cells to its right.
                int x = (i % columns) * columnWidth;
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            }
            // Each row starts below the tallest child of the row above.
            y += rowHeight(row);
        }
        inLayout = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A down records the start point, an up within touchSlop on both axes counts as a tap, and
        // every other action is ignored.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                && Math.abs(event.getX() - downX) < touchSlop && Math.abs(event.getY() - downY) < touchSlop) {
            // Later children are drawn on top, so the last one under the finger is the one tapped.
            for (int i = getChildCount() - 1; i >= 0; i--) {
                View child = getChildAt(i);
                if (event.getX() >= child.getLeft() && event.getX() < child.getRight()
                        && event.getY() >= child.getTop() && event.getY() < child.getBottom()) {
                    performItemClick(child, firstPosition + i, adapter.getItemId(firstPosition + i));
                    break;
                }
            }
        }
        // Consuming every event, the down included, keeps the later move and up events coming to
        // this view.
        return true;
    }
}
