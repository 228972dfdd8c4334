package com.fenladex.money.data.chart;

import com.fenladex.money.ui.grouping.GroupingBase.ReportGroup;

/**
 * Item slice with a public report group, which is null for the others slice.
 */
public class ItemSlice extends Slice {

    public final ReportGroup category;

    public ItemSlice(ReportGroup category, double amount) {
        super(amount);
        this.category = category;
    }
}
