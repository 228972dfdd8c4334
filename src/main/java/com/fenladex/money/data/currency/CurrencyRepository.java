/*
 * Builds currency lists and lookups from colon-separated string arrays in the app resources,
 * skipping entries that CurrencyInfo.parse rejects. The short list also gets the
 * DefaultCurrencyResolver code added when it is missing, and both lists come back sorted by code.
 * Every lookup rereads and reparses the resource array on each call. One CurrencyFormatter is
 * shared through getFormatter.
 */
package com.fenladex.money.data.currency;

import android.content.Context;
import android.text.TextUtils;

import com.fenladex.money.R;
import com.fenladex.money.data.DefaultCurrencyResolver;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class CurrencyRepository {

    private final Context context;
    private final CurrencyFormatter formatter;

    public CurrencyRepository(Context context) {
        this.context = context;
        formatter = new CurrencyFormatter();
    }

    private List<CurrencyInfo> loadCurrencies(int id, boolean addDefault) {
        List<CurrencyInfo> list = new LinkedList<CurrencyInfo>();
        for (String c : context.getResources().getStringArray(id)) {
            CurrencyInfo ci = CurrencyInfo.parse(c);
            if (ci != null) {
                list.add(ci);
            }
        }
        if (addDefault) {
            addDefaultCurrency(list);
        }
        // Sorting runs after the default is added, so the default lands in code order;
        // String.compareTo makes the order lexical and case-sensitive.
        Collections.sort(list, codeComparator);
        return list;
    }

    private void addDefaultCurrency(List<CurrencyInfo> list) {
        String code = DefaultCurrencyResolver.INSTANCE.getDefaultCurrencyCode();

        CurrencyInfo currency = null;
        for (CurrencyInfo ci : list) {
            if (TextUtils.equals(ci.code, code)) {
                currency = ci;
                break;
            }
        }

        // findCurrency does not return null, so a code absent from the full array is still added,
        // with the code as its name.
        if (currency == null) {
            currency = findCurrency(code);
            list.add(currency);
        }
    }

    public CurrencyFormatter getFormatter() {
        return formatter;
    }

    public CurrencyInfo findCurrency(String code) {
        for (String c : context.getResources().getStringArray(R.array.all_currencies)) {
            CurrencyInfo ci = CurrencyInfo.parse(c);
            if (ci != null && TextUtils.equals(ci.code, code)) {
                return ci;
            }
        }
        // Fallback for a code not in the full array: code XYZ yields "XYZ - XYZ" with 2 decimal
        // places.
        return new CurrencyInfo(code, code, 2);
    }

    public CurrencyInfo getDefaultCurrency() {
        return findCurrency(DefaultCurrencyResolver.INSTANCE.getDefaultCurrencyCode());
    }

    /**
     * Same scan as findCurrency, but returns null instead of a fallback when the code is missing.
     */
    public CurrencyInfo findCurrencyOrNull(String code) {
        for (String c : context.getResources().getStringArray(R.array.all_currencies)) {
            CurrencyInfo ci = CurrencyInfo.parse(c);
            if (ci != null && TextUtils.equals(ci.code, code)) {
                return ci;
            }
        }
        return null;
    }

    /**
     * Matches on the exact display name and returns the first entry in array order, or null.
     */
    public CurrencyInfo findCurrencyByName(String name) {
        for (String c : context.getResources().getStringArray(R.array.all_currencies)) {
            CurrencyInfo ci = CurrencyInfo.parse(c);
            if (ci != null && TextUtils.equals(ci.name, name)) {
                return ci;
            }
        }
        return null;
    }

    public List<CurrencyInfo> getAllCurrencies() {
        return loadCurrencies(R.array.all_currencies, false);
    }

    public List<CurrencyInfo> getShortCurrencies() {
        return loadCurrencies(R.array.short_currencies, true);
    }

    private static final Comparator<CurrencyInfo> codeComparator = new Comparator<CurrencyInfo>() {
        @Override
        public int compare(CurrencyInfo ci, CurrencyInfo ci2) {
            return ci.code.compareTo(ci2.code);
        }
    };
}
