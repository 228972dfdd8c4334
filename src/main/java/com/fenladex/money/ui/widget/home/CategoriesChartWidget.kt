/*
 * Base class for home-screen pie charts that break the current period's totals down by category;
 * reportType picks which summary is loaded and is passed on to the report activity. bindViews
 * builds the colour palette and binds the views, so it must run before refresh. refresh calls
 * loadData, which subscribes to the period summary for the preference's current range and hands
 * each result to showChart. showChart first calls setChartData, which writes a colour into each
 * top slice, and then calls addItemView for every slice, so the list rows can reuse the pie
 * colours. An empty summary shows the empty view instead.
 */
package com.fenladex.money.ui.widget.home

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.chart.CategoryPieChart
import com.fenladex.money.data.chart.CategorySlice
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.activity.CategoriesReportActivity
import com.fenladex.money.ui.fragment.HomeFragment
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.PercentFormatter
import rx.functions.Action1

abstract class CategoriesChartWidget(homeFragment: HomeFragment, private val reportType: Int) : HomeUnit(homeFragment) {

    private lateinit var chart: PieChart
    private lateinit var containerView: View
    private lateinit var emptyView: View
    private lateinit var progressView: View
    private lateinit var itemsContainer: LinearLayout
    /**
     * The palette resolved from resource ids; setChartData indexes into it.
     */
    private lateinit var colors: ArrayList<Int>

    /**
     * initColors is called first so the palette exists before any data arrives.
     */
    override fun bindViews() {
        initColors()
        view!!.findViewById<View>(R.id.title).setOnClickListener { _ -> openReport() }
        progressView = view!!.findViewById(R.id.chart_progress)
        containerView = view!!.findViewById(R.id.chart_container)
        emptyView = view!!.findViewById(R.id.no_data)
        chart = view!!.findViewById<View>(R.id.chart) as PieChart
        chart.description = null
        // Percent values make the pie labels show each slice's share of the total, formatted by
        // the PercentFormatter in setChartData.
        chart.setUsePercentValues(true)
        chart.setEntryLabelColor(Color.BLACK)
        itemsContainer = view!!.findViewById<View>(R.id.items_container) as LinearLayout
    }

    override fun refresh() {
        loadData()
    }

    /**
     * The bold "total" heading and the amount, formatted with mainCurrencyCode, are joined with an
     * HTML line break and parsed with Html.fromHtml.
     */
    private fun showCenterTotal(total: Double) {
        val centerTotalText = LabelFormatter.formatAmount(total, mainCurrencyCode)

        chart.centerText = Html.fromHtml("<strong>" + homeFragment.getString(R.string.total) + "</strong><br/>" + centerTotalText)
    }

    private fun showChart(categoryChart: CategoryPieChart) {
        // No slices means the chart container is hidden and only the empty view is shown.
        if (categoryChart.slices.isEmpty()) {
            containerView.visibility = View.GONE
            emptyView.visibility = View.VISIBLE
        } else {
            containerView.visibility = View.VISIBLE
            emptyView.visibility = View.GONE
            // This must come before the rows are added, because it is what assigns slice.color for
            // the top slices.
            setChartData(categoryChart)
            // Clears the rows from the previous load so a refresh does not append duplicates.
            itemsContainer.removeAllViews()
            for (item in categoryChart.slices) {
                addItemView(item)
            }
            showCenterTotal(categoryChart.total)
            containerView.visibility = View.VISIBLE
        }
    }

    private fun addItemView(slice: CategorySlice) {
        val itemView = View.inflate(homeFragment.activity, R.layout.fragment_home_categories_chart_unit_item, null)
        val categoryNameView = itemView.findViewById<View>(R.id.name) as TextView
        // Each slice in slices is expected to have a category; a null one throws here.
        categoryNameView.text = slice.category!!.title

        val amountLabel = LabelFormatter.formatAmount(slice.amount, mainCurrencyCode)
        val amountView = itemView.findViewById<View>(R.id.amount) as TextView
        amountView.text = amountLabel

        val typeMarkerView = itemView.findViewById<View>(R.id.type_marker) as ImageView
        val color = slice.color
        // A slice that setChartData did not colour keeps a null colour, and its marker is hidden
        // but still takes up its space.
        if (color == null) {
            typeMarkerView.visibility = View.INVISIBLE
        } else {
            typeMarkerView.visibility = View.VISIBLE
            typeMarkerView.setImageDrawable(ColorDrawable(color))
        }
        itemsContainer.addView(itemView)
    }

    private fun setChartData(categoryChart: CategoryPieChart) {
        val entries = ArrayList<PieEntry>()
        val chartColors = ArrayList<Int>()
        for (i in categoryChart.topSlices.indices) {
            val slice = categoryChart.topSlices[i]
            val category = slice.category
            val label: String
            if (category != null) {
                label = category.title
                // The palette index is the number of colours already assigned, including "other"
                // slices. For top slices [A, other, B], A gets colors[0], other gets chart_other
                // and B gets colors[2].
                slice.color = colors[chartColors.size]
            } else {
                label = homeFragment.getString(R.string.chart_other)
                slice.color = homeFragment.resources.getColor(R.color.chart_other)
            }
            // chartColors grows in step with entries, so the dataset's colour list matches entry
            // order one to one.
            chartColors.add(slice.color!!)
            val pieEntry = PieEntry(slice.amount.toFloat(), label)
            // The slice is attached to its entry as data.
            pieEntry.data = slice
            entries.add(pieEntry)
        }

        val set = PieDataSet(entries, homeFragment.getString(R.string.categories_title))
        set.sliceSpace = 3f
        set.selectionShift = 5f

        // add a lot of colors
        set.colors = chartColors

        val data = PieData(set)
        data.setValueFormatter(PercentFormatter())
        data.setValueTextSize(11f)
        data.setValueTextColor(Color.BLACK)

        chart.data = data

        chart.legend.isEnabled = false
    }

    private fun initColors() {
        colors = ArrayList()
        // Colour resource ids are resolved to colour ints once, when the views are bound.
        for (color in RequestCodes.chartColors()) {
            colors.add(homeFragment.resources.getColor(color))
        }
        // For report type 1 the palette is used in reverse order.
        if (reportType == 1) {
            colors.reverse()
        }
    }

    private fun openReport() {
        // Opens the report for the same current range that loadData queries, passing this widget's
        // reportType.
        val currentPeriod = MoneyApp.getInstance().appPreferences.periodSpec.currentRange()
        CategoriesReportActivity.start(homeFragment, RequestCodes.categoriesReportRequestCode(), currentPeriod.first, currentPeriod.second, reportType)
    }

    private fun loadData() {
        // Both content views are hidden while loading, so only the progress view is visible.
        containerView.visibility = View.GONE
        emptyView.visibility = View.GONE
        progressView.visibility = View.VISIBLE
        // The first and second values of currentRange are passed as the range start and end.
        val currentPeriod = MoneyApp.getInstance().appPreferences.periodSpec.currentRange()
        val subscription = homeFragment.dataManager.reportRepository
                .observePeriodSummary(currentPeriod.first, currentPeriod.second, null, reportType).subscribe(Action1 {
            progressView.visibility = View.GONE
            showChart(it)
        }, Action1 {
            progressView.visibility = View.GONE
            homeFragment.showMessage(it.message)
        })
        homeFragment.subscriptions.add(subscription)
    }

}
