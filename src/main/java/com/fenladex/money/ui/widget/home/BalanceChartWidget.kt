/*
 * Shows a line chart of income, expense and profit per period on the home screen, and opens the
 * balance report when its title is tapped. bindViews must run before refresh, because it assigns
 * the lateinit chart and progressView that loadData and showChart use. refresh calls loadData,
 * which hides the chart behind the progress view and subscribes to the report repository with an
 * allow-all filter. Each emitted list rebuilds all three lines through createLineData. The chart
 * is shown again only when the stream completes or fails. The subscription is added to the
 * fragment's subscriptions.
 */
package com.fenladex.money.ui.widget.home

import android.text.format.DateUtils
import android.view.View
import com.fenladex.money.R
import com.fenladex.money.data.filter.AllowAllFilter
import com.fenladex.money.data.model.PeriodTotals
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.activity.BalanceReportActivity
import com.fenladex.money.ui.fragment.HomeFragment
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import rx.functions.Action0
import rx.functions.Action1

class BalanceChartWidget(homeFragment: HomeFragment) : HomeUnit(homeFragment) {

    private lateinit var chart: LineChart
    private lateinit var progressView: View

    override val layoutResId: Int
        get() = R.layout.fragment_home_balance_chart_unit

    override val key: String
        get() = RequestCodes.chartUnitKey()

    /**
     * Runs for each emission, so a new list replaces the whole chart data and replays the 2500 ms
     * left-to-right animation.
     */
    private fun showChart(chartPeriodData: List<PeriodTotals>) {
        chart.data = createLineData(chartPeriodData)
        chart.legend.setTextSize(16f)
        chart.animateX(2500, Easing.EasingOption.EaseInOutQuart)

        //show legend
        val l = chart.legend
        l.setForm(Legend.LegendForm.LINE)
    }

    /**
     * Builds one entry per period in each of three parallel lists, and rebuilds the x axis labels
     * as a side effect.
     */
    private fun createLineData(chartPeriodData: List<PeriodTotals>): LineData {
        val labels = mutableMapOf<Float, String>()
        val profitValues = ArrayList<Entry>()
        val expenseValues = ArrayList<Entry>()
        val incomeValues = ArrayList<Entry>()
        for (i in chartPeriodData.indices) {
            val period = chartPeriodData[i]
            // The x value is the list index, so the three lines share x positions, and each Entry
            // carries its PeriodTotals as data; with 7 periods, x runs 0 to 6 and labels land on
            // 0, 3 and 6.
            profitValues.add(Entry(i.toFloat(), period.profit.toFloat(), period))
            expenseValues.add(Entry(i.toFloat(), period.expense.toFloat(), period))
            incomeValues.add(Entry(i.toFloat(), period.income.toFloat(), period))
            // only every third period gets an x axis label
            if (i % 3 == 0) {
                // The label is the period's from–to date range, formatted with the fragment's
                // activity as context.
                labels[i.toFloat()] = DateUtils.formatDateRange(homeFragment.activity, period.from.time, period.to.time, DateUtils.FORMAT_SHOW_DATE)
            }
        }
        // A new formatter replaces the previous label map on every rebuild, so labels always match
        // the current data.
        chart.xAxis.valueFormatter = DateLabelFormatter(labels)

        // create a dataset and give it a type
        val profitLine = LineDataSet(profitValues, homeFragment.getString(R.string.profit))
        profitLine.color = homeFragment.resources.getColor(R.color.profit_chart_line)
        profitLine.setCircleColor(homeFragment.resources.getColor(R.color.profit_chart_line))
        profitLine.setCircleColorHole(homeFragment.resources.getColor(R.color.profit_chart_line))
        profitLine.circleRadius = 3f
        profitLine.setDrawValues(false)
        profitLine.mode = LineDataSet.Mode.CUBIC_BEZIER

        val expenseLine = LineDataSet(expenseValues, homeFragment.getString(R.string.expense_label))
        expenseLine.color = homeFragment.resources.getColor(R.color.expense_chart_line)
        expenseLine.setCircleColor(homeFragment.resources.getColor(R.color.expense_chart_line))
        expenseLine.setCircleColorHole(homeFragment.resources.getColor(R.color.expense_chart_line))
        expenseLine.circleRadius = 3f
        expenseLine.setDrawValues(false)
        expenseLine.mode = LineDataSet.Mode.CUBIC_BEZIER

        val incomeLine = LineDataSet(incomeValues, homeFragment.getString(R.string.income_label))
        incomeLine.color = homeFragment.resources.getColor(R.color.income_chart_line)
        incomeLine.setCircleColor(homeFragment.resources.getColor(R.color.income_chart_line))
        incomeLine.setCircleColorHole(homeFragment.resources.getColor(R.color.income_chart_line))
        incomeLine.circleRadius = 3f
        incomeLine.setDrawValues(false)
        incomeLine.mode = LineDataSet.Mode.CUBIC_BEZIER
        // Datasets are passed in the order expense, income, profit.
        return LineData(expenseLine, incomeLine, profitLine)
    }


    /**
     * Assigns the lateinit views and sets the chart's fixed look. It must run before refresh,
     * which relies on these fields.
     */
    override fun bindViews() {
        view!!.findViewById<View>(R.id.title).setOnClickListener { openReport() }
        progressView = view!!.findViewById(R.id.chart_progress)
        chart = view!!.findViewById<View>(R.id.chart) as LineChart
        // A null description removes the chart's default description text.
        chart.description = null
        chart.setNoDataText(homeFragment.getString(R.string.no_data))
        chart.setDrawGridBackground(false)
        chart.setTouchEnabled(false)
        chart.isDragEnabled = false
        chart.setScaleEnabled(true)
        chart.setPinchZoom(true)
        chart.setDoubleTapToZoomEnabled(false)
        chart.setHighlightPerDragEnabled(false)
        chart.setHighlightPerTapEnabled(true)
        chart.isDragDecelerationEnabled = false
        val xl = chart.xAxis
        xl.setDrawGridLines(false)
        xl.setDrawAxisLine(false)
        // The left axis keeps horizontal grid lines but hides its value labels.
        val y1 = chart.axisLeft
        y1.setDrawGridLines(true)
        y1.setDrawLabels(false)
    }

    private fun openReport() {
        BalanceReportActivity.start(homeFragment.activity)
    }

    override fun refresh() {
        loadData()
    }

    /**
     * Shows the progress view first. A successful emission only swaps in the data, and the chart
     * view comes back through the error or completion callback.
     */
    private fun loadData() {
        showLoading()
        val subscription = homeFragment.dataManager.reportRepository
                .observeTransactionsByFilter(AllowAllFilter.getInstance(), false).subscribe(Action1 {
            showChart(it)
        }, Action1 {
            // On error the chart is revealed again, still holding its last data or its no-data
            // text, and the error message is shown through the fragment.
            showChartView()
            homeFragment.showMessage(it.message)
        }, Action0 { showChartView() })
        homeFragment.subscriptions.add(subscription)

    }

    private fun showLoading() {
        chart.visibility = View.GONE
        progressView.visibility = View.VISIBLE
    }

    private fun showChartView() {
        chart.visibility = View.VISIBLE
        progressView.visibility = View.GONE
    }

    /**
     * Looks labels up by exact float key, so any axis value other than an index that got a label
     * returns an empty string; for example, 1f or 1.5f gives "".
     */
    private class DateLabelFormatter(private val labels: Map<Float, String>) : IAxisValueFormatter {

        override fun getFormattedValue(value: Float, axis: AxisBase?): String {
            return labels[value] ?: ""
        }
    }
}
