/*
 * Groups transactions into report rows by category name for types 0 and 1, and under the transfer
 * label for every other type. Group names come out in alphabetical order. Each group has a header
 * with id -1, followed by its transactions in input order.
 */
package com.fenladex.money.ui.grouping;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import com.fenladex.money.R;
import com.fenladex.money.data.dao.Category;
import com.fenladex.money.data.dao.Transaction;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public final class TypeGrouper extends GroupingBase {

    private final Context context;

    public TypeGrouper(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        this.context = context;
    }

    @Override
    public List<ReportRow> groupTransactions(List<? extends Transaction> transactions) {
        Intrinsics.checkParameterIsNotNull(transactions, "transactions");

        TreeMap<String, List<Transaction>> grouping = new TreeMap<>();
        for (Transaction transaction : transactions) {
            String groupName;
            // types 0 and 1 are grouped by category, all others count as transfers
            if (transaction.getType() == 0
                    || transaction.getType() == 1) {
                Category category = transaction.getCategory();
                groupName = category.getName();
            } else {
                // A category whose name equals the transfer label shares that group with the
                // transfers.
                groupName = context.getString(R.string.transfer_label);
            }

            List<Transaction> group = grouping.get(groupName);
            if (group == null) {
                group = new ArrayList<>();
                grouping.put(groupName, group);
            }
            group.add(transaction);
        }

        ArrayList<ReportRow> groups = new ArrayList<>();
        for (String groupName : grouping.keySet()) {
            ReportGroup group = new ReportGroup(-1L, groupName);
            groups.add(new ReportRow(viewTypes.getHeaderViewType(), group));

            List<Transaction> transactionsInGroup = grouping.get(groupName);
            assert transactionsInGroup != null;
            for (Transaction transaction : transactionsInGroup) {
                groups.add(new ReportRow(viewTypes.getItemViewType(), transaction));

                if (transaction.getType() == 0) {
                    // Expenses are subtracted and income added; other types leave both totals
                    // unchanged, so the transfer group shows no totals from its transfers.
                    double value = group.getExpenseTotal() - transaction.getAmountInMainCurrency();
                    group.setExpenseTotal(value);
                } else if (transaction.getType() == 1) {
                    double value = group.getIncomeTotal() + transaction.getAmountInMainCurrency();
                    group.setIncomeTotal(value);
                }
            }
        }

        return groups;
    }
}
