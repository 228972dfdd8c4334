package com.fenladex.money.ui.dateformat;

import android.text.format.DateUtils;

import c.d.b.l;

import java.util.Date;

public final class RelativeDateStyle extends DateStyle {
    @Override
    public CharSequence format(Date date) {
        l.b(date, "date");
        // The text is measured against the current clock, so the same date formats differently as
        // time passes.
        CharSequence relativeTimeSpanString = DateUtils.getRelativeTimeSpanString(date.getTime());
        l.a(relativeTimeSpanString, "DateUtils.getRelativeTimeSpanString(date.time)");
        return relativeTimeSpanString;
    }
}
