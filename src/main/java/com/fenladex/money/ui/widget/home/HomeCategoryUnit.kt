package com.fenladex.money.ui.widget.home

import com.fenladex.money.R
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.fragment.HomeFragment

/**
 * Home unit with the pie of the current period's expense by category.
 */
class HomeCategoryUnit(homeFragment: HomeFragment) : CategoriesChartWidget(homeFragment, 0) {

    override val key: String
        get() = RequestCodes.categoriesUnitKey()

    override val layoutResId: Int
        get() = R.layout.fragment_home_categories_chart_unit
}
