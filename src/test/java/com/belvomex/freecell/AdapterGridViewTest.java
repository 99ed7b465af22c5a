/*
 * Tests the grid that lays out adapter items in fixed columns, using real adapters on a started
 * activity. Each test first lays the grid out through laidOut, then checks item positions, sizes,
 * touch and selection callbacks, or what the grid shows after its adapter's data changes.
 */
package com.belvomex.freecell;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The grid that shows the pickers and the calendar: rows, spans, item clicks, selection, data changes. */
public class AdapterGridViewTest extends GameTestBase {
    private static final int[] IMAGES = {R.drawable.back_gray, R.drawable.back_red, R.drawable.back_blue,
            R.drawable.medal, R.drawable.medal1};

    /**
     * Measures and lays out a grid the way a parent would, so child positions and sizes can be
     * read straight away; UNSPECIFIED passed as a whole spec means size 0 with no limit, so the
     * grid picks its own width and height from its columns and items.
     */
    private AdapterGridView laidOut(android.widget.BaseAdapter adapter, int columns) {
        AdapterGridView grid = new AdapterGridView(activity, columns);
        grid.setAdapter(adapter);
        // Without this measure and the layout below, the grid would have no children and all sizes
        // would be 0.
        grid.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        grid.layout(0, 0, grid.getMeasuredWidth(), grid.getMeasuredHeight());
        return grid;
    }

    @Test
    public void itemsFillRowsOfColumns() {
        launch(GameSpec.DEFAULT_SPEC);
        AdapterGridView grid = laidOut(new ImageAdapter(activity, IMAGES, 40, 60, 5), 3);
        // Five images in three columns give two rows, the second one part full.
        assertEquals(5, grid.getChildCount());
        // The asserted sizes mean 50 by 70 pixel cells: 3 × 50 = 150 wide and 2 × 70 = 140 tall.
        assertEquals(150, grid.getWidth());
        assertEquals(140, grid.getHeight());
        // Item 4 is in row 1, column 1, so it sits at x 1 × 50 = 50 and y 1 × 70 = 70.
        assertEquals(50, grid.getChildAt(4).getLeft());
        assertEquals(70, grid.getChildAt(4).getTop());
    }

    @Test
    public void aMonthTitleSpansItsRow() {
        launch(GameSpec.DEFAULT_SPEC);
        AdapterGridView grid = laidOut(new CalendarAdapter(activity, 30, 20, 0), 7);
        // The month title at position 0 is as wide as all 7 columns of 30 pixels.
        assertEquals(7 * 30, grid.getChildAt(0).getWidth());
        assertEquals(7 * 30, grid.getWidth());
        // Child 7 starts the row under the title at x 0 and y 20, and child 8 lies one 30-pixel
        // column to its right, so the title takes up the whole first row.
        assertEquals(0, grid.getChildAt(7).getLeft());
        assertEquals(20, grid.getChildAt(7).getTop());
        assertEquals(30, grid.getChildAt(8).getLeft());
    }

    @Test
    public void tapsClickItemsAndSelectionIsReported() {
        launch(GameSpec.DEFAULT_SPEC);
        ImageAdapter adapter = new ImageAdapter(activity, IMAGES, 40, 60, 5);
        AdapterGridView grid = laidOut(adapter, 3);
        List<Integer> events = new ArrayList<>();
        // Clicks are logged as their position and selections as 100 plus their position, so one
        // list keeps the order of both kinds of callback.
        grid.setOnItemClickListener((parent, view, position, id) -> events.add(position));
        grid.setOnItemSelectedListener(new AdapterView2.AdapterItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView2<?> parent, View view, int position, long id) {
                events.add(100 + position);
            }

            @Override
            public void onNothingSelected(AdapterView2<?> parent) {
                events.add(-1);
            }
        });
        // The tap at (75, 100) falls in column 75 / 50 = 1 and row 100 / 70 = 1, which is position
        // 3 + 1 = 4.
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 75, 100, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 75, 100, 0));
        grid.setSelection(2);
        // The click comes first and the selection second; onNothingSelected never fires here, so
        // -1 never shows up.
        assertEquals(List.of(4, 102), events);

        adapter.setSelectedPosition(1);
        adapter.notifyDataSetChanged();
        // The grid is measured again after the data change, and only then is the child's
        // background read.
        grid.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // The item at the adapter's selected position gets a solid highlight color.
        assertEquals(0xFF2A8FBD, ((ColorDrawable) grid.getChildAt(1).getBackground()).getColor());
    }
}
