/*
 * Describes a Date relative to the current time, such as "5 minutes ago" or "in 2 days", through
 * Android's DateUtils. It keeps no state and needs no Context.
 */
package com.fenladex.money.ui.dateformat;

import android.text.format.DateUtils;

import kotlin.jvm.internal.Intrinsics;

import java.util.Date;

public final class RelativeDateStyle extends DateStyle {
    @Override
    public CharSequence format(Date date) {
        Intrinsics.checkParameterIsNotNull(date, "date");
        CharSequence relativeTimeSpanString = DateUtils.getRelativeTimeSpanString(date.getTime());
        Intrinsics.checkExpressionValueIsNotNull(relativeTimeSpanString, "DateUtils.getRelativeTimeSpanString(date.time)");
        return relativeTimeSpanString;
    }
}
