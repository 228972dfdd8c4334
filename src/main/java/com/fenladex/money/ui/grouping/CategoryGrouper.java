/*
 * Builds category summaries for a single transaction type. Transactions of other types are
 * dropped. The rest are grouped by category name, and each category gets its totals plus subgroups
 * built from transaction subcategories. Categories and each category's subgroups are sorted by the
 * same comparator, largest total first. Unlike the row-based groupers, the result is a flat list
 * of groups with no header or item rows.
 */
package com.fenladex.money.ui.grouping;

import kotlin.jvm.internal.Intrinsics;

import com.fenladex.money.data.dao.Category;
import com.fenladex.money.data.dao.Subcategory;
import com.fenladex.money.data.dao.Transaction;
import com.fenladex.money.ui.grouping.GroupingBase.ReportGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class CategoryGrouper {

    private int transactionType;
    /**
     * Passes rhs first, so the order is descending: totals 30 and 50 sort as 50, then 30.
     */
    private final java.util.Comparator<ReportGroup> comparator = new java.util.Comparator<ReportGroup>() {
        @Override
        public int compare(ReportGroup lhs, ReportGroup rhs) {
            // type 0 sorts by the expense total, any other type by the income total
            if (transactionType == 0) {
                return Double.compare(rhs.getExpenseTotal(), lhs.getExpenseTotal());
            } else {
                return Double.compare(rhs.getIncomeTotal(), lhs.getIncomeTotal());
            }
        }
    };

    public CategoryGrouper(int transactionType) {
        this.transactionType = transactionType;
    }

    public List<ReportGroup> group(List<? extends Transaction> transactions) {
        Intrinsics.checkParameterIsNotNull(transactions, "transactions");

        TreeMap<String, List<Transaction>> grouping = new TreeMap<>();

        android.support.v4.util.ArrayMap<String, Category> categoriesByName = new android.support.v4.util.ArrayMap<>();
        for (Transaction transaction : transactions) {
            // Only transactions matching `transactionType` count; with a type no transaction has,
            // the result is empty.
            if (transaction.getType() != transactionType) {
                continue;
            }

            Category category = transaction.getCategory();
            String categoryName = category.getName();

            List<Transaction> group = grouping.get(categoryName);
            if (group == null) {
                group = new ArrayList<>();
                grouping.put(categoryName, group);
                categoriesByName.put(categoryName, category);
            }
            group.add(transaction);
        }

        // One map is reused for every category and cleared each round; sortSubcategories copies
        // its values into the group before the next clear.
        android.support.v4.util.ArrayMap<String, ReportGroup> subcategories = new android.support.v4.util.ArrayMap<>();
        ArrayList<ReportGroup> categories = new ArrayList<>();
        for (String groupName : grouping.keySet()) {
            Category category = categoriesByName.get(groupName);
            ReportGroup group;
            // Falls back to id -1 with no subtitle when no category was recorded for the name;
            // otherwise the category's icon becomes the subtitle.
            if (category == null) {
                group = new ReportGroup(-1L, groupName);
            } else {
                group = new ReportGroup(category.getId(), groupName);
                group.setSubtitle(category.getIcon());
            }

            categories.add(group);

            subcategories.clear();
            List<Transaction> transactionsInGroup = grouping.get(groupName);
            assert transactionsInGroup != null;
            for (Transaction transaction : transactionsInGroup) {
                // Amounts are added as positives here, so expenses of 10 and 5 give 15. After the
                // filter, every transaction here shares `transactionType`, so only the matching
                // total changes.
                if (transaction.getType() == 0) {
                    double value = group.getExpenseTotal() + transaction.getAmountInMainCurrency();
                    group.setExpenseTotal(value);
                } else if (transaction.getType() == 1) {
                    double value = group.getIncomeTotal() + transaction.getAmountInMainCurrency();
                    group.setIncomeTotal(value);
                }
                addToSubcategory(subcategories, transaction);
            }
            sortSubcategories(subcategories, group);
        }

        Collections.sort(categories, comparator);

        return categories;
    }

    /**
     * A transaction without a subcategory counts toward its category only; subgroups are keyed and
     * merged by subcategory name.
     */
    private void addToSubcategory(Map<String, ReportGroup> subcategories, Transaction transaction) {
        Subcategory subcategory = transaction.getSubcategory();
        if (subcategory != null) {
            ReportGroup subgroup = subcategories.get(subcategory.getName());
            if (subgroup == null) {
                subgroup = new ReportGroup(subcategory.getId(), subcategory.getName());
                subcategories.put(subcategory.getName(), subgroup);
            }
            if (transaction.getType() == 0) {
                double value = subgroup.getExpenseTotal() + transaction.getAmountInMainCurrency();
                subgroup.setExpenseTotal(value);
            } else if (transaction.getType() == 1) {
                double value = subgroup.getIncomeTotal() + transaction.getAmountInMainCurrency();
                subgroup.setIncomeTotal(value);
            }
        }
    }

    private void sortSubcategories(Map<String, ReportGroup> subcategoriesMap, ReportGroup mainGroup) {
        // With no subcategories, the group's existing subgroup list is left as it is.
        if (!subcategoriesMap.isEmpty()) {
            mainGroup.getSubgroups().clear();
            mainGroup.getSubgroups().addAll(subcategoriesMap.values());
            kotlin.collections.CollectionsKt.sortWith(mainGroup.getSubgroups(), comparator);
        }
    }
}
