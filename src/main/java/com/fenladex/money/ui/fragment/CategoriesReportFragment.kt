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
import com.fenladex.money.data.chart.CategoryPieChart
import com.fenladex.money.data.chart.CategorySlice
import com.fenladex.money.ui.ChartTheme
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.activity.CategoriesReportActivity
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.PercentFormatter

/**
 * Shares of the categories in the expense (type 0) or income (type 1) transactions of the host's
 * period and filter: a pie of the largest ones and a row per category. A row opens that category
 * in the host.
 */
abstract class CategoriesReportFragment(private val type: Int) : BaseFragment() {

    private lateinit var chart: PieChart
    private lateinit var chartContainer: View
    private lateinit var emptyView: View
    private lateinit var itemsContainer: LinearLayout
    private lateinit var currencyCode: String

    private val reportActivity: CategoriesReportActivity
        get() = activity as CategoriesReportActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_report_chart, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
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
        // The rows below name each slice with its colour.
        chart.legend.isEnabled = false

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
            addItemView(slice as CategorySlice, pieChart.total)
        }
        chart.centerText = Html.fromHtml("<strong>" + getString(R.string.total) + "</strong><br/>"
                + LabelFormatter.formatAmount(pieChart.total, currencyCode))
    }

    private fun setChartData(pieChart: CategoryPieChart) {
        val palette = ChartTheme.DEFAULT.sliceColors()
        val entries = ArrayList<PieEntry>()
        val colors = ArrayList<Int>()
        for (i in pieChart.topSlices.indices) {
            val slice = pieChart.topSlices[i] as CategorySlice
            val category = slice.category
            // The merged slice of the small categories has no category.
            val label = if (category != null) category.title else getString(R.string.chart_other)
            slice.colorIndex = if (category != null) palette[i % palette.size] else resources.getColor(R.color.chart_other)
            colors.add(slice.colorIndex!!)
            val entry = PieEntry(slice.amount.toFloat(), label)
            entry.data = slice
            entries.add(entry)
        }

        val set = PieDataSet(entries, getString(R.string.categories_title))
        set.sliceSpace = 3f
        set.colors = colors

        val data = PieData(set)
        data.setValueFormatter(PercentFormatter())
        data.setValueTextSize(11f)
        data.setValueTextColor(Color.BLACK)
        chart.data = data
    }

    private fun addItemView(slice: CategorySlice, total: Double) {
        val group = slice.category ?: return
        val itemView = View.inflate(activity, R.layout.fragment_report_item, null)
        (itemView.findViewById(R.id.name) as TextView).text = group.title
        (itemView.findViewById(R.id.amount) as TextView).text = LabelFormatter.formatAmount(slice.amount, currencyCode)
        (itemView.findViewById(R.id.percent) as TextView).text =
                if (total > 0) String.format("%.1f %%", slice.amount / total * 100) else ""

        // Slices outside the pie have no colour; their marker keeps its space.
        val marker = itemView.findViewById(R.id.type_marker) as ImageView
        val color = slice.colorIndex
        if (color == null) {
            marker.visibility = View.INVISIBLE
        } else {
            marker.visibility = View.VISIBLE
            marker.setImageDrawable(ColorDrawable(color))
        }

        itemView.findViewById<View>(R.id.list_item).setOnClickListener { reportActivity.openCategory(group, type) }
        itemsContainer.addView(itemView)
    }
}
