/*
 * Puts every transaction under a single header named from the grouping_without_group string. Rows
 * keep the input order. The header and its totals are produced even when the input is empty.
 */
package com.fenladex.money.ui.grouping;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import com.fenladex.money.R;
import com.fenladex.money.data.dao.Transaction;

import java.util.ArrayList;
import java.util.List;

public final class NoGrouper extends GroupingBase {

    private final Context context;

    public NoGrouper(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        this.context = context;
    }

    @Override
    public List<ReportRow> groupTransactions(List<? extends Transaction> transactions) {
        Intrinsics.checkParameterIsNotNull(transactions, "transactions");

        ArrayList<ReportRow> list = new ArrayList<>();
        String groupName = context.getString(R.string.grouping_without_group);
        Intrinsics.checkExpressionValueIsNotNull(groupName, "context.getString(R.string.grouping_without_group)");
        ReportGroup group = new ReportGroup(-1, groupName);
        list.add(new ReportRow(viewTypes.getHeaderViewType(), group));
        for (Transaction transaction : transactions) {
            list.add(new ReportRow(viewTypes.getItemViewType(), transaction));

            // type 0 goes to the expense total, type 1 to the income total
            if (transaction.getType() == 0) {
                // Expenses are subtracted, giving a negative total: expenses of 10 and 5 make -15,
                // and income adds normally.
                double value = group.getExpenseTotal() - transaction.getAmountInMainCurrency();
                group.setExpenseTotal(value);
            } else if (transaction.getType() == 1) {
                double value = group.getIncomeTotal() + transaction.getAmountInMainCurrency();
                group.setIncomeTotal(value);
            }
        }

        return list;
    }
}
