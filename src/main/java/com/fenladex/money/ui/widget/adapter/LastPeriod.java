/*
 * Period before the user's configured one. It reads the PeriodSpec from app preferences when its
 * range is first needed, so a later preference change does not move the bounds of an instance
 * already read.
 */
package com.fenladex.money.ui.widget.adapter;

import android.content.Context;
import android.util.Pair;

import kotlin.jvm.internal.Intrinsics;

import com.fenladex.money.R;
import com.fenladex.money.app.MoneyApp;
import com.fenladex.money.data.period.PeriodSpec;

import java.util.Date;

public final class LastPeriod extends BasePeriod {
    public LastPeriod(Context context) {
        super(context);
    }

    @Override
    protected void load() {
        PeriodSpec periodSpec = MoneyApp.getInstance().getAppPreferences().getPeriodSpec();
        // The bounds come from rangeBefore applied to currentRange(), not from currentRange()
        // directly as in ThisPeriod.
        Pair<Date, Date> date = periodSpec.rangeBefore(periodSpec.currentRange());
        setStart(date.first);
        setEnd(date.second);
    }

    @Override
    public String getTitle() {
        // The title is the last_period string, and the following check throws if it comes back
        // null.
        String string = getContext().getString(R.string.last_period);
        Intrinsics.checkExpressionValueIsNotNull(string, "context.getString(R.string.last_period)");
        return string;
    }
}
