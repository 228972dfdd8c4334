/*
 * Contract for one step: set the codes, call update, then read hasRate, the codes and the rate.
 */
package com.fenladex.money.data.currency;

public interface RateStep {
    void setCodes(String fromCode, String toCode);
    boolean hasRate();

    String getFromCode();
    String getToCode();
    Double getRate();

    void update();
}
