/*
 * Groups transactions by the name of their source account into report rows. The names are ordered
 * alphabetically by the TreeMap. Each group adds one header row followed by its transactions in
 * input order. Each header accumulates an expense total and an income total for its group.
 */
package com.fenladex.money.ui.grouping;

import kotlin.jvm.internal.Intrinsics;

import com.fenladex.money.data.dao.Account;
import com.fenladex.money.data.dao.Transaction;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public final class AccountGrouper extends GroupingBase {
    @Override
    public List<ReportRow> groupTransactions(List<? extends Transaction> transactions) {
        Intrinsics.checkParameterIsNotNull(transactions, "transactions");

        TreeMap<String, List<Transaction>> grouping = new TreeMap<>();
        android.support.v4.util.ArrayMap<String, Long> namesAndIds = new android.support.v4.util.ArrayMap<>();
        for (Transaction transaction : transactions) {
            Account account = transaction.getSourceAccount();
            String accountName = account.getName();

            List<Transaction> group = grouping.get(accountName);
            if (group == null) {
                group = new ArrayList<>();
                grouping.put(accountName, group);
                // The id comes from the first transaction seen for that name, so two accounts with
                // the same name merge into one group under the first account's id.
                namesAndIds.put(accountName, account.getId());
            }
            group.add(transaction);
        }

        ArrayList<ReportRow> groups = new ArrayList<>();
        for (String groupName : grouping.keySet()) {
            long groupId;
            Long id = namesAndIds.get(groupName);
            // Falls back to -1 when no id was recorded for the name.
            groupId = id != null ? id.longValue() : -1L;
            ReportGroup group = new ReportGroup(groupId, groupName);
            groups.add(new ReportRow(viewTypes.getHeaderViewType(), group));

            List<Transaction> transactionsInGroup = grouping.get(groupName);
            assert transactionsInGroup != null;
            for (Transaction transaction : transactionsInGroup) {
                groups.add(new ReportRow(viewTypes.getItemViewType(), transaction));

                // type 0 goes to the expense total, type 1 to the income total
                if (transaction.getType() == 0) {
                    // Expenses are subtracted, so the expense total goes negative: expenses of 10
                    // and 5 give -15.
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
