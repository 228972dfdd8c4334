/*
 * Passes type 0 to TagsReportFragment, which the grouping code here treats as expense.
 */
package com.fenladex.money.ui.fragment;

public final class ExpenseTagsReportFragment extends TagsReportFragment {
    public ExpenseTagsReportFragment() {
        super(0);
    }
}
