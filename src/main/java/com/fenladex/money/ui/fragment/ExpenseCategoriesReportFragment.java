/*
 * Passes type 0 to CategoriesReportFragment, which the grouping code here treats as expense.
 */
package com.fenladex.money.ui.fragment;

public final class ExpenseCategoriesReportFragment extends CategoriesReportFragment {
    public ExpenseCategoriesReportFragment() {
        super(0);
    }
}
