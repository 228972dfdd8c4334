/*
 * Slice tied to the report group whose amount it shows; CategoryPieChart leaves the group null on
 * its merged slice.
 */
package com.fenladex.money.data.chart;

import com.fenladex.money.ui.grouping.GroupingBase.ReportGroup;

public final class CategorySlice extends Slice {

    private final ReportGroup category;

    public CategorySlice(ReportGroup category, double amount) {
        super(amount);
        this.category = category;
    }

    public final ReportGroup getCategory() {
        return category;
    }
}
