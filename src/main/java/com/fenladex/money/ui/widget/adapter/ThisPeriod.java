/*
 * Period matching the user's configured PeriodSpec from app preferences, using its currentRange()
 * bounds. The spec is read once, when a getter first needs the range.
 */
package com.fenladex.money.ui.widget.adapter;

import android.content.Context;
import android.util.Pair;

import kotlin.jvm.internal.Intrinsics;

import com.fenladex.money.R;
import com.fenladex.money.app.MoneyApp;
import com.fenladex.money.data.period.PeriodSpec;

import java.util.Date;

public final class ThisPeriod extends BasePeriod {
    public ThisPeriod(Context context) {
        super(context);
    }

    @Override
    protected void load() {
        PeriodSpec periodSpec = MoneyApp.getInstance().getAppPreferences().getPeriodSpec();
        Pair<Date, Date> date = periodSpec.currentRange();
        setStart(date.first);
        setEnd(date.second);
    }

    @Override
    public String getTitle() {
        // The title is the this_period string, and the following check throws if getString returns
        // null.
        String string = getContext().getString(R.string.this_period);
        Intrinsics.checkExpressionValueIsNotNull(string, "context.getString(R.string.this_period)");
        return string;
    }
}
