/*
 * Shows how one category's total for a period splits over its subcategories, and opens the
 * transactions behind any share. start packs the category, period and type into the intent, and
 * onCreate reads them back, sets up the views and calls loadReport. loadReport subscribes to the
 * repository's category summary for the period. buildSubcategoryChart turns the category group it
 * returns into subcategory slices plus a remainder slice, and showChart hands them to the
 * ReportPie. A row click opens FilteredTransactionsActivity, and returning from it runs loadReport
 * again.
 */
package com.fenladex.money.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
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
import com.fenladex.money.ui.ReportPie
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.grouping.GroupingBase
import java.util.Date

/**
 * How one category's expense (type 0) or income (type 1) of a period splits over its
 * subcategories; what was booked without a subcategory is one more share. A row opens its
 * transactions.
 */
class SubcategoriesReportActivity : ProgressActivity("SubcategoriesReportActivity") {

    companion object {
        /**
         * The dates travel as epoch milliseconds under the fromExtra and toExtra keys, and
         * readExtras turns them back into Date objects.
         */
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

    private lateinit var pie: ReportPie

    override fun onCreate(savedInstanceState: Bundle?) {
        // The extras are read before the base onCreate, so the fields already hold them when it
        // runs; with no extras at all the fields keep their defaults (id 0, both dates now, type
        // 0).
        readExtras()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subcategories_report)
        setupToolbar()
        title = categoryName
        bindViews()

        // The pie draws into the activity's content view and formats amounts in the main currency
        // code from the preferences.
        pie = ReportPie(findViewById(android.R.id.content), MoneyApp.getInstance().appPreferences.mainCurrencyCode)
        (findViewById(R.id.period) as TextView).text =
                DateUtils.formatDateRange(this, fromDate.time, toDate.time, DateUtils.FORMAT_SHOW_DATE)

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
        // The category filter limits the summary to this category, so the slices that come back
        // carry this category's group with its subgroups.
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
            // A slice without a category adds nothing to the chart.
            val group = (slice as CategorySlice).category ?: continue
            // rest starts at the group's total for the type and loses each subgroup's amount. For
            // example, a total of 100.00 with subgroups of 60.00 and 25.00 leaves 15.00 as the
            // share without subcategory. Subgroups that sum to 100.00 leave no share, and neither
            // does a negative rest.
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
        // build runs once, after the slices of every group are in.
        chartData.build()
        return chartData
    }

    private fun showChart(chartData: ItemPieChart) {
        // The third argument maps a slice to the group its row shows; a row click passes that
        // group to openTransactions.
        pie.show(chartData, getString(R.string.subcategories_title), { (it as ItemSlice).group }) { openTransactions(it) }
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
            // Subcategory id -1 is paired with the category filter, so the list holds only this
            // category's transactions that have no subcategory.
            and.addFilter(SubcategoryFilter(-1L))
            filter = and
            title = getString(R.string.category_pattern, categoryName)
        } else {
            // A real subcategory id is filtered on its own, without the category filter.
            filter = SubcategoryFilter(group.id)
            title = getString(R.string.subcategory_pattern, group.title)
        }
        // The list keeps this report's period, and its return is handled in onActivityResult.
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
