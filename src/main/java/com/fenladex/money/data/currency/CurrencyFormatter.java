/*
 * Turns an amount and a currency code into display text. The BYN, BYR and RUP codes use their own
 * fixed formatters, and any other code uses the platform currency format. When the platform does
 * not know the code, Currency.getInstance throws IllegalArgumentException and the plain number
 * text is returned instead.
 */
package com.fenladex.money.data.currency;

import kotlin.jvm.internal.Intrinsics;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;

public final class CurrencyFormatter {
    private final HashMap<String, AmountFormatter> formatters = new HashMap<String, AmountFormatter>();

    public CurrencyFormatter() {
        formatters.put("BYN", new BynFormatter());
        formatters.put("BYR", new ByrFormatter());
        formatters.put("RUP", new RupFormatter());
    }

    public final String format(double amount, String currencyCode) {
        Intrinsics.checkParameterIsNotNull(currencyCode, "currencyCode");
        AmountFormatter f = formatters.get(currencyCode);
        String result;
        if (f != null) {
            result = f.format(amount);
        }
        else {
            try {
                Currency currency = Currency.getInstance(currencyCode);
                // Grouping and symbol placement follow the default locale, and only the currency
                // comes from the code.
                NumberFormat mCurrencyFormat = NumberFormat.getCurrencyInstance();
                mCurrencyFormat.setCurrency(currency);
                result = mCurrencyFormat.format(amount);
                Intrinsics.checkExpressionValueIsNotNull(result, "numberFormat.format(amount)");
            } catch(IllegalArgumentException e) {
                result = String.valueOf(amount);
            }
        }
        return result;
    }
}
