/*
 * Passes type 1 to CategoriesReportFragment, which the grouping code here treats as income.
 */
package com.fenladex.money.ui.fragment;

public final class IncomeCategoriesReportFragment extends CategoriesReportFragment {
    public IncomeCategoriesReportFragment() {
        super(1);
    }
}
