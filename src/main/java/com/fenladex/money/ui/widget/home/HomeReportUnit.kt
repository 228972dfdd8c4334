package com.fenladex.money.ui.widget.home

import android.view.ViewGroup
import android.widget.TextView
import com.fenladex.money.R
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.fragment.HomeFragment

/**
 * Home unit with the pie of the current period's income by category.
 */
class HomeReportUnit(homeFragment: HomeFragment) : CategoriesChartWidget(homeFragment, 1) {

    override val key: String
        get() = RequestCodes.reportsUnitKey()

    override val layoutResId: Int
        get() = R.layout.fragment_home_categories_chart_unit

    override fun bindViews() {
        super.bindViews()
        // The shared layout's heading reads "Categories"; this unit shows income.
        val heading = view!!.findViewById<ViewGroup>(R.id.title).getChildAt(0) as TextView
        heading.setText(R.string.income_categories)
    }
}
