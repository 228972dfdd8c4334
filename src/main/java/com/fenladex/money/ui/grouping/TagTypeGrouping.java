/*
 * Builds per-tag summary groups for one transaction type fixed at construction. Unlike the
 * GroupingBase subclasses, it returns ReportGroup objects rather than rows. groupTagsOfType keeps
 * only transactions of that type and buckets them by tag name, with untagged ones under the
 * localized without-tags label. It then makes one group per name, holding the tag's id or -1, adds
 * the amounts up as positive sums and sorts the groups by that type's total, largest first.
 * totalAmount sums every transaction of the same type once.
 */
package com.fenladex.money.ui.grouping;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import com.fenladex.money.R;
import com.fenladex.money.data.dao.Tag;
import com.fenladex.money.data.dao.Transaction;
import com.fenladex.money.data.dao.TransactionTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class TagTypeGrouping {

    private final int transactionType;
    /**
     * For type 0 it compares expense totals. For any other type it compares income totals. With a
     * type such as 2, neither total is ever updated, so every group compares equal.
     */
    private final Comparator<GroupingBase.ReportGroup> comparator;
    private final String withoutTagsLabel;


    public TagTypeGrouping(final Context context,
                           final int transactionType) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        this.transactionType = transactionType;
        // largest totals first
        this.comparator = new Comparator<GroupingBase.ReportGroup>() {
            @Override
            public final int compare(GroupingBase.ReportGroup c1, GroupingBase.ReportGroup c2) {
                if (transactionType == 0) {
                    return Double.compare(c2.getExpenseTotal(), c1.getExpenseTotal());
                } else {
                    return Double.compare(c2.getIncomeTotal(), c1.getIncomeTotal());
                }
            }
        };
        String s = context.getString(R.string.without_tags);
        Intrinsics.checkExpressionValueIsNotNull(s, "context.getString(R.string.without_tags)");
        withoutTagsLabel = s;
    }

    /**
     * Creates the key's list on first use, then appends the transaction, keeping input order
     * inside each key.
     */
    private final void addToGroup(final Transaction tx,
                            final String key,
                            final Map<String, List<Transaction>> group) {
        List<Transaction> list = group.get(key);
        if (list == null) {
            list = new ArrayList<>();
            group.put(key, list);
        }
        list.add(tx);
    }


    /**
     * Group transactions by tags for given transaction type
     */
    public final List<GroupingBase.ReportGroup> groupTagsOfType(final List<? extends Transaction> txs) {
        Intrinsics.checkParameterIsNotNull(txs, "transactions");

        TreeMap<String, List<Transaction>> grouped = new TreeMap<>();
        android.support.v4.util.ArrayMap<String, Long> tagIds = new android.support.v4.util.ArrayMap<>();
        for (Transaction tx : txs) {
            // Transactions of any other type are skipped entirely and appear in no group.
            if (tx.getType() == transactionType) {
                List<TransactionTag> tags = tx.getTags();
                for (TransactionTag t : tags) {
                    Tag tag = t.getTag();
                    addToGroup(tx, tag.getName(), grouped);
                    // Ids are stored by name. If two tags share a name, their transactions merge
                    // and the id seen last wins.
                    tagIds.put(tag.getName(), tag.getId());
                }
                // Only untagged transactions of the chosen type reach the without-tags group.
                if (tags.isEmpty()) {
                    addToGroup(tx, withoutTagsLabel, grouped);
                }
            }
        }

        List<GroupingBase.ReportGroup> rows = new ArrayList<>();
        for (String groupName : grouped.keySet()) {
            // The without-tags key has no id entry, so its group gets -1 unless a real tag has the
            // same name.
            Long tagId = tagIds.get(groupName);
            GroupingBase.ReportGroup group = new GroupingBase.ReportGroup(tagId != null ? tagId : -1, groupName);
            rows.add(group);

            for (Transaction tx : grouped.get(groupName)) {
                // transaction type 0 is expense, 1 is income
                if (tx.getType() == 0) {
                    // All transactions here share transactionType, so only one of the two totals
                    // grows. For example, income amounts of 30 and 20 under one tag give an income
                    // total of 50.
                    group.setExpenseTotal(group.getExpenseTotal() + tx.getAmountInMainCurrency());
                } else if (tx.getType() == 1) {
                    group.setIncomeTotal(group.getIncomeTotal() + tx.getAmountInMainCurrency());
                }
            }
        }
        // Collections.sort is stable, so groups with equal totals keep the alphabetical order
        // built by the TreeMap.
        Collections.sort(rows, comparator);
        return rows;
    }

    /**
     * Counts each transaction once. A transaction of 10 tagged "a" and "b" adds 10 to each group
     * but only 10 here, so group totals can add up to more than this value.
     */
    public final double totalAmount(final List<? extends Transaction> transactions) {
        Intrinsics.checkParameterIsNotNull(transactions, "transactions");
        List<Transaction> ofType = new ArrayList<>();
        for (Transaction tx : transactions) {
            if (tx.getType() == transactionType) {
                ofType.add(tx);
            }
        }
        // An empty list, or one with no transactions of the type, returns 0.0.
        double total = 0.0;
        for (Transaction tx : ofType) {
            total = tx.getAmountInMainCurrency() + total;
        }
        return total;
    }

}
