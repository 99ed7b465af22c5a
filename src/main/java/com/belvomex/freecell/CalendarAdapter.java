/*
 * Lays out six calendar months, oldest first and ending with the current one, as one flat run of
 * grid cells seven to a row, and renders each cell as a text view. Each month takes a title row of
 * seven cells and then its week rows. buildMonths gives each month a contiguous cell range, which
 * findMonthForCell, dayNumber and indexOfDate use to map between cell positions and dates. Day
 * cells are styled from the game state's daily-challenge records, and only past days or today can
 * be selected.
 */
package com.belvomex.freecell;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Adapter for the daily challenge calendar grid.
 * Shows the current month and the five months before it, oldest first.
 */
class CalendarAdapter extends BaseAdapter {

    private final int cellWidth;
    private final int cellHeight;
    private final Context context;
    /**
     * -1 means nothing is selected; it lies in no month's range, so lookups on it find no date.
     */
    private int selectedCell = -1;
    private final List<MonthInfo> months = new ArrayList<>();
    private int cellCount = 0;// total number of cells
    /**
     * Cell of the current date, fixed when the adapter is built; cells after it are treated as
     * future days.
     */
    private int todayCellIndex;

    CalendarAdapter(Context ctx, int cellW, int cellH, int pad) {
        this.context = ctx;
        this.cellWidth = cellW;
        this.cellHeight = cellH;
        buildMonths();
    }

    /**
     * Clones the month's first day so the shared MonthInfo calendar stays untouched, then moves
     * forward day - 1 days.
     */
    private long dateMillis(MonthInfo m, int day) {
        Calendar c = (Calendar) m.firstDay.clone();
        if (day > 1) c.add(Calendar.DATE, day - 1);
        return c.getTime().getTime();
    }

    /**
     * Returns 0 for title-row cells, leading blanks and cells past the month's last day. With
     * startIndex 42 and 3 leading blanks, cells 42 to 48 form the title row, 49 to 51 are blank,
     * and cell 52 is day 1.
     */
    private int dayNumber(MonthInfo m, int cellIdx) {
        if (cellIdx < m.startIndex || cellIdx > m.endIndex) return 0;
        int offset = cellIdx - m.startIndex;
        if (offset < 7) return 0;// first row holds the month title
        offset -= 7;
        if (offset < m.leadingBlanks || offset >= m.leadingBlanks + m.daysInMonth)
            return 0;
        return offset - m.leadingBlanks + 1;
    }

    private Calendar startOfMonth(Calendar c) {
        Calendar ret = (Calendar) c.clone();
        ret.set(Calendar.HOUR_OF_DAY, 0);
        ret.set(Calendar.MINUTE, 0);
        ret.set(Calendar.SECOND, 0);
        ret.set(Calendar.MILLISECOND, 0);
        ret.set(Calendar.DATE, 1);
        return ret;
    }

    private GameState getGameState() {
        return getMainActivity().getGameState();
    }

    /**
     * The adapter must be built with a MainActivity as its context, or this cast fails.
     */
    private MainActivity getMainActivity() {
        return (MainActivity)  context;
    }

    /**
     * Inverse of dayNumber: it skips the title row and the leading blanks, so day 1 in that
     * example maps back to 42 + 7 + 3 + 0 = 52. Returns -1 when the date's month is not among the
     * six.
     */
    private int indexOfDate(Calendar targetCal) {
        int y = targetCal.get(Calendar.YEAR);
        int m = targetCal.get(Calendar.MONTH);
        for (MonthInfo mi : months) {
            if (y == mi.firstDay.get(Calendar.YEAR) && m == mi.firstDay.get(Calendar.MONTH)) {
                int day = targetCal.get(Calendar.DATE);
                return mi.startIndex + 7 + mi.leadingBlanks + day - 1;
            }
        }
        return -1;
    }

    private void buildMonths() {
        Calendar today = Calendar.getInstance(AppUtil.locale);
        Calendar cursor = startOfMonth(today);
        do {
            MonthInfo mi = new MonthInfo(cursor);
            // Inserting at the front while stepping back one month at a time leaves the list
            // oldest first; the loop stops once six months are held.
            months.add(0, mi);
            cellCount += (mi.weekRows + 1) * 7;
            Log.i("FreeCell", mi.toString());
            if (months.size() >= 6)
                break;
            cursor = (Calendar) cursor.clone();
            cursor.add(Calendar.MONTH, -1);
        } while (true);
        // Start indices can be assigned only after every month exists, because the oldest month,
        // added last, comes first.
        int i = 0;//cell index counter
        for (MonthInfo mi : months) {
            mi.startIndex = i;
            i += (mi.weekRows + 1) * 7;
            mi.endIndex = i - 1;
        }
        todayCellIndex = indexOfDate(today);
    }

    private boolean isMonthStart(MonthInfo m, int cellIdx) {
        return cellIdx == m.startIndex;
    }

    private MonthInfo findMonthForCell(int cellIdx) {
        for (MonthInfo m : months) {
            if (cellIdx >= m.startIndex && cellIdx <= m.endIndex) return m;
        }
        return null;
    }

    /**
     * Returns 0 when no cell is selected or the selected cell is not a day.
     */
    long getSelectedDateMillis() {
        MonthInfo m = findMonthForCell(selectedCell);
        if (m == null) return 0;
        int day = dayNumber(m, selectedCell);
        if (day <= 0) return 0;
        return dateMillis(m, day);
    }

    @Override
    public int getCount() {
        return cellCount;
    }

    @Override
    public Object getItem(int pos) {
        return null;
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    @Override
    public View getView(int pos, View cv, ViewGroup parent) {
        MonthInfo m = findMonthForCell(pos);
        if (m == null) return new TextView(context);
        TextView tv;
        if (cv == null) {
            tv = new TextView(context);
        } else {
            tv = (TextView) cv;
        }
        // Every attribute is set on each call because a recycled view may still carry the styling
        // of a title, solved or selected cell.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        if (isMonthStart(m, pos)) {
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            tv.setLayoutParams(new LayoutHelper.FixedLayoutParams(cellWidth * 7, cellHeight));
            tv.setPadding(Dimens.dpToPx(8), 0, 0, 0);
            tv.setText(m.label);
            tv.setTextColor(Color.BLACK);
            tv.setBackgroundColor(0xFFD7E3AF);
            return tv;
        }
        tv.setGravity(Gravity.CENTER);
        tv.setTypeface(Typeface.DEFAULT);
        tv.setLayoutParams(new LayoutHelper.FixedLayoutParams(cellWidth, cellHeight));
        tv.setPadding(0, 0, 0, 0);
        int day = dayNumber(m, pos);
        if (day > 0) {
            tv.setText(String.valueOf(day));
            long millis = dateMillis(m, day);
            DailyChallengeRecord dr = getGameState().getDailyChallengeState(millis);
            // Future days keep only their number in gray and skip the solved and selected styling.
            if (pos <= todayCellIndex) {//only past or today in black. future is gray
                tv.setTextColor(Color.BLACK);
            } else {//future days are shown in gray
                tv.setText(String.valueOf(day));
                tv.setTextColor(Color.GRAY);
                tv.setBackgroundColor(Color.TRANSPARENT);
                return tv;
            }
            // A solved day hides its number and shows a drawable, with its own variant for the
            // selected cell.
            if (dr != null) {
                tv.setText("");
                tv.setBackgroundResource(pos == selectedCell ?R.drawable.calendar_solved_selected:R.drawable.calendar_solved);
                return tv;
            }
            tv.setText(String.valueOf(day));
            if (pos == selectedCell) {
                tv.setBackgroundResource(R.drawable.calendar_selected);
                return tv;
            }
        } else {
            tv.setText("");
        }
        tv.setBackgroundColor(Color.TRANSPARENT);
        return tv;
    }

    int getSelectedCell() {
        return selectedCell;
    }

    /**
     * A value of 0 or less selects today, because the calendar then keeps the current time.
     */
    boolean selectDate(long dateMillis) {
        Calendar cal = Calendar.getInstance(AppUtil.locale);
        if (dateMillis > 0)
            cal.setTime(new Date(dateMillis));
        int idx = indexOfDate(cal);
        if (idx < 0) return false;
        return selectCell(idx);
    }

    /**
     * Leaves the selection unchanged and returns false for cells outside the months, for non-day
     * cells and for days after today.
     */
    boolean selectCell(int pos) {
        MonthInfo m = findMonthForCell(pos);
        if (m == null) return false;
        int day = dayNumber(m, pos);
        if (day <= 0) return false;
        if (pos > todayCellIndex) return false;
        selectedCell = pos;
        return true;
    }
}
