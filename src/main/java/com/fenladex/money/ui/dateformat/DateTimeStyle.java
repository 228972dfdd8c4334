/*
 * Formats a Date as a short date and a time joined by a comma, using the formats Android derives
 * from the Context's locale and user settings. The constructor captures both formats once. format
 * then fills the shared "%s, %s" pattern with the time first, or with the date first once
 * setReversed(true) has been called.
 */
package com.fenladex.money.ui.dateformat;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

public final class DateTimeStyle extends DateStyle {
    /**
     * Shared by all instances and set once in the static initializer; it expects exactly two
     * string arguments.
     */
    private static String pattern;

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        private final String getPattern() {
            return pattern;
        }
    }

    private final DateFormat dateFormat;
    // When set, the date is shown before the time.
    private boolean reversed;
    private final DateFormat timeFormat;

    static {
        pattern = "%s, %s";
    }

    public DateTimeStyle(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        Intrinsics.checkExpressionValueIsNotNull(dateFormat, "DateFormat.getDateFormat(context)");
        this.dateFormat = dateFormat;
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        Intrinsics.checkExpressionValueIsNotNull(timeFormat, "DateFormat.getTimeFormat(context)");
        this.timeFormat = timeFormat;
    }

    /**
     * Each call formats the same date twice, once per DateFormat. For example, if the parts are
     * "3/14/24" and "2:05 PM", the result is "2:05 PM, 3/14/24" normally and "3/14/24, 2:05 PM"
     * when reversed.
     */
    @Override
    public CharSequence format(Date date) {
        Intrinsics.checkParameterIsNotNull(date, "date");
        String format;
        if (this.reversed) {
            StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
            String pattern = Companion.getPattern();
            Object[] args = new Object[]{this.dateFormat.format(date), this.timeFormat.format(date)};
            // Arrays.copyOf hands a copy of the argument array to the varargs parameter; the
            // output is the same as passing the array directly.
            format = String.format(pattern, Arrays.copyOf(args, args.length));
            Intrinsics.checkExpressionValueIsNotNull(format, "java.lang.String.format(format, *args)");
            return format;
        }
        StringCompanionObject stringCompanion2 = StringCompanionObject.INSTANCE;
        String pattern2 = Companion.getPattern();
        Object[] args2 = new Object[]{this.timeFormat.format(date), this.dateFormat.format(date)};
        format = String.format(pattern2, Arrays.copyOf(args2, args2.length));
        Intrinsics.checkExpressionValueIsNotNull(format, "java.lang.String.format(format, *args)");
        return format;
    }

    /**
     * Can be toggled at any time after construction; DateStyle's factory sets it for the reversed
     * style id.
     */
    public final void setReversed(boolean reversed) {
        this.reversed = reversed;
    }
}
