/*
 * Period whose bounds come from PeriodSpec.last30Days(), computed on first access through
 * BasePeriod and then kept for the life of the instance.
 */
package com.fenladex.money.ui.widget.adapter;

import android.content.Context;
import android.util.Pair;

import kotlin.jvm.internal.Intrinsics;

import com.fenladex.money.R;
import com.fenladex.money.data.period.PeriodSpec;

import java.util.Date;

public final class Last30DaysPeriod extends BasePeriod {
    public Last30DaysPeriod(Context context) {
        super(context);
    }

    @Override
    protected void load() {
        Pair<Date, Date> date = PeriodSpec.last30Days();
        setStart(date.first);
        setEnd(date.second);
    }

    @Override
    public String getTitle() {
        // The title is the last_30_days_balance string, and the following check throws if it comes
        // back null.
        String string = getContext().getString(R.string.last_30_days_balance);
        Intrinsics.checkExpressionValueIsNotNull(string, "context.getString(R.string.last_30_days_balance)");
        return string;
    }
}
