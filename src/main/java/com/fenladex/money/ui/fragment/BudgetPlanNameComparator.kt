package com.fenladex.money.ui.fragment

import com.fenladex.money.data.dao.BudgetPlan

internal object BudgetPlanNameComparator : Comparator<BudgetPlan> {
    /**
     * Compares names ignoring case, so "apple" sorts before "Zoo".
     */
    override fun compare(lhs: BudgetPlan, rhs: BudgetPlan): Int {
        return lhs.getName().compareTo(rhs.getName(), ignoreCase = true)
    }
}
