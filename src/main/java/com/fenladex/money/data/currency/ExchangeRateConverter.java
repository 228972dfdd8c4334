/*
 * Finds a rate for a pair of codes by trying a fixed-ratio step, then a cross step, then a web
 * lookup, stopping at the first that finds one. setCodes must come before convert. convert copies
 * back the winning step's codes because a step may swap them. getRate stays null when no step
 * succeeds.
 */
package com.fenladex.money.data.currency;

import java.util.ArrayList;
import java.util.List;

public class ExchangeRateConverter {
    private final List<RateStep> steps = new ArrayList<RateStep>();
    private String fromCode;
    private String toCode;
    private Double rate;

    public ExchangeRateConverter() {
        steps.add(new FixedRateStep());
        steps.add(new CrossRateStep());
        steps.add(new YahooRateStep());
    }

    public void convert() {
        for (RateStep rateStep : steps) {
            rateStep.setCodes(fromCode, toCode);
            rateStep.update();
            if (rateStep.hasRate()) {
                fromCode = rateStep.getFromCode();
                toCode = rateStep.getToCode();
                rate = rateStep.getRate();
                return;
            }
        }
    }

    public void setCodes(String fromCode, String toCode) {
        this.fromCode = fromCode;
        this.toCode = toCode;
        this.rate = null;
    }

    public String getFromCode() {
        return fromCode;
    }

    public String getToCode() {
        return toCode;
    }

    public Double getRate() {
        return rate;
    }
}
