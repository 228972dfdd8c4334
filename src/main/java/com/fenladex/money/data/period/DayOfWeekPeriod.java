/*
 * Budget cycle that restarts each week on a fixed weekday, given as a Calendar DAY_OF_WEEK value.
 * The methods walk a Calendar back one day at a time to that weekday and set it to midnight. The
 * current range ends now, the full range runs to one millisecond before the next such weekday, and
 * periodEndingAt gives the week before a start.
 */
package com.fenladex.money.data.period;

import android.util.Pair;

import java.util.Calendar;
import java.util.Date;

public class DayOfWeekPeriod implements PeriodSource {

    private final int dayOfWeek;

    public DayOfWeekPeriod(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    @Override
    public Pair<Date, Date> currentPeriod() {
        Calendar calendar = Calendar.getInstance();
        // Ends within seven steps for values 1 to 7; for example, MONDAY on a Thursday goes back
        // three days.
        while (calendar.get(Calendar.DAY_OF_WEEK) != dayOfWeek ) {
            calendar.add(Calendar.DATE, -1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        Date min = calendar.getTime();
        Date max = new Date();
        return new Pair<>(min, max);
    }

    @Override
    public Pair<Date, Date> periodEndingAt(Date start, Date end) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);
        // Moving 1 ms before start makes the walk find the previous week's beginning rather than
        // start itself.
        calendar.add(Calendar.MILLISECOND, -1);
        Date max = calendar.getTime();
        while (calendar.get(Calendar.DAY_OF_WEEK) != dayOfWeek ) {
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
        return kind == PeriodSpec.KIND_DAY_OF_WEEK && dayOfWeek == value;
    }

    @Override
    public Pair<Date, Date> fullCurrentPeriod() {

        Calendar calendar = Calendar.getInstance();
        while (calendar.get(Calendar.DAY_OF_WEEK) != dayOfWeek ) {
            calendar.add(Calendar.DATE, -1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        Date min = calendar.getTime();

        // Adds one day so the forward walk looks for the next matching weekday, not min's.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        while (calendar.get(Calendar.DAY_OF_WEEK) != dayOfWeek ) {
            calendar.add(Calendar.DATE, 1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);

        // The end is inclusive: MONDAY gives Monday 00:00 to Sunday 23:59:59.999.
        calendar.add(Calendar.MILLISECOND, -1);
        Date max = calendar.getTime();
        return new Pair<>(min, max);
    }
}
