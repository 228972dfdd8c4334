/*
 * A titled date range that can be formatted, bounded, or flagged custom.
 */
package com.fenladex.money.ui.widget.adapter;

import java.util.Date;

public interface Period {

    String formatRange();

    Date getStart();

    Date getEnd();

    boolean isCustom();

    String getTitle();
}
