/*
 * Pie chart over category slices; the merged slice for small shares is a CategorySlice with a null
 * category that holds the summed amount and percent.
 */
package com.fenladex.money.data.chart;

public class CategoryPieChart extends AbstractPieChart<CategorySlice> {

    @Override
    protected CategorySlice createSlice(double amount, float percent) {
        return createCategorySlice(amount, percent);
    }

    protected CategorySlice createCategorySlice(double amount, float percent) {
        CategorySlice slice = new CategorySlice(null, amount);
        slice.setPercent(percent);
        return slice;
    }
}
