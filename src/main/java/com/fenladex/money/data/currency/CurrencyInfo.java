/*
 * Holds a currency's code, name and decimal places. parse reads them from one colon-separated
 * string, and toString shows code and name, for example "USD - US Dollar".
 */
package com.fenladex.money.data.currency;

public class CurrencyInfo {
    public final String code;
    public final String name;
    public final int decimalPlaces;

    public CurrencyInfo(String code, String name, int decimalPlaces) {
        this.code = code;
        this.name = name;
        this.decimalPlaces = decimalPlaces;
    }

    public static CurrencyInfo parse(String s) {
        // Only exactly three tokens parse; any other count yields null, and a non-numeric third
        // token throws NumberFormatException.
        String[] tokens = s.split(":");
        if (tokens.length == 3) {
            return new CurrencyInfo(tokens[0], tokens[1], Integer.parseInt(tokens[2]));
        }
        return null;
    }

    public String format() {
        return String.format("%s - %s", code, name);
    }

    @Override
    public String toString() {
        return format();
    }
}
