/*
 * Groups transactions by tag name into header and item rows, with untagged transactions last. A
 * transaction with several tags is listed, and added to the totals, once under each tag. Tag names
 * come out in TreeMap natural String order. Untagged transactions are stored under the localized
 * without-tags label, taken out before the sorted pass and then appended. In each group, expenses
 * are subtracted into a negative expense total and incomes are added. Any other type only adds an
 * item row.
 */
package com.fenladex.money.ui.grouping;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import com.fenladex.money.R;
import com.fenladex.money.data.dao.Transaction;
import com.fenladex.money.data.dao.TransactionTag;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public final class TagGrouping extends GroupingBase {

    /**
     * Read once in the constructor. Serves both as the key for untagged transactions and as the
     * title of their group.
     */
    private final String withoutTagsLabel;

    public TagGrouping(final Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        String s = context.getString(R.string.without_tags);
        Intrinsics.checkExpressionValueIsNotNull(s, "context.getString(R.string.without_tags)");
        withoutTagsLabel = s;
    }


    @Override
    public List<ReportRow> groupTransactions(final List<? extends Transaction> txs) {
        Intrinsics.checkParameterIsNotNull(txs, "transactions");

        // Keys are sorted by String.compareTo, which is case-sensitive, so "Zoo" sorts before
        // "apple".
        TreeMap<String, List<Transaction>> grouped = new TreeMap<>();
        for (Transaction tx : txs) {
            // getTags() must not return null here, or isEmpty throws.
            if (tx.getTags().isEmpty()) {
                List<Transaction> group = grouped.get(withoutTagsLabel);
                if (group == null) {
                    group = new ArrayList<>();
                    grouped.put(withoutTagsLabel, group);
                }
                group.add(tx);
            } else {
                // Adds the transaction once per tag entry. Two entries with the same name add it
                // twice to one group.
                for (TransactionTag tag : tx.getTags()) {
                    // A real tag whose name equals the without-tags label shares that key, so its
                    // transactions move into the untagged group placed last.
                    String groupKey = tag.getTag().getName();
                    List<Transaction> group = grouped.get(groupKey);
                    if (group == null) {
                        group = new ArrayList<>();
                        grouped.put(groupKey, group);
                    }
                    group.add(tx);
                }
            }
        }

        // untagged transactions are listed after all tag groups
        List<Transaction> withoutTags = grouped.remove(withoutTagsLabel);

        // remove above returns null when no transaction was untagged, which the check after this
        // loop relies on.
        List<ReportRow> rows = new ArrayList<>();
        for (String groupName : grouped.keySet()) {
            // Headers carry id -1 because no tag id is tracked in this grouping.
            ReportGroup group = new ReportGroup(-1, groupName);
            rows.add(new ReportRow(viewTypes.getHeaderViewType(), group));
            for (Transaction tx : grouped.get(groupName)) {
                rows.add(new ReportRow(viewTypes.getItemViewType(), tx));

                // transaction type 0 is expense, 1 is income
                if (tx.getType() == 0) {
                    // For example, expenses of 12.5 and 7.5 take the expense total from 0.0 to
                    // -20.0.
                    group.setExpenseTotal(group.getExpenseTotal() - tx.getAmountInMainCurrency());
                } else if (tx.getType() == 1) {
                    group.setIncomeTotal(group.getIncomeTotal() + tx.getAmountInMainCurrency());
                }
            }
        }

        // The untagged group is added after all named tags, and only if it had at least one
        // transaction.
        if (withoutTags != null) {
            ReportGroup group = new ReportGroup(-1, withoutTagsLabel);
            rows.add(new ReportRow(viewTypes.getHeaderViewType(), group));
            for (Transaction tx : withoutTags) {
                rows.add(new ReportRow(viewTypes.getItemViewType(), tx));

                if (tx.getType() == 0) {
                    group.setExpenseTotal(group.getExpenseTotal() - tx.getAmountInMainCurrency());
                } else if (tx.getType() == 1) {
                    group.setIncomeTotal(group.getIncomeTotal() + tx.getAmountInMainCurrency());
                }
            }
        }

        return rows;
    }

}
