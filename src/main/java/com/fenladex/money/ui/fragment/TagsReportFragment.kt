package com.fenladex.money.ui.fragment

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.chart.ItemPieChart
import com.fenladex.money.data.chart.ItemSlice
import com.fenladex.money.ui.ChartTheme
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.activity.TagsReportActivity
import com.fenladex.money.ui.grouping.GroupingBase
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.PercentFormatter

/**
 * Shares of the tags in the expense (type 0) or income (type 1) transactions of the host's period
 * and filter: a pie of the largest ones, a row per tag (untagged transactions under group id -1)
 * and a total row for all transactions of the type (group id -2). A row opens its transactions
 * through the host's applyGroupFilter.
 */
abstract class TagsReportFragment(private val type: Int) : BaseFragment() {

    private lateinit var chart: PieChart
    private lateinit var chartContainer: View
    private lateinit var emptyView: View
    private lateinit var itemsContainer: LinearLayout
    private lateinit var currencyCode: String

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
        currencyCode = MoneyApp.getInstance().appPreferences.mainCurrencyCode

        chartContainer = view.findViewById(R.id.chart_container)
        emptyView = view.findViewById(R.id.no_data)
        itemsContainer = view.findViewById(R.id.items_container) as LinearLayout
        chart = view.findViewById(R.id.chart) as PieChart
        chart.description = null
        chart.setUsePercentValues(true)
        chart.setEntryLabelColor(Color.BLACK)
        chart.setNoDataText(getString(R.string.no_data))
        chart.legend.isEnabled = false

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
        itemsContainer.removeAllViews()
        if (pieChart.slices.isEmpty()) {
            chartContainer.visibility = View.GONE
            emptyView.visibility = View.VISIBLE
            return
        }
        chartContainer.visibility = View.VISIBLE
        emptyView.visibility = View.GONE

        // Colours are assigned here, so the rows are added after the chart data.
        setChartData(pieChart)
        for (slice in pieChart.slices) {
            val itemSlice = slice as ItemSlice
            val group = itemSlice.category ?: continue
            addItemView(group, group.title, itemSlice.amount, pieChart.total, itemSlice.colorIndex)
        }
        val all = GroupingBase.ReportGroup(-2L, getString(R.string.total))
        addItemView(all, all.title, pieChart.total, pieChart.total, null)

        chart.centerText = Html.fromHtml("<strong>" + getString(R.string.total) + "</strong><br/>"
                + LabelFormatter.formatAmount(pieChart.total, currencyCode))
    }

    private fun setChartData(pieChart: ItemPieChart) {
        val palette = ChartTheme.DEFAULT.sliceColors()
        val entries = ArrayList<PieEntry>()
        val colors = ArrayList<Int>()
        for (i in pieChart.topSlices.indices) {
            val slice = pieChart.topSlices[i] as ItemSlice
            val group = slice.category
            // The merged slice of the small tags has no group.
            val label = if (group != null) group.title else getString(R.string.chart_other)
            slice.colorIndex = if (group != null) palette[i % palette.size] else resources.getColor(R.color.chart_other)
            colors.add(slice.colorIndex!!)
            val entry = PieEntry(slice.amount.toFloat(), label)
            entry.data = slice
            entries.add(entry)
        }

        val set = PieDataSet(entries, getString(R.string.tags))
        set.sliceSpace = 3f
        set.colors = colors

        val data = PieData(set)
        data.setValueFormatter(PercentFormatter())
        data.setValueTextSize(11f)
        data.setValueTextColor(Color.BLACK)
        chart.data = data
    }

    private fun addItemView(group: GroupingBase.ReportGroup, title: String, amount: Double, total: Double, color: Int?) {
        val itemView = View.inflate(activity, R.layout.fragment_report_item, null)
        (itemView.findViewById(R.id.name) as TextView).text = title
        (itemView.findViewById(R.id.amount) as TextView).text = LabelFormatter.formatAmount(amount, currencyCode)
        (itemView.findViewById(R.id.percent) as TextView).text =
                if (total > 0) String.format("%.1f %%", amount / total * 100) else ""

        // Rows without a pie slice have no colour; their marker keeps its space.
        val marker = itemView.findViewById(R.id.type_marker) as ImageView
        if (color == null) {
            marker.visibility = View.INVISIBLE
        } else {
            marker.visibility = View.VISIBLE
            marker.setImageDrawable(ColorDrawable(color))
        }

        itemView.findViewById<View>(R.id.list_item).setOnClickListener { reportActivity.applyGroupFilter(group, type) }
        itemsContainer.addView(itemView)
    }
}
