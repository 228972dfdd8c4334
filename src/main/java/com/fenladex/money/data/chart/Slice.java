/*
 * Chart slice with a fixed amount; its percent and color start null and are set after
 * construction.
 */
package com.fenladex.money.data.chart;

public abstract class Slice {

    private final double amount;

    /**
     * Set by the chart's build, and set back to null once the slice is folded into a merged slice.
     */
    private Float percent;

    /**
     * Null until a color is assigned with setColor.
     */
    private Integer color;

    public Slice(double amount) {
        this.amount = amount;
    }

    public final Float getPercent() {
        return percent;
    }

    public final void setPercent(Float percent) {
        this.percent = percent;
    }

    public final void setColor(Integer color) {
        this.color = color;
    }

    public final Integer getColor() {
        return color;
    }

    public final double getAmount() {
        return amount;
    }
}
