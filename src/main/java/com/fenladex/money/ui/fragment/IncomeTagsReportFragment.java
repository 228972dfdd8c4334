/*
 * Passes type 1 to TagsReportFragment, which the grouping code here treats as income.
 */
package com.fenladex.money.ui.fragment;

public final class IncomeTagsReportFragment extends TagsReportFragment {
    public IncomeTagsReportFragment() {
        super(1);
    }
}
