/*
 * Shows the user's money over time as a line chart with one point per period for expense, income,
 * profit and balance, and lets them drill into any period. loadBalances fetches the per-period
 * totals through the current filter and hands them to showChart, which builds the chart data.
 * Tapping a point calls showBalance, which fills the summary panel, remembers the period in
 * currentBalanceData and starts loadTransactions. That query's transactions are split into expense
 * and income category groups and shown as rows. Tapping a row or a summary total opens a deeper
 * report for the selected period, and a result from those screens reloads the chart.
 */
package com.fenladex.money.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.text.format.DateUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.model.PeriodTotals
import com.fenladex.money.data.dao.Transaction
import com.fenladex.money.data.filter.AllowAllFilter
import com.fenladex.money.data.filter.CategoryNameFilter
import com.fenladex.money.data.filter.TransactionFilter
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.fragment.FilterFragment
import com.fenladex.money.ui.grouping.CategoryGrouper
import com.fenladex.money.ui.grouping.GroupingBase
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import rx.Subscription

/**
 * Every query subscription goes into the inherited subscriptions collection, and progress and
 * errors are shown through showProgress, showContent and showError.
 */
class BalanceReportActivity : ProgressActivity("BalanceReportActivity") {

    /**
     * Null means no filter. loadBalances then uses AllowAllFilter, and loadTransactions adds no
     * filter to its query.
     */
    private var filterData: TransactionFilter? = null
    /**
     * Stored on every dialog callback, even when no filter is returned, and handed back to
     * FilterFragment.create the next time the dialog opens.
     */
    private var filterInfo: FilterFragment.FilterState? = null

    private lateinit var filterDescriptionView: TextView
    private lateinit var filterContainer: View

    private lateinit var balanceTitleView: TextView
    private lateinit var balanceView: TextView
    private lateinit var profitView: TextView
    private lateinit var incomeView: TextView
    private lateinit var expenseView: TextView
    private lateinit var periodView: TextView
    private lateinit var nothingSelectedDescription: View
    private lateinit var descriptionContainer: LinearLayout
    private lateinit var dateFormat: java.text.DateFormat

    private lateinit var chart: LineChart

    private lateinit var categoriesProgressBar: View
    private lateinit var categoriesContainer: LinearLayout
    /**
     * The period of the tapped chart point, or null when nothing is selected. The category and
     * transaction screens take their date range from it.
     */
    private var currentBalanceData: PeriodTotals? = null;
    /**
     * The running transaction query; a new selection cancels it, so only the latest one is shown.
     */
    private var transactionsSubscription: Subscription? = null

    // type 0 = expense, 1 = income
    private val expenseGroupBuilder = CategoryGrouper(0)
    private val incomeGroupBuilder = CategoryGrouper(1)

    /**
     * Views must be looked up before loadBalances runs, because its callbacks reach showChart and
     * resetSelection, which use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance_report)
        setupToolbar()
        bindViews()

        dateFormat = android.text.format.DateFormat.getDateFormat(this)

        descriptionContainer = findViewById(R.id.description_container) as LinearLayout
        nothingSelectedDescription = findViewById(R.id.nothing_selected_description)
        periodView = findViewById(R.id.period) as TextView
        expenseView = findViewById(R.id.expense) as TextView
        val expense = findViewById<View>(R.id.expense_container)
        expense.setOnClickListener({ openExpenseCategories() })
        incomeView = findViewById(R.id.income) as TextView
        val income = findViewById<View>(R.id.income_container)
        income.setOnClickListener({ openIncomeCategories() })
        profitView = findViewById(R.id.profit) as TextView
        balanceView = findViewById(R.id.balance) as TextView
        balanceTitleView = findViewById(R.id.balance_title) as TextView

        categoriesProgressBar = findViewById(R.id.categories_progress_bar)
        categoriesContainer = findViewById(R.id.categories_container) as LinearLayout

        chart = findViewById(R.id.chart) as LineChart

        // no description text
        chart.setDescription(null);
        chart.setNoDataText(getString(R.string.no_data));
        chart.setDrawGridBackground(false);
        chart.setTouchEnabled(true);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setPinchZoom(true);
        chart.setDoubleTapToZoomEnabled(false);
        // Dragging pans the chart without changing the highlighted point; only a tap selects a
        // period.
        chart.setHighlightPerDragEnabled(false);
        chart.setHighlightPerTapEnabled(true);
        chart.setDragDecelerationEnabled(false);

        // createChartData attaches the same PeriodTotals as data to the entry of every line at an
        // index, so a tap on any of the four lines selects the same period.
        chart.setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
            override fun onValueSelected(e: Entry?, h: Highlight?) {
                showBalance(e!!.data as PeriodTotals)
            }

            override fun onNothingSelected() {
                resetSelection()
            }
        })

        val xAxis = chart.xAxis
        xAxis.setDrawGridLines(false)
        xAxis.setDrawAxisLine(false)

        chart.axisLeft.setDrawGridLines(true)

        filterDescriptionView = findViewById(R.id.filter_description) as TextView
        filterContainer = findViewById(R.id.filter_container)
        // Tapping the filter banner drops the active filter and reloads the chart. filterInfo is
        // kept, so the dialog still opens with its last settings.
        filterContainer.setOnClickListener({
            filterData = null
            filterContainer.visibility = View.GONE
            loadBalances()
        })

        loadBalances();
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_balance_report, menu);
        return super.onCreateOptionsMenu(menu);
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.filter) {
            openFilterDialog()
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private fun openFilterDialog() {
        // A null filter from the dialog leaves the current filter, banner and chart unchanged.
        FilterFragment.create({ filter, filterState ->
            this.filterInfo = filterState
            if (filter != null) {
                filterData = filter
                // The filter description is HTML. The open*Categories methods turn this Spanned
                // text back into HTML to pass it on.
                filterDescriptionView.text = Html.fromHtml(filter.getDescription())
                filterContainer.visibility = View.VISIBLE
                loadBalances()
            }
        }, this.filterInfo).show(fragmentManager, "dialog")
    }

    /**
     * Each call adds a new subscription, and the earlier ones stay in the collection. Every
     * emitted list redraws the chart, completion hides the progress view, and an error shows its
     * message.
     */
    private fun loadBalances() {
        showProgress()

        val reports = dataProvider.reportRepository
        val filter = filterData ?: AllowAllFilter.getInstance()
        val observable = reports.observeTransactionsByFilter(filter, true)
        val subscription = observable.subscribe(
                { r -> showChart(r) },
                { e -> showError(e.message) },
                { showContent() })
        subscriptions.add(subscription)
    }

    /**
     * The chart is rebuilt from a new list, so the old highlight and the summary panel are cleared
     * first. An index selected before might now point to a different period.
     */
    private fun showChart(list: List<PeriodTotals>) {
        chart.highlightValues(null)
        resetSelection()

        val data = createChartData(list);
        chart.data = data

        chart.legend.textSize = 16f;
        chart.animateX(2500, Easing.EasingOption.EaseInOutQuart);
        chart.legend.form = Legend.LegendForm.LINE
    }

    /**
     * The x value of each entry is the period's index in the list, and the y value is the amount
     * converted to float. Only every third period gets an axis label: with 7 periods, indexes 0, 3
     * and 6 get a date range and the rest show nothing.
     */
    private fun createChartData(list: List<PeriodTotals>): LineData {
        val labelsMap = mutableMapOf<Float, String>()
        val profitValues = ArrayList<Entry>()
        val expenseValues = ArrayList<Entry>()
        val incomeValues = ArrayList<Entry>()
        val balanceValues = ArrayList<Entry>()

        for (i in 0..list.size - 1) {
            val v = list[i]

            profitValues.add(Entry(i.toFloat(), v.profit.toFloat(), v))
            expenseValues.add(Entry(i.toFloat(), v.expense.toFloat(), v))
            incomeValues.add(Entry(i.toFloat(), v.income.toFloat(), v))
            balanceValues.add(Entry(i.toFloat(), v.balance.toFloat(), v))

            // The keys are exact floats of whole indexes. DateLabelFormatter returns a label only
            // when the axis asks for exactly one of these values.
            if (i % 3 == 0) {
                labelsMap.put(i.toFloat(), DateUtils.formatDateRange(this, v.from.time, v.to.time, DateUtils.FORMAT_SHOW_DATE))
            }
        }

        // The formatter is replaced on each rebuild because its labels belong to this list.
        chart.xAxis.setValueFormatter(DateLabelFormatter(labelsMap))

        val profitSet = LineDataSet(profitValues, getString(R.string.profit))
        profitSet.color = resources.getColor(R.color.profit_chart_line)
        profitSet.circleColor = resources.getColor(R.color.profit_chart_line)
        profitSet.circleColorHole = resources.getColor(R.color.profit_chart_line)
        profitSet.setCircleRadius(3f);
        profitSet.setDrawValues(false);
        profitSet.mode = LineDataSet.Mode.CUBIC_BEZIER;

        val expenseSet = LineDataSet(expenseValues, getString(R.string.expense_label))
        expenseSet.color = resources.getColor(R.color.expense_chart_line)
        expenseSet.circleColor = resources.getColor(R.color.expense_chart_line)
        expenseSet.circleColorHole = resources.getColor(R.color.expense_chart_line)
        expenseSet.setCircleRadius(3f);
        expenseSet.setDrawValues(false);
        expenseSet.mode = LineDataSet.Mode.CUBIC_BEZIER;

        val incomeSet = LineDataSet(incomeValues, getString(R.string.income_label))
        incomeSet.color = resources.getColor(R.color.income_chart_line)
        incomeSet.circleColor = resources.getColor(R.color.income_chart_line)
        incomeSet.circleColorHole = resources.getColor(R.color.income_chart_line)
        incomeSet.setCircleRadius(3f);
        incomeSet.setDrawValues(false);
        incomeSet.mode = LineDataSet.Mode.CUBIC_BEZIER;

        val balanceSet = LineDataSet(balanceValues, getString(R.string.balance))
        balanceSet.color = resources.getColor(R.color.balance_chart_line)
        balanceSet.circleColor = resources.getColor(R.color.balance_chart_line)
        balanceSet.circleColorHole = resources.getColor(R.color.balance_chart_line)
        balanceSet.setCircleRadius(3f);
        balanceSet.setDrawValues(false);
        balanceSet.mode = LineDataSet.Mode.CUBIC_BEZIER;

        // The legend follows this order of data sets: expense, income, profit, balance.
        return LineData(expenseSet, incomeSet, profitSet, balanceSet)
    }

    /**
     * Clearing currentBalanceData makes openExpenseCategories, openIncomeCategories and
     * openGroupTransactions do nothing until another point is tapped.
     */
    private fun resetSelection() {
        currentBalanceData = null
        nothingSelectedDescription.visibility = View.VISIBLE
        descriptionContainer.visibility = View.GONE
    }

    /**
     * Fills the summary panel for one period and then reloads the category breakdown for that
     * period.
     */
    private fun showBalance(d: PeriodTotals) {
        currentBalanceData = d

        nothingSelectedDescription.visibility = View.GONE
        descriptionContainer.visibility = View.VISIBLE

        val period = DateUtils.formatDateRange(this, d.from.time, d.to.time, DateUtils.FORMAT_SHOW_DATE)
        periodView.text = period

        // All four figures are formatted in the main currency, the same one the transaction query
        // below asks for.
        val currencyCode = MoneyApp.getInstance().appPreferences.mainCurrencyCode
        expenseView.text = LabelFormatter.formatAmount(d.expense, currencyCode)
        incomeView.text = LabelFormatter.formatAmount(d.income, currencyCode)
        profitView.text = LabelFormatter.formatAmount(d.profit, currencyCode)
        balanceView.text = LabelFormatter.formatAmount(d.balance, currencyCode)
        // The balance title carries the period's end date, d.to, rather than the whole range.
        balanceTitleView.text = "${getString(R.string.balance)} (${dateFormat.format(d.to)})"

        loadTransactions(d)
    }

    /**
     * The category list is hidden and the spinner shown while loading. On completion the list is
     * shown. On error only the spinner is hidden, so the list stays hidden.
     */
    private fun loadTransactions(d: PeriodTotals) {
        categoriesContainer.visibility = View.GONE
        categoriesProgressBar.visibility = View.VISIBLE

        // The query covers only the selected period, from d.from to d.to. It asks for
        // main-currency amounts, so the group totals use the currencyCode that displayGroups
        // formats with.
        val query = dataProvider.transactionManager.newQueryBuilder()
                .withFromDate(d.from)
                .withToDate(d.to)
                .withMainCurrencyAmounts(true)

        val filter = filterData
        if (filter != null) {
            query.withFilter(filter)
        }

        val observable = query.observe()
        // The previous selection's subscription is taken out of the collection before the new one
        // is added, so tapping quickly between points does not pile up entries.
        transactionsSubscription?.let { subscriptions.remove(it) }

        val subscription = observable.subscribe(
                { r -> displayGroups(r) },
                { e ->
                    showError(e.message)
                    categoriesProgressBar.visibility = View.GONE
                },
                {
                    categoriesContainer.visibility = View.VISIBLE
                    categoriesProgressBar.visibility = View.GONE
                })

        subscriptions.add(subscription)
        transactionsSubscription = subscription
    }

    /**
     * The same transaction list goes through both groupers: type 0 gives the expense groups, type
     * 1 the income groups. The container is cleared first so that results from each emission
     * replace earlier rows.
     */
    private fun displayGroups(list: List<Transaction>) {
        val expenses = expenseGroupBuilder.group(list)
        val income = incomeGroupBuilder.group(list)
        val currencyCode = MoneyApp.getInstance().appPreferences.mainCurrencyCode
        categoriesContainer.removeAllViews()

        if (expenses.isNotEmpty()) {
            val expenseTitle = View.inflate(this, R.layout.activity_balance_categories_title, null)
            val title = expenseTitle.findViewById(R.id.title) as TextView
            title.setText(R.string.expense_label)
            categoriesContainer.addView(expenseTitle)

            for (group in expenses) {
                addGroupView(group, currencyCode, 0)
            }
        }

        if (income.isNotEmpty()) {
            // The divider goes in only when the expense section has already added rows. With
            // income groups alone, the income title is the first child.
            if (categoriesContainer.childCount > 0) {
                val divider = View.inflate(this, R.layout.horizontal_divider, null)
                categoriesContainer.addView(divider)
            }

            val incomeTitle = View.inflate(this, R.layout.activity_balance_categories_title, null)
            val title = incomeTitle.findViewById(R.id.title) as TextView
            title.setText(R.string.income_label)
            categoriesContainer.addView(incomeTitle)

            for (group in income) {
                addGroupView(group, currencyCode, 1)
            }
        }

        // When both groupers return nothing, a single no-data view fills the list.
        if (categoriesContainer.childCount == 0) {
            val emptyListView = View.inflate(this, R.layout.view_no_data, null)
            categoriesContainer.addView(emptyListView)
        }
    }

    /**
     * The type decides which total a row shows: 1 shows incomeTotal, anything else shows
     * expenseTotal. The same type goes to the report opened on tap.
     */
    private fun addGroupView(group: GroupingBase.ReportGroup, currencyCode: String, type: Int) {
        val itemView = View.inflate(this, R.layout.activity_balance_categories_item, null)
        val listItem = itemView.findViewById<View>(R.id.list_item)

        // A group with subgroups opens the subcategory report. A group without them opens its
        // transaction list directly.
        listItem.setOnClickListener {
            if (group.subgroups.isEmpty()) {
                openGroupTransactions(group, type)
            } else {
                openGroupSubcategories(group, type)
            }
        }

        val title = itemView.findViewById(R.id.name) as TextView
        title.text = group.title

        val amount = itemView.findViewById(R.id.amount) as TextView
        val amountValue = if (type == 1) group.incomeTotal else group.expenseTotal
        amount.text = LabelFormatter.formatAmount(amountValue, currencyCode)

        val subcategoryContainer = itemView.findViewById(R.id.subcategories_container) as LinearLayout
        if (group.subgroups.isNotEmpty()) {
            subcategoryContainer.visibility = View.VISIBLE
            // Subgroup rows only show a title and an amount. They have no click listener, so only
            // the parent row opens a report.
            for (subgroup in group.subgroups) {
                val subgroupItemView = View.inflate(this, R.layout.activity_balance_categories_subitem, null)

                val subTitle = subgroupItemView.findViewById(R.id.name) as TextView
                subTitle.text = subgroup.title

                val subAmount = subgroupItemView.findViewById(R.id.amount) as TextView
                val subAmountValue = if (type == 1) subgroup.incomeTotal else subgroup.expenseTotal
                subAmount.text = LabelFormatter.formatAmount(subAmountValue, currencyCode)
                subcategoryContainer.addView(subgroupItemView)
            }
        } else {
            subcategoryContainer.visibility = View.GONE
        }

        categoriesContainer.addView(itemView)
    }

    /**
     * Does nothing when no period is selected.
     */
    fun openGroupTransactions(group: GroupingBase.ReportGroup, type: Int) {
        val balanceData = currentBalanceData ?: return

        // Matches transactions by category name and type, limited to the selected period's dates
        // below.
        val filter = CategoryNameFilter(group.title, type)
        // The category name filter and the period dates together narrow the list to this group's
        // transactions in the selected range.
        FilteredTransactionsActivity.start(this,
                RequestCodes.filteredTransactions(),
                filter,
                getString(R.string.category_pattern, group.title),
                balanceData.from,
                balanceData.to
        )
    }

    /**
     * Returning from the transaction list always reloads the chart and sets RESULT_OK. Returning
     * from the category or subcategory report does this only when that screen returned RESULT_OK.
     * setResult passes the change on to whoever opened this activity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            RequestCodes.filteredTransactions() -> {
                setResult(RESULT_OK)
                loadBalances()
            }
            RequestCodes.categories() -> {
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK)
                    loadBalances()
                }
            }
            RequestCodes.subcategories() -> {
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK)
                    loadBalances()
                }
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * Opens the subcategory report for the selected period, identified by the group's id, with the
     * same expense or income type as the row.
     */
    private fun openGroupSubcategories(group: GroupingBase.ReportGroup, type: Int) {
        SubcategoriesReportActivity.start(this,
                RequestCodes.subcategories(),
                group.id,
                group.title,
                currentBalanceData!!.from,
                currentBalanceData!!.to,
                type
        )
    }

    /**
     * Opens the expense category report (type 0) for the selected period with the active filter,
     * or null when there is none. The banner text is converted back to HTML so the next screen
     * receives it in the same form that Html.fromHtml read it.
     */
    private fun openExpenseCategories() {
        val balanceData = currentBalanceData

        if (balanceData != null) {
            val descriptionContent = filterDescriptionView.text
            val description: String = if (descriptionContent is Spanned) {
                Html.toHtml(descriptionContent)
            } else {
                descriptionContent.toString()
            }

            CategoriesReportActivity.start(this,
                    RequestCodes.categories(),
                    balanceData.from,
                    balanceData.to,
                    0,
                    filterData,
                    description)
        }
    }

    /**
     * The same as openExpenseCategories, but with type 1 for income.
     */
    private fun openIncomeCategories() {
        val balanceData = currentBalanceData

        if (balanceData != null) {
            val descriptionContent = filterDescriptionView.text
            val description: String = if (descriptionContent is Spanned) {
                Html.toHtml(descriptionContent)
            } else {
                descriptionContent.toString()
            }

            CategoriesReportActivity.start(this,
                    RequestCodes.categories(),
                    balanceData.from,
                    balanceData.to,
                    1,
                    filterData,
                    description)
        }
    }

    companion object BalanceReportLauncher {
        /**
         * Starts the report with no extras and without asking for a result.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, BalanceReportActivity::class.java))
        }
    }
}
