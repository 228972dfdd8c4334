/*
 * Formats amounts with digit grouping, up to two optional decimals and a BYR suffix, so 1234.5
 * becomes 1,234.5 BYR and 1234 becomes 1,234 BYR with comma grouping.
 */
package com.fenladex.money.data.currency;

import kotlin.jvm.internal.Intrinsics;

import java.text.DecimalFormat;

public final class ByrFormatter implements AmountFormatter {
    private final DecimalFormat formatter = new DecimalFormat("#,##0.## BYR");

    @Override
    public String format(double amount) {
        String result =  formatter.format(amount);
        Intrinsics.checkExpressionValueIsNotNull(result,"formatter.format(amount)");
        return result;
    }
}
