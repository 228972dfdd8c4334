/*
 * Sums amounts per currency code in a LinkedHashMap, which keeps the order codes were first added.
 * The main currency code and its total are separate fields set by the caller; add does no
 * conversion.
 */
package com.fenladex.money.data.model;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Account balances summed per currency, in the order the currencies were first added, plus their
 * total in the main currency.
 */
public class CurrencyTotals {

    private final Map<String, Double> totalsByCurrency = new LinkedHashMap<>();
    private String mainCurrencyCode;
    private double mainCurrencyTotal;

    public void add(String currencyCode, double amount) {
        // A new code starts at amount and later adds sum onto it, so add("EUR", 5) then add("EUR",
        // -2) leaves 3.0.
        Double total = totalsByCurrency.get(currencyCode);
        totalsByCurrency.put(currencyCode, total == null ? amount : total + amount);
    }

    public Collection<String> getCurrencyCodes() {
        // The key set is a live view of the map, so it reflects later adds.
        return totalsByCurrency.keySet();
    }

    public Map<String, Double> getTotalsByCurrency() {
        return totalsByCurrency;
    }

    public String getMainCurrencyCode() {
        return mainCurrencyCode;
    }

    public void setMainCurrencyCode(String mainCurrencyCode) {
        this.mainCurrencyCode = mainCurrencyCode;
    }

    public double getMainCurrencyTotal() {
        return mainCurrencyTotal;
    }

    public void setMainCurrencyTotal(double mainCurrencyTotal) {
        this.mainCurrencyTotal = mainCurrencyTotal;
    }
}
