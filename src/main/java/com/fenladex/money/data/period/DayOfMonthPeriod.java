/*
 * Budget cycle that restarts on a fixed day of each month. Each method walks a Calendar back one
 * day at a time until the day of month equals dayOfMonth, then sets that day to midnight. The walk
 * only stops on a day that exists, so for 31 on 15 April it reaches 31 March.
 */
package com.fenladex.money.data.period;

import android.util.Pair;

import java.util.Calendar;
import java.util.Date;

public class DayOfMonthPeriod implements PeriodSource {

    private final int dayOfMonth;

    public DayOfMonthPeriod(int dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    @Override
    public Pair<Date, Date> currentPeriod() {
        Calendar calendar = Calendar.getInstance();
        while (calendar.get(Calendar.DAY_OF_MONTH) != dayOfMonth) {
            calendar.add(Calendar.DATE, -1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        Date min = calendar.getTime();
        // The current range ends now, not at the end of the cycle.
        Date max = new Date();
        return new Pair<>(min, max);
    }

    @Override
    public Pair<Date, Date> periodEndingAt(Date start, Date end) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);
        // Stepping 1 ms back keeps start itself out of the search: with day 5 and start 5 May
        // midnight, max is 4 May 23:59:59.999 and min is 5 April.
        calendar.add(Calendar.MILLISECOND, -1);
        Date max = calendar.getTime();
        while (calendar.get(Calendar.DAY_OF_MONTH) != dayOfMonth) {
            calendar.add(Calendar.DATE, -1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        Date min = calendar.getTime();
        return new Pair<>(min, max);
    }

    @Override
    public boolean matches(int kind, int value) {
        return kind == PeriodSpec.KIND_DAY_OF_MONTH && dayOfMonth == value;
    }

    @Override
    public Pair<Date, Date> fullCurrentPeriod() {

        Calendar calendar = Calendar.getInstance();
        while (calendar.get(Calendar.DAY_OF_MONTH) != dayOfMonth) {
            calendar.add(Calendar.DATE, -1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        Date min = calendar.getTime();

        // Steps a day ahead first so the forward walk does not stop on min's own day.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        while (calendar.get(Calendar.DAY_OF_MONTH) != dayOfMonth) {
            calendar.add(Calendar.DATE, 1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);

        // The end is inclusive: for day 10 on 20 June the range runs from 10 June 00:00 to 9 July
        // 23:59:59.999.
        calendar.add(Calendar.MILLISECOND, -1);
        Date max = calendar.getTime();
        return new Pair<>(min, max);
    }
}
