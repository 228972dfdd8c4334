/*
 * Formats amounts with digit grouping and exactly two decimals plus a BYN suffix, so 1234.5
 * becomes 1,234.50 BYN where the default locale groups with commas.
 */
package com.fenladex.money.data.currency;

import kotlin.jvm.internal.Intrinsics;

import java.text.DecimalFormat;

public final class BynFormatter implements AmountFormatter {
    private final DecimalFormat formatter = new DecimalFormat("#,##0.00 BYN");

    @Override
    public String format(double amount) {
        String result = formatter.format(amount);
        Intrinsics.checkExpressionValueIsNotNull(result, "formatter.format(amount)");
        return result;
    }
}
