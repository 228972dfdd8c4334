/*
 * Holds the pair of currency codes and the rate a conversion step works on. Subclasses fill rate
 * in update, and setCodes clears it, so hasRate reports false until a step finds a rate.
 */
package com.fenladex.money.data.currency;

public abstract class AbstractRateStep implements RateStep {
    protected String fromCode;
    protected String toCode;
    protected Double rate;

    @Override
    public void setCodes(String fromCode, String toCode) {
        this.fromCode = fromCode;
        this.toCode = toCode;

        rate = null;
    }

    @Override
    public boolean hasRate() {
        return rate != null;
    }

    @Override
    public String getFromCode() {
        return fromCode;
    }

    @Override
    public String getToCode() {
        return toCode;
    }

    @Override
    public Double getRate() {
        return rate;
    }
}
