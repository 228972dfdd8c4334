/*
 * A user-chosen period with no bounds of its own: every range method returns null and isCustom()
 * returns true, so callers must take the dates from elsewhere.
 */
package com.fenladex.money.ui.widget.adapter;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import com.fenladex.money.R;

import java.util.Date;

public final class CustomPeriod implements Period {
    private final Context context;

    public CustomPeriod(Context context) {
        this.context = context;
    }

    @Override
    public String formatRange() {
        return null;
    }

    @Override
    public Date getStart() {
        return null;
    }

    @Override
    public Date getEnd() {
        return null;
    }

    @Override
    public boolean isCustom() {
        return true;
    }

    @Override
    public String getTitle() {
        // The title is the custom_period string, and the check below throws if getString yields
        // null.
        String string = this.context.getString(R.string.custom_period);
        Intrinsics.checkExpressionValueIsNotNull(string, "context.getString(R.string.custom_period)");
        return string;
    }
}
