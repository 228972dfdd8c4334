/*
 * Describes a repeating budget cycle as a kind code and a day value, stored as the text
 * "kind:value". It also offers static ranges for today, the current and previous week and month,
 * this year and the last 30 days. Instance range methods go through resolvePeriod, which builds a
 * DayOfMonthPeriod or DayOfWeekPeriod for kind and value and caches it. Every range is a Pair of
 * start and end dates in the default Calendar's time zone and locale.
 */
package com.fenladex.money.data.period;

import android.util.Pair;

import java.util.Calendar;
import java.util.Date;

/**
 * Spec for predefined periods
 */
public class PeriodSpec {

    /**
     * Kind codes as written by serialize and read by the string constructor; createPeriod maps
     * each one to its PeriodSource.
     */
    public static final int KIND_DAY_OF_MONTH = 0;
    public static final int KIND_DAY_OF_WEEK = 1;

    /**
     * {@link #KIND_DAY_OF_MONTH}
     * {@link #KIND_DAY_OF_WEEK}
     */
    public final int kind;
    /**
     * Day in kind
     */
    public final int value;

    /**
     * Built on first use by resolvePeriod and then reused; createPeriod gives null for any kind
     * other than the two above.
     */
    private PeriodSource period;

    public PeriodSpec(int kind, int value) {
        this.kind = kind;
        this.value = value;
    }

    /**
     * Parses "kind:value". A part that is missing or not a number has its stack trace printed and
     * is replaced by a default: "abc" gives kind 0 and value 1, while "1" gives kind 1 and the
     * locale's first weekday.
     */
    public PeriodSpec(String spec) {
        String[] specs = spec.split(":");
        // kind
        int defKind = KIND_DAY_OF_MONTH;
        try {
            defKind = Integer.parseInt(specs[0]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        kind = defKind;
        // Chosen after kind is set, because the fallback depends on it.
        int defValue = (kind == KIND_DAY_OF_MONTH) ? 1 : Calendar.getInstance().getFirstDayOfWeek();
        try {
            defValue = Integer.parseInt(specs[1]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        value = defValue;
    }

    /**
     * Runs from the locale's first weekday at midnight up to now.
     */
    public static Pair<Date, Date> currentWeek() {
        Calendar calendar = Calendar.getInstance();
        int firstDay = calendar.getFirstDayOfWeek();
        while (calendar.get(Calendar.DAY_OF_WEEK) != firstDay ) {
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

    private static PeriodSource createPeriod(int kind, int value) {
        PeriodSource period = null;
        switch (kind) {
            case KIND_DAY_OF_MONTH:
                period = new DayOfMonthPeriod(value);
                break;
            case KIND_DAY_OF_WEEK:
                period = new DayOfWeekPeriod(value);
                break;
        }
        return period;
    }

    /**
     * With Monday as the first day, on a Wednesday the current week starts Monday 00:00. Going 1
     * ms earlier gives max Sunday 23:59:59.999, and the second walk finds min on the Monday
     * before.
     */
    public static Pair<Date, Date> previousWeek() {
        Calendar calendar = Calendar.getInstance();
        int firstDay = calendar.getFirstDayOfWeek();
        // current week begin
        while (calendar.get(Calendar.DAY_OF_WEEK) != firstDay ) {
            calendar.add(Calendar.DATE, -1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);

        calendar.add(Calendar.MILLISECOND, -1);
        // previous week end
        Date max = calendar.getTime();

        while (calendar.get(Calendar.DAY_OF_WEEK) != firstDay ) {
            calendar.add(Calendar.DATE, -1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        Date min = calendar.getTime();
        return new Pair<>(min, max);
    }

    /**
     * Runs from midnight today up to now.
     */
    public static Pair<Date, Date> today() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        Date min = calendar.getTime();
        Date max = new Date();
        return new Pair<>(min, max);
    }

    /**
     * Runs from the 1st of this month at midnight up to now.
     */
    public static Pair<Date, Date> thisMonth() {
        Calendar calendar = Calendar.getInstance();
        while (calendar.get(Calendar.DAY_OF_MONTH) != 1 ) {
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

    /**
     * On 15 March, max is the last millisecond of February and min is 1 February at midnight.
     */
    public static Pair<Date, Date> previousMonth() {
        Calendar calendar = Calendar.getInstance();
        // current month

        while (calendar.get(Calendar.DAY_OF_MONTH) != 1 ) {
            calendar.add(Calendar.DATE, -1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);

        calendar.add(Calendar.MILLISECOND, -1);
        Date max = calendar.getTime();

        while (calendar.get(Calendar.DAY_OF_MONTH) != 1 ) {
            calendar.add(Calendar.DATE, -1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        Date min = calendar.getTime();
        return new Pair<>(min, max);
    }

    public static Pair<Date, Date> thisYear() {
        Calendar calendar = Calendar.getInstance();
        // January has 31 days, so the current day of month always fits; the walk then goes back to
        // 1 January.
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        while (calendar.get(Calendar.DAY_OF_MONTH) != 1 ) {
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

    public static Pair<Date, Date> last30Days() {
        // 30 days in seconds is 2,592,000; the multiplication by 1000 is done on the long, because
        // 2,592,000,000 exceeds the int limit of 2,147,483,647.
        long ms =  30 * 24 * 3600;
        ms *= 1000;
        long min = System.currentTimeMillis() - ms;
        return new Pair<>(new Date(min), new Date());
    }

    private PeriodSource resolvePeriod() {
        // Reuses the cached source while it still matches kind and value, and otherwise builds a
        // new one.
        if (period == null || !period.matches(kind, value)) {
            period = createPeriod(kind, value);
        }
        return period;
    }

    public Pair<Date, Date> rangeBefore(Pair<Date, Date> ending) {
        return rangeBefore(ending.first, ending.second);
    }

    /**
     * Asks the source for the cycle just before from.
     */
    public Pair<Date, Date> rangeBefore(Date from, Date end) {
        return resolvePeriod().periodEndingAt(from, end);
    }

    public String serialize() {
        // Inverse of the string constructor: kind 1 and value 2 give "1:2".
        return String.valueOf(kind) + ":" + String.valueOf(value);
    }

    public Pair<Date, Date> currentRange() {
        return resolvePeriod().currentPeriod();
    }

    /**
     * Returns the whole cycle that holds today, whereas currentRange stops at now.
     */
    public Pair<Date, Date> fullCurrentRange() {
        return resolvePeriod().fullCurrentPeriod();
    }
}
