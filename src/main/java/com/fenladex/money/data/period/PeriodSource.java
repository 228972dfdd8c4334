package com.fenladex.money.data.period;

import android.util.Pair;

import java.util.Date;

/**
 * A repeating calendar period anchored on one day; each method returns a (min, max) date pair.
 */
public interface PeriodSource {

    public Pair<Date, Date> currentPeriod();

    public Pair<Date, Date> fullCurrentPeriod();

    public Pair<Date, Date> periodEndingAt(Date start, Date end);

    /**
     * Check if period was created with given kind and value
     */
    public boolean matches(int kind, int value);

}
