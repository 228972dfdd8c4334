/*
 * Builds report rows grouped by calendar day. The input list is sorted newest first, and a new
 * header is started each time the day changes. Each header is named with the formatted date and
 * collects that day's totals. Because of the sort, each day gets exactly one header, followed by
 * that day's transactions.
 */
package com.fenladex.money.ui.grouping;

import android.content.Context;
import android.text.format.DateUtils;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.fenladex.money.data.dao.Transaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public final class DateGrouper extends GroupingBase {

    private final Context context;

    private static final Comparator<Transaction> dateComparator = DateComparator.instance;

    public static final Companion companion = new Companion(null);

    public final static class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Comparator<Transaction> getComparator() {
            return dateComparator;
        }

        /**
         * Static accessor that lets the grouping code reach the shared newest-first comparator.
         */
        public static final Comparator comparatorOf(Companion receiver) {
            return receiver.getComparator();
        }

    }

    public DateGrouper(Context context) {
        this.context = context;
    }

    @Override
    public List<ReportRow> groupTransactions(List<? extends Transaction> transactions) {
        Intrinsics.checkParameterIsNotNull(transactions, "transactions");

        List<ReportRow> groups = null;
        // Empty input returns an empty list without sorting.
        if (transactions.isEmpty()) {
            groups = kotlin.collections.CollectionsKt.emptyList();
        } else {
            // The caller's list is sorted in place, so it must be mutable, and the caller sees the
            // new order afterwards.
            Collections.sort(transactions, Companion.comparatorOf(companion));

            groups = new ArrayList<>();
            Date prevDay = null;
            ReportGroup group = null;
            for (Transaction transaction : transactions) {
                // Commons-lang isSameDay compares year and day of year, so entries at 09:00 and
                // 23:00 on the same date share one header.
                if (prevDay == null || !org.apache.commons.lang3.time.DateUtils.isSameDay(prevDay, transaction.getDate())) {
                    prevDay = transaction.getDate();

                    assert prevDay != null;
                    String groupName = DateUtils.formatDateTime(context, prevDay.getTime(),
                            DateUtils.FORMAT_SHOW_DATE);
                    Intrinsics.checkExpressionValueIsNotNull(groupName, "DateUtils.formatDateTime\u2026teUtils.FORMAT_SHOW_DATE)");
                    group = new ReportGroup(-1L, groupName);
                    groups.add(new ReportRow(viewTypes.getHeaderViewType(), group));
                }

                groups.add(new ReportRow(viewTypes.getItemViewType(), transaction));
                // type 0 goes to the expense total, type 1 to the income total
                if (transaction.getType() == 0) {
                    assert group != null;
                    // Expenses are subtracted, so the day's expense total is negative or zero.
                    double value = group.getExpenseTotal() - transaction.getAmountInMainCurrency();
                    group.setExpenseTotal(value);
                } else if (transaction.getType() == 1) {
                    assert group != null;
                    double value = group.getIncomeTotal() + transaction.getAmountInMainCurrency();
                    group.setIncomeTotal(value);
                }
            }
        }

        return groups;
    }

}
