package com.fenladex.money.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.chart.CategoryPieChart
import com.fenladex.money.data.chart.CategorySlice
import com.fenladex.money.ui.ReportPie
import com.fenladex.money.ui.activity.CategoriesReportActivity

/**
 * Shares of the categories in the expense (type 0) or income (type 1) transactions of the host's
 * period and filter: a pie of the largest ones and a row per category. A row opens that category
 * in the host.
 */
abstract class CategoriesReportFragment(private val type: Int) : BaseFragment() {

    private lateinit var pie: ReportPie

    private val reportActivity: CategoriesReportActivity
        get() = activity as CategoriesReportActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_report_chart, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setViews(view.findViewById(R.id.progress_bar), view.findViewById(R.id.content))
        pie = ReportPie(view, MoneyApp.getInstance().appPreferences.mainCurrencyCode)

        load()
    }

    /**
     * Loads again with the host's current period and filter. Before the view exists there is
     * nothing to do: the view loads once it is created.
     */
    fun reload() {
        if (view != null) {
            load()
        }
    }

    private fun load() {
        showProgress()
        val subscription = dataManager.reportRepository
                .observePeriodSummary(reportActivity.fromDate, reportActivity.toDate, reportActivity.getFilter(), type)
                .subscribe({ pieChart ->
                    showContent()
                    showChart(pieChart)
                }, { throwable ->
                    showContent()
                    showMessage(throwable.message)
                })
        subscriptions.add(subscription)
    }

    private fun showChart(pieChart: CategoryPieChart) {
        pie.show(pieChart, getString(R.string.categories_title), { (it as CategorySlice).category }) { reportActivity.openCategory(it, type) }
    }
}
