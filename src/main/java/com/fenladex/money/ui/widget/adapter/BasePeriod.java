/*
 * Supplies the date ranges behind the widget's period choices: each subclass fills start and end
 * in load(), and the getters here trigger that load on first use. Once both bounds are set they
 * are kept for the life of the instance, so a period object reflects the moment it was first read.
 */
package com.fenladex.money.ui.widget.adapter;

import android.content.Context;

import java.text.DateFormat;
import java.util.Date;

public abstract class BasePeriod implements Period {
    private final Context context;
    /**
     * Date format taken from the context's user settings, used for both bounds in formatRange().
     */
    private final DateFormat dateFormat;
    private static String rangeFormat = "%s - %s";
    private Date start;
    private Date end;

    public static final Companion companion = new Companion();

    public BasePeriod(Context context) {
        this.context = context;
        dateFormat = android.text.format.DateFormat.getDateFormat(context);
    }

    // Loads the range lazily while either bound is still missing.
    private void ensureLoaded() {
        if ((start == null) || (end == null)) {
            load();
        }
    }

    @Override
    public String formatRange() {
        ensureLoaded();
        // The shared pattern joins the two formatted bounds, so bounds shown as A and B give "A -
        // B".
        return String.format(companion.getFormat(), dateFormat.format(start), dateFormat.format(end));
    }

    @Override
    public Date getStart() {
        ensureLoaded();
        return start;
    }

    @Override
    public Date getEnd() {
        ensureLoaded();
        return end;
    }

    @Override
    public boolean isCustom() {
        return false;
    }

    /**
     * Must set both bounds through setStart and setEnd, because a bound left null makes every
     * later getter call load() again.
     */
    protected abstract void load();

    protected final void setStart(Date start) {
        this.start = start;
    }

    protected final void setEnd(Date end) {
        this.end = end;
    }

    protected final Context getContext() {
        return context;
    }

    public static final String getRangeFormat() {
        return rangeFormat;
    }

    public static final class Companion {
        private Companion() {

        }


        private String readFormat() {
            return getRangeFormat();
        }

        public final String getFormat() {
            return this.readFormat();
        }
    }
}
