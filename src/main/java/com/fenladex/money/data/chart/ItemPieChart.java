package com.fenladex.money.data.chart;

public class ItemPieChart extends AbstractPieChart {

    @Override
    protected Slice createSlice(double amount, float percent) {
        return createItemSlice(amount, percent);
    }

    protected ItemSlice createItemSlice(double amount, float percent) {
        // The merged others slice has no group and carries the summed percent.
        ItemSlice slice = new ItemSlice(null, amount);
        slice.setPercent(percent);
        return slice;
    }
}
