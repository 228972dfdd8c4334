package com.fenladex.money.ui.fragment

import com.fenladex.money.data.dao.BudgetPlan

internal object BudgetPlanNameComparator : Comparator<BudgetPlan> {
    /**
     * String.compareTo is case-sensitive and not locale-aware, so "Zoo" sorts before "apple".
     */
    override fun compare(lhs: BudgetPlan, rhs: BudgetPlan): Int {
        return lhs.getName().compareTo(rhs.getName())
    }
}
