/*
 * Groups transactions into expense, income and transfer sections in that fixed order. Each section
 * that has transactions gets a header row, followed by its transactions in input order. Sections
 * are keyed by their localized labels. Expenses are subtracted into a negative expense total and
 * incomes are added; transfers change neither total.
 */
package com.fenladex.money.ui.grouping;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import com.fenladex.money.R;
import com.fenladex.money.data.dao.Transaction;

import java.util.ArrayList;
import java.util.List;

public final class TypeGrouping extends GroupingBase {

    /**
     * Kept for getString calls at grouping time, so labels follow the context's current resources.
     */
    private final Context context;


    public TypeGrouping(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        this.context = context;
    }


    @Override
    public List<ReportRow> groupTransactions(final List<? extends Transaction> txs) {
        Intrinsics.checkParameterIsNotNull(txs, "transactions");

        // The map only collects transactions by label. Its iteration order is never used, because
        // output order comes from the fixed label array below.
        android.support.v4.util.ArrayMap<String, List<Transaction>> grouped = new android.support.v4.util.ArrayMap<>();
        for (Transaction tx : txs) {
            String groupKey;
            // transaction type 0 is expense, 1 is income, anything else a transfer
            if (tx.getType() == 0) {
                groupKey = context.getString(R.string.expense_label);
            } else if (tx.getType() == 1) {
                groupKey = context.getString(R.string.income_label);
            } else {
                // Any type other than 0 or 1 is filed as a transfer.
                groupKey = context.getString(R.string.transfer_label);
            }
            List<Transaction> group = grouped.get(groupKey);
            if (group == null) {
                group = new ArrayList<>();
                grouped.put(groupKey, group);
            }
            group.add(tx);
        }

        List<ReportRow> rows = new ArrayList<>();
        // Labels are read again here and must match the keys used above. If two labels had
        // identical text, their transactions would share one list, and that section would be
        // emitted twice.
        for (String groupName : new String[]{context.getString(R.string.expense_label),
                context.getString(R.string.income_label),
                context.getString(R.string.transfer_label)}) {
            // Sections without transactions are skipped, so no empty header is produced.
            List<Transaction> group = grouped.get(groupName);
            if (group != null) {
                ReportGroup reportGroup = new ReportGroup(-1, groupName);
                rows.add(new ReportRow(viewTypes.getHeaderViewType(), reportGroup));
                for (Transaction tx : group) {
                    rows.add(new ReportRow(viewTypes.getItemViewType(), tx));
                    if (tx.getType() == 0) {
                        // For example, expenses of 5 and 15 leave the expense section's expense
                        // total at -20.
                        reportGroup.setExpenseTotal(reportGroup.getExpenseTotal() -
                                tx.getAmountInMainCurrency());
                    } else if (tx.getType() == 1) {
                        reportGroup.setIncomeTotal(reportGroup.getIncomeTotal() +
                                tx.getAmountInMainCurrency());
                    }
                }
            }
        }

        return rows;
    }
}
