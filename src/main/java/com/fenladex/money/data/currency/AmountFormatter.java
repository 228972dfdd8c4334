/*
 * Contract for turning an amount into display text for one currency.
 */
package com.fenladex.money.data.currency;

public interface AmountFormatter {
    public String format(double amount);
}
