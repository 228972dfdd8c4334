/*
 * Shows a bar chart of one category's amounts over a series of periods, with an average line, and
 * opens a drill-down when a bar is tapped. onCreate reads the launch extras before calling super,
 * then configures the chart and calls loadReport. loadReport subscribes to the repository and, on
 * success, hands the periods to showChart. Each bar carries its CategoryPeriodData as entry data,
 * so the selection listener can route to either the subcategory report or the filtered
 * transactions. When either child returns RESULT_OK, this activity sets RESULT_OK for its own
 * caller and reloads the report.
 */
package com.fenladex.money.ui.activity

import android.annotation.TargetApi
import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.os.Build
import android.os.Bundle
import android.support.v4.util.ArrayMap
import android.text.format.DateUtils
import android.view.View
import android.widget.TextView
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.DataUtils
import com.fenladex.money.data.model.CategoryPeriodData
import com.fenladex.money.data.filter.CategoryFilter
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.RequestCodes
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import java.util.Collections

class CategoryReportActivity : ProgressActivity("CategoryReportActivity") {

    private var categoryId: Long = 0
    private var categoryName: String? = null
    /**
     * A value of 0 selects the expense colours in showChart and applyTheme, and any other value
     * selects the income colours.
     */
    private var transactionType: Int = 0

    private var currencyCode: String? = null

    private var averageAmountView: TextView? = null
    private var chart: BarChart? = null

    companion object {
        /**
         * Both start overloads put the same three extras that readExtras reads back. They differ
         * only in whether the activity or the fragment receives the result.
         */
        fun start(activity: Activity, requestCode: Int, categoryId: Long, categoryName: String?, transactionType: Int) {
            val intent = Intent(activity, CategoryReportActivity::class.java)
            intent.putExtra(RequestCodes.EXTRA_CATEGORY_ID, categoryId)
            intent.putExtra(RequestCodes.EXTRA_CATEGORY_NAME, categoryName)
            intent.putExtra(RequestCodes.EXTRA_TYPE, transactionType)
            activity.startActivityForResult(intent, requestCode)
        }

        fun start(fragment: Fragment, requestCode: Int, categoryId: Long, categoryName: String?, transactionType: Int) {
            val intent = Intent(fragment.activity, CategoryReportActivity::class.java)
            intent.putExtra(RequestCodes.EXTRA_CATEGORY_ID, categoryId)
            intent.putExtra(RequestCodes.EXTRA_CATEGORY_NAME, categoryName)
            intent.putExtra(RequestCodes.EXTRA_TYPE, transactionType)
            fragment.startActivityForResult(intent, requestCode)
        }

        /**
         * This is the number of periods requested per load. It lives in the companion, so one
         * value is shared by every instance of this activity.
         */
        private var periodCount = 12
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // readExtras runs before super.onCreate, so categoryId, categoryName and transactionType
        // are already set when the base class's onCreate runs.
        readExtras()

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_category_report)

        currencyCode = MoneyApp.getInstance().appPreferences.mainCurrencyCode

        setupToolbar()
        applyTheme()

        title = categoryName

        bindViews()

        averageAmountView = findViewById(R.id.average_amount) as TextView
        chart = findViewById(R.id.chart) as BarChart
        chart!!.setDescription(null)

        chart!!.setDrawBarShadow(false)
        chart!!.setDrawValueAboveBar(true)

        chart!!.setDrawGridBackground(false)

        chart!!.setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
            override fun onValueSelected(e: Entry, h: Highlight) {
                // The cast relies on showChart passing each period as the BarEntry's data object.
                val p = e.data as CategoryPeriodData
                onPeriodSelected(p)
            }

            override fun onNothingSelected() {

            }
        })

        loadReport()
    }

    private fun onPeriodSelected(p: CategoryPeriodData) {
        // A period with no subcategory amounts opens its transactions directly. Otherwise the
        // subcategory breakdown for that period's date range opens.
        if (p.subcategoryAmounts.isEmpty()) {
            openTransactions(p)
        } else {
            openSubcategories(p)
        }
    }

    private fun showChart(periods: List<CategoryPeriodData>) {
        val labels = ArrayMap<Float, String>()

        val values = ArrayList<BarEntry>()

        // This reverses the caller's list in place, so bar index 0 is the list's last element. The
        // labels, bars and average all use the reversed order.
        Collections.reverse(periods)

        for (i in periods.indices) {
            val p = periods[i]
            // only every third period gets an axis label
            if (i % 3 == 0) {
                // With 12 periods, indices 0, 3, 6 and 9 get a date-range label. The labels are
                // keyed by the bar's x position as a float so DateLabelFormatter can look them up.
                val label = DateUtils.formatDateRange(this, p.startDate!!.time, p.endDate!!.time, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH)
                labels.put(i.toFloat(), label)
            }

            // The x value is the index, the y value is the amount, and the data slot keeps the
            // period for the selection listener.
            values.add(BarEntry(i.toFloat(), p.amount.toFloat(), p))
        }

        val set = BarDataSet(values, categoryName)
        set.color = resources.getColor(if (transactionType == 0) R.color.toolbar_expense_color else R.color.toolbar_income_color)

        val dataSets = ArrayList<IBarDataSet>()
        dataSets.add(set)

        val data = BarData(dataSets)
        data.setValueTextSize(10f)

        val xAxis = chart!!.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.setDrawGridLines(false)
        xAxis.valueFormatter = DateLabelFormatter(labels)

        val leftAxis = chart!!.axisLeft
        leftAxis.setDrawLabels(false)

        val legend = chart!!.legend
        legend.isEnabled = false

        val rightAxis = chart!!.axisRight
        rightAxis.setDrawGridLines(false)
        rightAxis.setLabelCount(8, false)
        rightAxis.spaceTop = 15f

        var totalAmount = 0.0
        for (p in periods) {
            totalAmount += p.amount
        }

        // For example, amounts 10, 20 and 30 give 60 / 3 = 20. Periods with a zero amount still
        // count in the divisor.
        val averageAmount = totalAmount / periods.size

        // The average is rounded to two decimals once, so the text below the chart and the limit
        // line use the same value.
        val average = DataUtils.INSTANCE.round(averageAmount, 2)
        val averageText = LabelFormatter.formatAmount(average, currencyCode)

        averageAmountView!!.text = getString(R.string.average_amount_pattern, averageText)

        val line = LimitLine(DataUtils.INSTANCE.toFloat(average), getString(R.string.average))
        val color = resources.getColor(if (transactionType == 0) R.color.toolbar_expense_color else R.color.toolbar_income_color)
        line.lineColor = LabelFormatter.darkenColor(color)
        line.textSize = 10f

        // loadReport can run again after a child returns RESULT_OK. Clearing the old limit lines
        // first keeps average lines from stacking on each reload.
        rightAxis.removeAllLimitLines()
        rightAxis.addLimitLine(line)

        chart!!.animateY(700)

        chart!!.visibility = View.VISIBLE

        chart!!.data = data
    }

    private fun openSubcategories(p: CategoryPeriodData) {
        // categoryName!! throws if the activity was started without the name extra.
        SubcategoriesReportActivity.start(this, RequestCodes.SUBCATEGORIES_REPORT_REQUEST_CODE, categoryId, categoryName!!, p.startDate!!, p.endDate!!, transactionType)
    }

    private fun openTransactions(p: CategoryPeriodData) {
        val filter = CategoryFilter(categoryId)
        FilteredTransactionsActivity.start(this,
                RequestCodes.FILTERED_TRANSACTIONS_REQUEST_CODE,
                filter,
                getString(R.string.category_pattern, categoryName),
                p.startDate,
                p.endDate)
    }

    /**
     * showProgress is shown until either callback swaps back to the content view. An error is
     * reported through showError with the exception message.
     */
    private fun loadReport() {
        showProgress()
        // The subscription is kept in the subscriptions collection, which is inherited from
        // ProgressActivity.
        val subscription = dataProvider.categoryRepository.getCategoryPeriodsData(categoryId, periodCount, true).subscribe({ periods ->
            showContent()
            showChart(periods)
        }) { error ->
            showContent()
            showError(error.message)
        }

        subscriptions.add(subscription)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun applyTheme() {
        // The toolbar fades from the primary colour to the expense or income colour.
        val backgroundPrimary = ColorDrawable(resources.getColor(R.color.color_primary))
        val backgroundNew = ColorDrawable(resources.getColor(if (transactionType == 0) R.color.toolbar_expense_color else R.color.toolbar_income_color))

        // statusBarColor is only set on API 21 and later, which matches the @TargetApi annotation
        // on this method. It uses a darkened form of the new toolbar colour.
        if (DataUtils.INSTANCE.isSdk21OrLater()) {
            window.statusBarColor = LabelFormatter.darkenColor(backgroundNew.color)
        }

        val transition = TransitionDrawable(arrayOf<Drawable>(backgroundPrimary, backgroundNew))
        toolbar!!.setBackgroundDrawable(transition)
        transition.startTransition(RequestCodes.TOOLBAR_TRANSITION_DURATION)
    }

    private fun readExtras() {
        val extras = intent.extras
        // Any extra that is absent leaves its default: id 0, name null, and type 0, which means
        // expense colours.
        if (extras != null) {
            if (extras.containsKey(RequestCodes.EXTRA_CATEGORY_ID)) {
                categoryId = extras.getLong(RequestCodes.EXTRA_CATEGORY_ID)
            }
            if (extras.containsKey(RequestCodes.EXTRA_CATEGORY_NAME)) {
                categoryName = extras.getString(RequestCodes.EXTRA_CATEGORY_NAME)
            }
            if (extras.containsKey(RequestCodes.EXTRA_TYPE)) {
                transactionType = extras.getInt(RequestCodes.EXTRA_TYPE)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // These request codes match the ones passed in openSubcategories and openTransactions. Any
        // other code goes to the superclass.
        if (requestCode == RequestCodes.SUBCATEGORIES_REPORT_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK)
                loadReport()
            }
            // The highlight is cleared whatever the result code, so the tapped bar does not stay
            // selected after returning.
            chart!!.highlightValues(null)
        } else if (requestCode == RequestCodes.FILTERED_TRANSACTIONS_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK)
                loadReport()
            }
            chart!!.highlightValues(null)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

}
