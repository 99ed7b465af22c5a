package com.belvomex.freecell;

import java.util.Calendar;

/**
 * One month of the daily challenge calendar: its first day at midnight, the blank cells before
 * day 1 in the first week row, and its cell range in the grid (a title row, then the week rows).
 */
class MonthInfo {
    final Calendar firstDay;
    final int daysInMonth;
    final int leadingBlanks;
    final int weekRows;
    final String label;
    int startIndex;
    int endIndex;

    MonthInfo(Calendar firstDay) {
        this.firstDay = (Calendar) firstDay.clone();
        daysInMonth = firstDay.getActualMaximum(Calendar.DAY_OF_MONTH);
        leadingBlanks = (firstDay.get(Calendar.DAY_OF_WEEK) - firstDay.getFirstDayOfWeek() + 7) % 7;
        weekRows = (leadingBlanks + daysInMonth + 6) / 7;
        label = String.format(AppUtil.locale, "%tB %<tY", firstDay);
    }

    @Override
    public String toString() {
        return label + ": " + daysInMonth + " days in " + weekRows + " weeks";
    }
}
