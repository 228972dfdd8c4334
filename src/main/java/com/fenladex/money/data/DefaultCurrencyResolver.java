/*
 * Picks a currency code for the device's default locale. It tries that locale first, then the
 * first available locale in getAvailableLocales order with the same language whose code is not
 * blank, and finally USD. Each lookup goes through resolveCurrencyCode.
 */
package com.fenladex.money.data;

import kotlin.jvm.internal.Intrinsics;

import java.util.Currency;
import java.util.Locale;

public final class DefaultCurrencyResolver {

    public static DefaultCurrencyResolver INSTANCE = null;

    static {
        INSTANCE = new DefaultCurrencyResolver();
    }

    private DefaultCurrencyResolver() {
    }

    /**
     * Any exception, such as a locale without a country, yields null; a result of BYR is replaced,
     * so be_BY data reporting BYR returns BYN.
     */
    private final String resolveCurrencyCode(Locale locale) {
        String currencyCode;
        try {
            currencyCode = Currency.getInstance(locale).getCurrencyCode();
            if (Intrinsics.areEqual("BYR", currencyCode)) {
                currencyCode = "BYN";
            }
        } catch (Exception e) {
            currencyCode = null;
        }
        return currencyCode;
    }

    public final String getDefaultCurrencyCode() {
        Locale locale = Locale.getDefault();
        Intrinsics.checkExpressionValueIsNotNull(locale, "locale");
        String currencyCode = resolveCurrencyCode(locale);
        // The language scan runs only when the default locale gives null or an empty code.
        if (currencyCode == null || currencyCode.length() == 0) {
            // Fall back to any locale of the same language that has a currency
            Locale[] availableLocales = Locale.getAvailableLocales();
            int i = 0;
            int length = availableLocales.length;
            while (i < length) {
                Locale availableLocale = availableLocales[i];
                i++;
                if (Intrinsics.areEqual(availableLocale.getLanguage(), locale.getLanguage())) {
                    Intrinsics.checkExpressionValueIsNotNull(availableLocale, "availableLocale");
                    currencyCode = resolveCurrencyCode(availableLocale);
                    if (currencyCode != null && !kotlin.text.StringsKt.isBlank(currencyCode)) {
                        if (currencyCode == null) {
                            Intrinsics.throwNpe();
                        }
                        return currencyCode;
                    }
                }
            }

            // Last resort when no same-language locale yields a currency.
            currencyCode = Currency.getInstance("USD").getCurrencyCode();
            Intrinsics.checkExpressionValueIsNotNull(currencyCode, "Currency.getInstance(\"USD\").currencyCode");
        }
        return currencyCode;
    }
}
