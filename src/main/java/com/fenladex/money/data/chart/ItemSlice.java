/*
 * Slice tagged with a report group, which is held in a public final field.
 */
package com.fenladex.money.data.chart;

import com.fenladex.money.ui.grouping.GroupingBase.ReportGroup;

public class ItemSlice extends Slice {

    public final ReportGroup group;

    public ItemSlice(ReportGroup group, double amount) {
        super(amount);
        this.group = group;
    }
}
