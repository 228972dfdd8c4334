/*
 * Turns a list of amounts into the slices a pie chart shows. After slices is filled, build copies
 * at most one slice per default theme color into topSlices and gives each its percent of the
 * copied amounts. It then merges slices under 5 percent into one subclass-made slice, while
 * keeping at least three slices visible.
 */
package com.fenladex.money.data.chart;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPieChart<T extends Slice> {

    public final List<T> slices = new ArrayList<>();
    /**
     * Filled by build; updatePercentages appends to it, so it is expected to be empty beforehand.
     */
    public final List<T> topSlices = new ArrayList<>();
    /**
     * Sum over every slice, including any slice cut by the color limit.
     */
    public double total;

    protected abstract T createSlice(double amount, float percent);

    public void build() {
        updatePercentages();

        List<T> largePct = new ArrayList<>();
        List<T> lowPct = new ArrayList<>();
        for (T slice : topSlices) {
            if (slice.getPercent() < 5) {
                lowPct.add(slice);
            } else {
                largePct.add(slice);
            }
        }
        // check if large items number < 3, add at least 3
        int total = 3;
        while ((!lowPct.isEmpty()) && largePct.size() < total) {
            largePct.add(lowPct.remove(0));
        }
        // consolidate if remaining items
        if (!lowPct.isEmpty()) {
            // A lone leftover stays as itself. Example: percents 50, 30, 10, 4, 3, 3 keep 50, 30
            // and 10, and merge 4, 3 and 3 into one slice of 10 percent.
            if (lowPct.size() == 1) {
                largePct.add(lowPct.remove(0));
            } else {
                // consolidate small slices into others
                double amount = 0;
                float percent = 0;
                for (T slice : lowPct) {
                    amount += slice.getAmount();
                    percent += slice.getPercent();
                    // consolidated slice has no own percent anymore
                    slice.setPercent(null);
                }
                // create slice for others
                largePct.add(createSlice(amount, percent));
            }
        }
        // set result on top slice
        topSlices.clear();
        topSlices.addAll(largePct);
    }

    private void updatePercentages() {
        total = 0;
        for (T slice : slices) {
            total += slice.getAmount();
        }
        double total = 0;
        for (T slice : slices) {
            // at most one top slice per available chart color
            if (topSlices.size() >= com.fenladex.money.ui.ChartTheme.DEFAULT.sliceColors().length) {
                break;
            }
            topSlices.add(slice);
            total += slice.getAmount();
        }
        for (T slice : topSlices) {
            // Divides by the sum of the copied slices only, so amounts 30 and 10 get 75 and 25
            // percent.
            float pct = ((float) slice.getAmount() / (float) total) * 100.0f;
            slice.setPercent(pct);
        }
    }
}
