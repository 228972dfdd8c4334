/*
 * Tests for PeriodSpec. Specs are built from a kind and a value or from a string, and the tests
 * check where currentRange starts, what a string that does not parse falls back to, and that
 * serialize survives a round trip.
 */
package com.fenladex.money.data.period;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class PeriodSpecTest {

    @Test
    public void monthPeriodStartsAtMidnightOnItsDay() {
        PeriodSpec spec = new PeriodSpec(PeriodSpec.KIND_DAY_OF_MONTH, 1);
        Pair<Date, Date> range = spec.currentRange();
        Calendar start = Calendar.getInstance();
        start.setTime(range.first);
        Calendar now = Calendar.getInstance();
        assertEquals(1, start.get(Calendar.DAY_OF_MONTH));
        assertEquals(now.get(Calendar.MONTH), start.get(Calendar.MONTH));
        assertEquals(0, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, start.get(Calendar.MINUTE));
        // Round trip: a spec rebuilt from its own serialized text must serialize to the same text.
        assertEquals(spec.serialize(), new PeriodSpec(spec.serialize()).serialize());
    }

    @Test
    public void unparsableSpecFallsBackToDefaults() {
        PeriodSpec spec = new PeriodSpec("x");
        assertEquals(PeriodSpec.KIND_DAY_OF_MONTH, spec.kind);
        assertEquals(1, spec.value);
    }

    @Test
    public void weekPeriodStartsOnItsWeekday() {
        // The string here is "1:" followed by a Calendar weekday constant, and the test expects a
        // range that starts on that weekday.
        Pair<Date, Date> range = new PeriodSpec("1:" + Calendar.MONDAY).currentRange();
        Calendar start = Calendar.getInstance();
        start.setTime(range.first);
        assertEquals(Calendar.MONDAY, start.get(Calendar.DAY_OF_WEEK));
        // The span must be under 7 × 24 × 3600 × 1000 = 604800000 ms, so the range is shorter than
        // one week.
        assertEquals(true, range.second.getTime() - range.first.getTime() < 7L * 24 * 3600 * 1000);
    }
}
