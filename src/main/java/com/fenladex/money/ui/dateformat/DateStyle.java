/*
 * Defines the common contract for turning a Date into display text, plus a factory that maps an
 * integer style id to a concrete formatter. The ids run from 0 to 4: relative, date-time, long
 * date-time, reversed date-time and reversed long date-time. Each reversed variant is the plain
 * formatter with setReversed(true) called on it.
 */
package com.fenladex.money.ui.dateformat;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import java.util.Date;

public abstract class DateStyle {

    private static final int RELATIVE_STYLE = 0;
    private static int dateTimeStyle = 1;
    private static int longDateTimeStyle = 2;
    private static int reversedDateTimeStyle = 3;
    private static int reversedLongDateTimeStyle = 4;

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        /**
         * Takes a Context because the date-time styles read the device's locale formats from it,
         * while the relative style ignores it. For example, create(3, ctx) builds a DateTimeStyle
         * and then marks it reversed.
         */
        public final DateStyle create(int i, Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            if (i == getRelativeStyle()) {
                return new RelativeDateStyle();
            }
            if (i == getDateTimeStyle()) {
                return new DateTimeStyle(context);
            }
            if (i == getReversedDateTimeStyle()) {
                DateTimeStyle dateTimeStyle = new DateTimeStyle(context);
                dateTimeStyle.setReversed(true);
                return dateTimeStyle;
            } else if (i == getLongDateTimeStyle()) {
                return new LongDateTimeStyle(context);
            } else {
                if (i == getReversedLongDateTimeStyle()) {
                    LongDateTimeStyle longDateTimeStyle = new LongDateTimeStyle(context);
                    longDateTimeStyle.setReversed(true);
                    return longDateTimeStyle;
                }
                // An id outside 0 to 4 ends here with an unchecked exception rather than falling
                // back to a default style.
                throw new RuntimeException("Must not be here");
            }
        }

        public final int getDateTimeStyle() {
            return DateStyle.dateTimeStyle;
        }

        public final int getLongDateTimeStyle() {
            return DateStyle.longDateTimeStyle;
        }

        public final int getReversedDateTimeStyle() {
            return DateStyle.reversedDateTimeStyle;
        }

        public final int getReversedLongDateTimeStyle() {
            return DateStyle.reversedLongDateTimeStyle;
        }

        public final int getRelativeStyle() {
            return DateStyle.RELATIVE_STYLE;
        }
    }

    public abstract CharSequence format(Date date);
}
