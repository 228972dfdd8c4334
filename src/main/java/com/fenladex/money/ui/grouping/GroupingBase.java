/*
 * Base for turning transactions into a flat list of rows for a sectioned report. Subclasses
 * implement groupTransactions. Each ReportRow carries a view type from ViewTypes and a payload.
 * The subclasses here use a ReportGroup payload for header rows and a Transaction payload for item
 * rows. ReportGroup holds a group's id, title, mutable subgroup and item lists, expanded flag,
 * optional subtitle, and separate expense and income totals that callers accumulate through the
 * setters.
 */
package com.fenladex.money.ui.grouping;

import kotlin.jvm.internal.Intrinsics;

import com.fenladex.money.data.dao.Transaction;

import java.util.List;

public abstract class GroupingBase {

    /**
     * Header rows use type 0 and item rows use type 1. Both values are reached only through the
     * shared viewTypes instance.
     */
    private static final int headerViewType = 0;
    /**
     * Not final, and the static initializer assigns it again with the same value 1.
     */
    private static int itemViewType = 1;

    public static final class ViewTypes {
        public final int getHeaderViewType() {
            return GroupingBase.headerViewType;
        }

        public final int getItemViewType() {
            return GroupingBase.itemViewType;
        }

    }

    /**
     * Created once in the static initializer. Subclasses read it unqualified when building rows.
     */
    public static final ViewTypes viewTypes;

    public abstract List<ReportRow> groupTransactions(List<? extends Transaction> transactions);

    /**
     * An immutable pair of a view type and a payload. The payload must be non-null, and its kind
     * depends on the view type.
     */
    public static final class ReportRow {

        private final int viewType;
        private final Object payload;

        public ReportRow(int viewType,
                         Object obj) {
            // Throws if the payload is null, so every row carries a header group or a transaction.
            Intrinsics.checkParameterIsNotNull(obj, "obj");
            this.viewType = viewType;
            this.payload = obj;
        }

        /**
         * @see GroupingBase.ViewTypes
         */
        public final int getViewType() {
            return viewType;
        }

        public final Object getPayload() {
            return payload;
        }

    }

    /**
     * Mutable per-group state that the grouping code fills in. Nothing in this class computes a
     * total; setters overwrite, and callers read, add and write back.
     */
    public static final class ReportGroup {

        private final long id;
        private final String title;
        private final List<ReportGroup> subgroups;
        /**
         * Stays null until setSubtitle is called. The constructor leaves it unset.
         */
        private String subtitle;
        private final List<ReportRow> items;
        private boolean expanded;
        /**
         * Both totals start at 0.0. Their sign follows the caller: TagGrouping and TypeGrouping
         * subtract expenses, giving a negative expense total, while TagTypeGrouping adds them.
         */
        private double expenseTotal;
        private double incomeTotal;

        public ReportGroup(long id, String title) {
            Intrinsics.checkParameterIsNotNull(title, "title");
            this.id = id;
            this.title = title;
            // Both lists start empty and mutable. The getters return these live lists, so callers
            // add subgroups and items to them directly.
            this.subgroups = kotlin.collections.CollectionsKt.mutableListOf(new ReportGroup[0]);
            this.items = kotlin.collections.CollectionsKt.mutableListOf(new ReportRow[0]);
        }

        public final long getId() {
            return id;
        }

        public final String getTitle() {
            return title;
        }

        public final List<ReportGroup> getSubgroups() {
            return subgroups;
        }

        public final String getSubtitle() {
            return subtitle;
        }

        public final void setSubtitle(String s) {
            subtitle = s;
        }

        public final List<ReportRow> getItems() {
            return items;
        }

        public final boolean isExpanded() {
            return expanded;
        }

        public final void setExpanded(boolean b) {
            expanded = b;
        }

        /**
         * Type 0 gives the expense total, any other type the income total.
         */
        public final double getTotal(int type) {
            // For example, getTotal(0) returns expenseTotal, and both getTotal(1) and getTotal(2)
            // return incomeTotal.
            return type == 0 ? expenseTotal : incomeTotal;
        }

        public final double getExpenseTotal() {
            return expenseTotal;
        }

        public final void setExpenseTotal(double d) {
            expenseTotal = d;
        }

        public final double getIncomeTotal() {
            return incomeTotal;
        }

        public final void setIncomeTotal(double d) {
            incomeTotal = d;
        }

    }

    static {
        viewTypes = new ViewTypes();
        // Reassigns the value itemViewType already had.
        itemViewType = 1;
    }
}
