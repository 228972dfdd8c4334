package com.fenladex.money.ui.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.DataUtils
import com.fenladex.money.data.chart.CategoryPieChart
import com.fenladex.money.data.chart.CategorySlice
import com.fenladex.money.data.chart.ItemPieChart
import com.fenladex.money.data.chart.ItemSlice
import com.fenladex.money.data.filter.AndFilter
import com.fenladex.money.data.filter.CategoryFilter
import com.fenladex.money.data.filter.SubcategoryFilter
import com.fenladex.money.data.filter.TransactionFilter
import com.fenladex.money.ui.ChartTheme
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.grouping.GroupingBase
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.PercentFormatter
import java.util.Date

/**
 * How one category's expense (type 0) or income (type 1) of a period splits over its
 * subcategories; what was booked without a subcategory is one more share. A row opens its
 * transactions.
 */
class SubcategoriesReportActivity : ProgressActivity("SubcategoriesReportActivity") {

    companion object {
        fun start(activity: Activity, requestCode: Int, categoryId: Long, categoryName: String,
                  from: Date, to: Date, type: Int) {
            val intent = Intent(activity, SubcategoriesReportActivity::class.java)
            intent.putExtra(RequestCodes.EXTRA_CATEGORY_ID, categoryId)
            intent.putExtra(RequestCodes.EXTRA_CATEGORY_NAME, categoryName)
            intent.putExtra(RequestCodes.fromExtra(), from.time)
            intent.putExtra(RequestCodes.toExtra(), to.time)
            intent.putExtra(RequestCodes.EXTRA_TYPE, type)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    private var categoryId: Long = 0
    private var categoryName: String? = null
    private var fromDate = Date()
    private var toDate = Date()
    private var type = 0

    private lateinit var currencyCode: String
    private lateinit var chart: PieChart
    private lateinit var chartContainer: View
    private lateinit var emptyView: View
    private lateinit var itemsContainer: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        readExtras()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subcategories_report)
        setupToolbar()
        title = categoryName
        bindViews()

        currencyCode = MoneyApp.getInstance().appPreferences.mainCurrencyCode
        (findViewById(R.id.period) as TextView).text =
                DateUtils.formatDateRange(this, fromDate.time, toDate.time, DateUtils.FORMAT_SHOW_DATE)

        chartContainer = findViewById(R.id.chart_container)
        emptyView = findViewById(R.id.no_data)
        itemsContainer = findViewById(R.id.items_container) as LinearLayout
        chart = findViewById(R.id.chart) as PieChart
        chart.description = null
        chart.setUsePercentValues(true)
        chart.setEntryLabelColor(Color.BLACK)
        chart.setNoDataText(getString(R.string.no_data))
        chart.legend.isEnabled = false

        loadReport()
    }

    private fun readExtras() {
        val extras = intent.extras ?: return
        categoryId = extras.getLong(RequestCodes.EXTRA_CATEGORY_ID)
        categoryName = extras.getString(RequestCodes.EXTRA_CATEGORY_NAME)
        fromDate = Date(extras.getLong(RequestCodes.fromExtra()))
        toDate = Date(extras.getLong(RequestCodes.toExtra()))
        type = extras.getInt(RequestCodes.EXTRA_TYPE)
    }

    /**
     * The category's transactions of the period, grouped by category: the one group carries the
     * subcategory totals.
     */
    private fun loadReport() {
        showProgress()
        val subscription = dataProvider.reportRepository
                .observePeriodSummary(fromDate, toDate, CategoryFilter(categoryId), type)
                .subscribe({ categoryChart ->
                    showContent()
                    showChart(buildSubcategoryChart(categoryChart))
                }, { throwable ->
                    showContent()
                    showError(throwable.message)
                })
        subscriptions.add(subscription)
    }

    private fun buildSubcategoryChart(categoryChart: CategoryPieChart): ItemPieChart {
        val chartData = ItemPieChart()
        for (slice in categoryChart.slices) {
            val group = (slice as CategorySlice).category ?: continue
            var rest = group.getTotal(type)
            for (subgroup in group.subgroups) {
                val amount = subgroup.getTotal(type)
                chartData.slices.add(ItemSlice(subgroup, amount))
                rest -= amount
            }
            // Rounded to cents, so a sum that differs only by floating point error leaves no share.
            if (DataUtils.INSTANCE.round(rest, 2) > 0) {
                chartData.slices.add(ItemSlice(GroupingBase.ReportGroup(-1L, getString(R.string.without_subcategory)), rest))
            }
        }
        chartData.build()
        return chartData
    }

    private fun showChart(chartData: ItemPieChart) {
        itemsContainer.removeAllViews()
        if (chartData.slices.isEmpty()) {
            chartContainer.visibility = View.GONE
            emptyView.visibility = View.VISIBLE
            return
        }
        chartContainer.visibility = View.VISIBLE
        emptyView.visibility = View.GONE

        val palette = ChartTheme.DEFAULT.sliceColors()
        val entries = ArrayList<PieEntry>()
        val colors = ArrayList<Int>()
        for (i in chartData.topSlices.indices) {
            val slice = chartData.topSlices[i] as ItemSlice
            val group = slice.category
            // The merged slice of the small shares has no group.
            val label = if (group != null) group.title else getString(R.string.chart_other)
            slice.colorIndex = if (group != null) palette[i % palette.size] else resources.getColor(R.color.chart_other)
            colors.add(slice.colorIndex!!)
            val entry = PieEntry(slice.amount.toFloat(), label)
            entry.data = slice
            entries.add(entry)
        }
        val set = PieDataSet(entries, getString(R.string.subcategories_title))
        set.sliceSpace = 3f
        set.colors = colors
        val data = PieData(set)
        data.setValueFormatter(PercentFormatter())
        data.setValueTextSize(11f)
        data.setValueTextColor(Color.BLACK)
        chart.data = data
        chart.centerText = Html.fromHtml("<strong>" + getString(R.string.total) + "</strong><br/>"
                + LabelFormatter.formatAmount(chartData.total, currencyCode))

        for (slice in chartData.slices) {
            addItemView(slice as ItemSlice, chartData.total)
        }
    }

    private fun addItemView(slice: ItemSlice, total: Double) {
        val group = slice.category ?: return
        val itemView = View.inflate(this, R.layout.fragment_report_item, null)
        (itemView.findViewById(R.id.name) as TextView).text = group.title
        (itemView.findViewById(R.id.amount) as TextView).text = LabelFormatter.formatAmount(slice.amount, currencyCode)
        (itemView.findViewById(R.id.percent) as TextView).text =
                if (total > 0) String.format("%.1f %%", slice.amount / total * 100) else ""

        val marker = itemView.findViewById(R.id.type_marker) as ImageView
        val color = slice.colorIndex
        if (color == null) {
            marker.visibility = View.INVISIBLE
        } else {
            marker.visibility = View.VISIBLE
            marker.setImageDrawable(ColorDrawable(color))
        }

        itemView.findViewById<View>(R.id.list_item).setOnClickListener { openTransactions(group) }
        itemsContainer.addView(itemView)
    }

    /**
     * Group id -1 is the share without a subcategory: the category's transactions that have none.
     */
    private fun openTransactions(group: GroupingBase.ReportGroup) {
        val filter: TransactionFilter
        val title: String
        if (group.id < 0) {
            val and = AndFilter()
            and.addFilter(CategoryFilter(categoryId))
            and.addFilter(SubcategoryFilter(-1L))
            filter = and
            title = getString(R.string.category_pattern, categoryName)
        } else {
            filter = SubcategoryFilter(group.id)
            title = getString(R.string.subcategory_pattern, group.title)
        }
        FilteredTransactionsActivity.start(this, RequestCodes.FILTERED_TRANSACTIONS_REQUEST_CODE, filter, title, fromDate, toDate)
    }

    /**
     * The transaction list returns no result of its own; a transaction changed there may change
     * the shares, so its return always reloads and is passed on as a change.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCodes.FILTERED_TRANSACTIONS_REQUEST_CODE) {
            setResult(Activity.RESULT_OK)
            loadReport()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
