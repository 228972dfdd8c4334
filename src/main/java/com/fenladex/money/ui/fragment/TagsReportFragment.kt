package com.fenladex.money.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.chart.ItemPieChart
import com.fenladex.money.data.chart.ItemSlice
import com.fenladex.money.ui.ReportPie
import com.fenladex.money.ui.activity.TagsReportActivity
import com.fenladex.money.ui.grouping.GroupingBase

/**
 * Shares of the tags in the expense (type 0) or income (type 1) transactions of the host's period
 * and filter: a pie of the largest ones, a row per tag (untagged transactions under group id -1)
 * and a total row for all transactions of the type (group id -2). A row opens its transactions
 * through the host's applyGroupFilter.
 */
abstract class TagsReportFragment(private val type: Int) : BaseFragment() {

    private lateinit var pie: ReportPie

    /** Set once the view is destroyed: the host then drops its reference. */
    private var disposed = false

    private val reportActivity: TagsReportActivity
        get() = activity as TagsReportActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_report_chart, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        disposed = false
        setViews(view.findViewById(R.id.progress_bar), view.findViewById(R.id.content))
        pie = ReportPie(view, MoneyApp.getInstance().appPreferences.mainCurrencyCode)

        load()
    }

    override fun onDestroyView() {
        disposed = true
        super.onDestroyView()
    }

    fun isDisposed(): Boolean {
        return disposed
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
                .observePeriodTotals(reportActivity.fromDate, reportActivity.toDate, reportActivity.getFilter(), type)
                .subscribe({ pieChart ->
                    showContent()
                    showChart(pieChart)
                }, { throwable ->
                    showContent()
                    showMessage(throwable.message)
                })
        subscriptions.add(subscription)
    }

    private fun showChart(pieChart: ItemPieChart) {
        if (pie.show(pieChart, getString(R.string.tags), { (it as ItemSlice).group }) { reportActivity.applyGroupFilter(it, type) }) {
            val all = GroupingBase.ReportGroup(-2L, getString(R.string.total))
            pie.addRow(all, pieChart.total, pieChart.total, null) { reportActivity.applyGroupFilter(it, type) }
        }
    }
}
