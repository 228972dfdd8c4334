/*
 * Formats a Date as a long, spelled-out date and a time joined by a comma, both taken from the
 * Context's locale and user settings when the object is built. format fills the shared "%s, %s"
 * pattern with the time first by default, or with the date first after setReversed(true). The
 * class matches DateTimeStyle except that it uses the long date format instead of the short one.
 */
package com.fenladex.money.ui.dateformat;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

public final class LongDateTimeStyle extends DateStyle {
    /**
     * Static and assigned once in the static initializer; both branches of format rely on it
     * taking exactly two values.
     */
    private static String pattern;

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        private final String getPattern() {
            return LongDateTimeStyle.pattern;
        }
    }

    private final DateFormat dateFormat;
    // When set, the date is shown before the time.
    private boolean reversed;
    private final DateFormat timeFormat;

    static {
        pattern = "%s, %s";
    }

    /**
     * Reads the long date format here rather than the short one, which is the only difference from
     * DateTimeStyle.
     */
    public LongDateTimeStyle(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        DateFormat longDateFormat = android.text.format.DateFormat.getLongDateFormat(context);
        Intrinsics.checkExpressionValueIsNotNull(longDateFormat, "DateFormat.getLongDateFormat(context)");
        this.dateFormat = longDateFormat;
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        Intrinsics.checkExpressionValueIsNotNull(timeFormat, "DateFormat.getTimeFormat(context)");
        this.timeFormat = timeFormat;
    }

    /**
     * For example, if the parts are "March 14, 2024" and "2:05 PM", this returns "2:05 PM, March
     * 14, 2024" by default and "March 14, 2024, 2:05 PM" when reversed, so the comma inside the
     * date is not a separator.
     */
    @Override
    public CharSequence format(Date date) {
        Intrinsics.checkParameterIsNotNull(date, "date");
        String format;
        if (this.reversed) {
            StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
            String pattern = Companion.getPattern();
            Object[] args = new Object[]{this.dateFormat.format(date), this.timeFormat.format(date)};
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
     * DateStyle's factory calls this with true for the reversed long style id.
     */
    public final void setReversed(boolean reversed) {
        this.reversed = reversed;
    }
}
