/*
 * Shows one subcategory: its total for the current period, a bar chart of earlier periods when
 * there are several, and its latest transactions, with menu actions to rename, delete, restore or
 * convert it into a category. onCreate reads the intent extras, finds the views and calls
 * loadData. loadData zips three reactive loads into one list and passes each part to
 * applySubcategory, showPeriodSummary and showTransactions. The deleted flag set by
 * applySubcategory decides which menu items onPrepareOptionsMenu shows. Each change that succeeds
 * sets RESULT_OK so the caller can refresh, and a child screen that returns RESULT_OK makes this
 * screen reload.
 */
package com.fenladex.money.ui.activity

import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.app.Fragment
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.dao.Subcategory
import com.fenladex.money.data.dao.Transaction
import com.fenladex.money.data.model.CategoryPeriodData
import com.fenladex.money.data.filter.SubcategoryFilter
import com.fenladex.money.data.DataUtils
import com.fenladex.money.ui.dateformat.DateStyle
import com.fenladex.money.ui.fragment.SubcategoryDialog
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.LabelFormatter
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import java.util.ArrayList
import java.util.Collections
import rx.functions.Action1
import rx.functions.Func3

/**
 * The view fields are null until onCreate assigns them, so the !! dereferences in showProgress,
 * showContent and the display methods rely on onCreate having run first.
 */
class SubcategoryActivity : ProgressActivity("SubcategoryActivity") {

    /**
     * Hides the chart along with the amount and the transaction list; showContent does not bring
     * it back.
     */
    override fun showProgress() {
        amountView!!.visibility = View.GONE
        amountsChart!!.visibility = View.GONE
        amountProgress!!.visibility = View.VISIBLE
        transactionsContainer!!.visibility = View.GONE
        transactionsProgress!!.visibility = View.VISIBLE
    }

    /**
     * The chart stays hidden here, so it reappears only when showChart runs, which needs more than
     * one period.
     */
    override fun showContent() {
        amountView!!.visibility = View.VISIBLE
        amountProgress!!.visibility = View.GONE
        transactionsContainer!!.visibility = View.VISIBLE
        transactionsProgress!!.visibility = View.GONE
    }

    /**
     * Each of these ids and the name and type stay at their defaults (0 or null) when the intent
     * lacks the matching extra.
     */
    private var subcategoryId: Long = 0
    private var categoryId: Long = 0
    private var subcategoryName: String? = null
    /**
     * Type 0 is treated as expense and any other value as income, both for the toolbar and chart
     * colour and for new transactions.
     */
    private var type: Int = 0
    /**
     * Set from the loaded subcategory; read only by onPrepareOptionsMenu.
     */
    private var deleted: Boolean = false
    private var currentPeriodView: TextView? = null
    private var amountView: TextView? = null
    private var amountProgress: View? = null
    private var transactionsProgress: View? = null
    private var transactionsContainer: LinearLayout? = null
    private var amountsChart: BarChart? = null
    private var currencyCode: String? = null
    private var dateFormatter: DateStyle? = null

    /**
     * Extras and preferences are read before super.onCreate and setContentView, so type and
     * subcategoryName are set before the title and applyToolbarColors use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        readIntentExtras()
        val prefs = MoneyApp.getInstance().appPreferences

        currencyCode = prefs.mainCurrencyCode
        // The formatter comes from the stored date style id and formats each transaction row's
        // date.
        dateFormatter = DateStyle.Companion!!.create(prefs.dateStyleId, this)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subcategory)

        setupToolbar()
        title = subcategoryName
        applyToolbarColors()
        bindViews()

        amountView = findViewById(R.id.amount) as TextView
        amountProgress = findViewById(R.id.amount_progress)
        amountsChart = findViewById(R.id.amounts_chart) as BarChart
        amountsChart!!.description = null
        amountsChart!!.setDrawBarShadow(false)
        amountsChart!!.setDrawValueAboveBar(true)
        amountsChart!!.setDrawGridBackground(false)
        // A tap on a bar opens that period's transactions; the cast works because showChart stores
        // each bar's CategoryPeriodData as the entry data.
        amountsChart!!.setOnChartValueSelectedListener(object : OnChartValueSelectedListener {

            override fun onValueSelected(e: Entry, h: Highlight) {
                val data = e.data as CategoryPeriodData
                openPeriodTransactions(data)
            }

            override fun onNothingSelected() {}
        })
        currentPeriodView = findViewById(R.id.current_period) as TextView
        transactionsContainer = findViewById(R.id.transactions_container) as LinearLayout
        transactionsProgress = findViewById(R.id.transactions_progress)

        findViewById<View>(R.id.all_transactions).setOnClickListener { _ -> openAllTransactions() }
        findViewById<View>(R.id.create_transaction_btn).setOnClickListener { _ -> openNewTransaction() }
        // loadData runs last, once every view field it touches has been assigned.
        loadData()
    }

    /**
     * Gets its result from three sources; if any of them fails, the error branch restores the
     * layout with showContent and shows the message instead. It runs on create and again after
     * each RESULT_OK from a child screen, and every run adds a new subscription to the inherited
     * list.
     */
    private fun loadData() {
        showProgress()
        val loadSubcategory = dataProvider.categoryRepository.getSubcategoryById(subcategoryId)
        // Periods are loaded for the parent category; each period's per-subcategory map is looked
        // up by subcategoryId later.
        val loadPeriods = dataProvider.categoryRepository.getCategoryPeriodsData(categoryId)
        // Only the newest LAST_TRANSACTIONS_COUNT transactions that match both the category and
        // the subcategory are fetched.
        val loadTransactions = dataProvider.transactionManager.newQueryBuilder()
                .withLimit(RequestCodes.LAST_TRANSACTIONS_COUNT)
                .withCategoryId(categoryId)
                .withSubcategoryId(subcategoryId)
                .observe()

        // zip pairs the first emission of each source, and CombineSubcategoryData packs them in
        // the order subcategory, periods, transactions, which the indices 0, 1 and 2 below depend
        // on.
        val subscription = rx.Observable.zip(loadSubcategory, loadPeriods, loadTransactions, CombineSubcategoryData)
                .subscribe({ data ->
                    showContent()
                    applySubcategory(data[0] as Subcategory)
                    showPeriodSummary(data[1] as List<CategoryPeriodData>)
                    showTransactions(data[2] as List<Transaction>)
                }) { e ->
                    showContent()
                    showError(e.message)
                }
        subscriptions.add(subscription)
    }

    /**
     * Type 0 is passed as 0 and any other type as 1, so the new transaction opens with the
     * category, subcategory and kind already chosen.
     */
    private fun openNewTransaction() {
        NewTransactionActivity.Builder()
                .withType(if (type == 0) 0 else 1)
                .withCategory(categoryId)
                .withSubcategory(subcategoryId)
                .start(this, RequestCodes.TRANSACTION_REQUEST_CODE)
    }

    /**
     * Passing null for both dates leaves the filtered list without date bounds, unlike
     * openPeriodTransactions.
     */
    private fun openAllTransactions() {
        val filter = SubcategoryFilter(subcategoryId)
        FilteredTransactionsActivity.Companion.start(this, RequestCodes.FILTERED_TRANSACTIONS_REQUEST_CODE,
                filter,
                getString(R.string.subcategory_pattern, subcategoryName), null, null)
    }

    /**
     * Edits also use TRANSACTION_REQUEST_CODE, so new and edited transactions both trigger a
     * reload. RESULT_OK is passed on to this screen's caller, and a result other than OK leaves
     * the data as it was.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            RequestCodes.TRANSACTION_REQUEST_CODE -> if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK)
                loadData()
            }
            RequestCodes.FILTERED_TRANSACTIONS_REQUEST_CODE -> if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK)
                loadData()
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Animates the toolbar background from the primary colour to the expense or income colour.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun applyToolbarColors() {
        val from = ColorDrawable(resources.getColor(R.color.color_primary))
        val to = ColorDrawable(resources.getColor(if (type == 0) R.color.toolbar_expense_color else R.color.toolbar_income_color))

        // The status bar colour can only be set on API 21 and later, so older devices skip it.
        if (DataUtils.INSTANCE.isSdk21OrLater()) {
            window.statusBarColor = LabelFormatter.darkenColor(to.color)
        }

        val td = TransitionDrawable(arrayOf<Drawable>(from, to))
        toolbar!!.setBackgroundDrawable(td)
        td.startTransition(RequestCodes.TOOLBAR_TRANSITION_DURATION)
    }

    /**
     * Each key is read only when present, so a missing extra leaves the field at its default
     * rather than getting the typed getter's fallback.
     */
    private fun readIntentExtras() {
        val extras = intent.extras
        if (extras != null) {
            if (extras.containsKey(RequestCodes.SUBCATEGORY_ID)) {
                this.subcategoryId = extras.getLong(RequestCodes.SUBCATEGORY_ID)
            }
            if (extras.containsKey(RequestCodes.SUBCATEGORY_NAME)) {
                this.subcategoryName = extras.getString(RequestCodes.SUBCATEGORY_NAME)
            }
            if (extras.containsKey(RequestCodes.TYPE)) {
                this.type = extras.getInt(RequestCodes.TYPE)
            }
            if (extras.containsKey(RequestCodes.CATEGORY_ID)) {
                this.categoryId = extras.getLong(RequestCodes.CATEGORY_ID)
            }
        }
    }


    private fun openEditTransaction(transactionId: Long) {
        // Shares its request code with new transactions, so onActivityResult handles both the same
        // way.
        EditTransactionActivity.start(this, RequestCodes.TRANSACTION_REQUEST_CODE, transactionId)
    }

    /**
     * Uses the same filter and title as openAllTransactions, but limited to the period's start and
     * end dates.
     */
    private fun openPeriodTransactions(periodData: CategoryPeriodData) {
        val filter = SubcategoryFilter(subcategoryId)
        FilteredTransactionsActivity.Companion.start(this, RequestCodes.FILTERED_TRANSACTIONS_REQUEST_CODE, filter,
                getString(R.string.subcategory_pattern, subcategoryName),
                periodData.startDate, periodData.endDate)
    }

    /**
     * Invalidating the menu makes onPrepareOptionsMenu run again with the new deleted value.
     */
    private fun applySubcategory(subcategory: Subcategory) {
        deleted = subcategory.deleted
        val actionBar = supportActionBar
        actionBar?.invalidateOptionsMenu()
    }

    private fun addTransactionView(transaction: Transaction) {
        val view = View.inflate(this, R.layout.activity_subcategory_transaction, null)
        // The row's click handler needs a non-null transaction id because of the !!.
        view.findViewById<View>(R.id.transaction).setOnClickListener { openEditTransaction(transaction.id!!) }

        val sourceAccountView = view.findViewById(R.id.source_account) as TextView
        sourceAccountView.text = transaction.sourceAccount.name

        // Types other than 0 and 1 get no icon.
        if (transaction.type == 0) // expense transaction
            sourceAccountView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expense_transaction, 0)
        else if (transaction.type == 1) // income transaction
            sourceAccountView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_income_transaction, 0)

        val commentView = view.findViewById(R.id.comment) as TextView
        // A null comment hides the field entirely rather than showing an empty line.
        if (transaction.comment != null)
            commentView.text = transaction.comment
        else
            commentView.visibility = View.GONE

        val dateView = view.findViewById(R.id.date) as TextView
        dateView.text = dateFormatter!!.format(transaction.date)

        val nameView = view.findViewById(R.id.dest_name) as TextView
        nameView.text = transaction.categoryDisplayName

        // Rows use each source account's currency, while the period total uses the main currency
        // from preferences.
        val amount = LabelFormatter.formatAmount(transaction.amount, transaction.sourceAccount.currencyCode)
        val amountView = view.findViewById(R.id.amount) as TextView
        amountView.text = amount

        transactionsContainer!!.addView(view)
    }

    private fun showTransactions(transactions: List<Transaction>) {
        // Clearing first keeps a reload from adding the same rows twice.
        transactionsContainer!!.removeAllViews()
        for (transaction in transactions) {
            addTransactionView(transaction)
        }
        // An empty result shows a single placeholder view instead of rows.
        if (transactions.isEmpty())
            transactionsContainer!!.addView(View.inflate(this, R.layout.view_no_data, null))

        transactionsContainer!!.visibility = View.VISIBLE
        transactionsProgress!!.visibility = View.GONE
    }

    /**
     * Treats periods[0] as the current period, so the list must hold at least one element.
     */
    private fun showPeriodSummary(periods: List<CategoryPeriodData>) {
        val currentPeriodData = periods[0]
        val dates = DateUtils.formatDateRange(this,
                currentPeriodData.startDate!!.time,
                currentPeriodData.endDate!!.time,
                DateUtils.FORMAT_SHOW_DATE)
        currentPeriodView!!.text = dates
        amountView!!.visibility = View.VISIBLE
        // A subcategory with no entry in the period's map shows 0.0.
        val sum = currentPeriodData.subcategoryAmounts[subcategoryId] ?: 0.0
        amountView!!.text = LabelFormatter.formatAmount(sum, currencyCode)
        amountProgress!!.visibility = View.GONE

        // A single period gets only the text summary.
        if (periods.size > 1) { // more than one period
            showChart(periods)
        }
    }

    /**
     * Builds one bar per period, with each bar's position also serving as its label key.
     */
    private fun showChart(periods: List<CategoryPeriodData>) {
        val labels = android.support.v4.util.ArrayMap<Float, String>()
        val entries = ArrayList<BarEntry>()
        // adding data in order from old to new
        Collections.reverse(periods)
        for (i in periods.indices) {
            val periodData = periods[i]
            val dates = DateUtils.formatDateRange(this,
                    periodData.startDate!!.time,
                    periodData.endDate!!.time,
                    DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH)
            // Labels are keyed by the bar's float x position, which CategoryLabelFormatter looks
            // up later.
            labels.put(i.toFloat(), dates)

            val sum = periodData.subcategoryAmounts[subcategoryId] ?: 0.0
            // Attaching periodData to the entry is what lets the selection listener open the right
            // period.
            entries.add(BarEntry(i.toFloat(), sum.toFloat(), periodData))
        }
        val dataSet = BarDataSet(entries, subcategoryName)
        // Bars use the same expense or income colour as the toolbar.
        dataSet.color = resources.getColor(if (type == 0) R.color.toolbar_expense_color else R.color.toolbar_income_color)

        val barDataSets = ArrayList<IBarDataSet>()
        barDataSets.add(dataSet)
        val data = BarData(barDataSets)
        data.setValueTextSize(10f)

        val xAxis = amountsChart!!.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.setDrawGridLines(false)
        xAxis.valueFormatter = CategoryLabelFormatter(labels)
        // Value labels are drawn only on the right axis: about 8 labels, and extra space at the
        // top so the value text above the tallest bar fits.
        amountsChart!!.axisLeft.setDrawLabels(false)
        amountsChart!!.legend.isEnabled = false

        val axisRight = amountsChart!!.axisRight
        axisRight.setDrawGridLines(false)
        axisRight.setLabelCount(8, false)
        axisRight.spaceTop = 15f

        amountsChart!!.animateY(700)
        amountsChart!!.visibility = View.VISIBLE
        amountsChart!!.data = data
    }

    /**
     * Looks up the label by exact float key. Integral positions 0, 1, 2 find their date range, and
     * any other axis value, such as 0.5, gets an empty string.
     */
    private class CategoryLabelFormatter(private val labels: android.support.v4.util.ArrayMap<Float, String>) : IAxisValueFormatter {

        override fun getFormattedValue(value: Float, axis: AxisBase?): String {
            return labels.get(value) ?: ""
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_subcategory, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.edit -> showRenameDialog()
            R.id.delete -> confirmDelete()
            R.id.restore -> restoreSubcategory()
            R.id.to_category -> confirmTransformToCategory()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Delete and convert-to-category show only for a live subcategory and restore only for a
     * deleted one; the edit item is not changed here.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(R.id.delete).isVisible = !deleted
        menu.findItem(R.id.restore).isVisible = deleted
        menu.findItem(R.id.to_category).isVisible = !deleted
        return super.onPrepareOptionsMenu(menu)
    }

    private fun confirmTransformToCategory() {
        AlertDialog.Builder(this)
                .setTitle(R.string.continue_question)
                .setMessage(R.string.subcategory_will_be_transformed_to_category)
                .setPositiveButton(R.string.ok) { _, _ -> transformToCategory() }
                .setNegativeButton(R.string.cancel, null)
                .show()
    }

    /**
     * On success the screen closes with RESULT_OK. On failure it stays open and shows the error.
     */
    private fun transformToCategory() {
        showLoading(getString(R.string.waiting))
        val subscription = dataProvider.categoryRepository.convertToCategory(subcategoryId).subscribe({ category ->
            hideProgress()
            Toast.makeText(this@SubcategoryActivity, R.string.subcategory_was_transformed_to_category, Toast.LENGTH_SHORT).show()
            setResult(Activity.RESULT_OK)
            finish()
        }) { e ->
            hideProgress()
            showError(e.message)
        }
        subscriptions.add(subscription)
    }

    /**
     * Closes with RESULT_OK after a successful restore, without a toast.
     */
    private fun restoreSubcategory() {
        showLoading(getString(R.string.waiting))
        val subscription = dataProvider.categoryRepository.restoreSubcategory(subcategoryId).subscribe({ s ->
            hideProgress()
            setResult(Activity.RESULT_OK)
            finish()
        }) { e ->
            hideProgress()
            showError(e.message)
        }
        subscriptions.add(subscription)
    }

    private fun confirmDelete() {
        AlertDialog.Builder(this)
                .setTitle(R.string.continue_question)
                .setMessage(R.string.subcategory_will_be_deleted)
                .setPositiveButton(android.R.string.yes) { _, _ -> deleteSubcategory() }
                .setNegativeButton(android.R.string.no, null)
                .show()
    }

    /**
     * The three-argument subscribe ignores emitted items through EmptyAction. Closing happens in
     * the completion callback, so it waits until the delete stream finishes.
     */
    private fun deleteSubcategory() {
        showLoading(getString(R.string.waiting))
        val subscription = dataProvider.categoryRepository.deleteSubcategory(subcategoryId).subscribe(EmptyAction, { e ->
            hideProgress()
            showError(e.message)
        }) {
            hideProgress()
            Toast.makeText(this@SubcategoryActivity, R.string.subcategory_was_deleted, Toast.LENGTH_SHORT).show()
            setResult(Activity.RESULT_OK)
            finish()
        }
        subscriptions.add(subscription)
    }

    private fun showRenameDialog() {
        // The dialog is shown through the framework fragmentManager, and the dialog calls
        // SaveNameCallback with the saved name.
        val d = SubcategoryDialog.newInstance(this.subcategoryId, subcategoryName)

        d.onSaved = SaveNameCallback()
        d.show(fragmentManager, "dialog")
    }

    /**
     * A no-op onNext for streams where only errors and completion matter.
     */
    private object EmptyAction : Action1<Unit> {
        override fun call(result: Unit?) {}
    }

    /**
     * Puts the three zipped results into one list so loadData can take them apart by index.
     */
    private object CombineSubcategoryData : Func3<Subcategory, List<CategoryPeriodData>, List<Transaction>, List<Any>> {
        override fun call(subcategory: Subcategory, periodDatas: List<CategoryPeriodData>, transactions: List<Transaction>): List<Any> {
            return listOf<Any>(subcategory, periodDatas, transactions)
        }
    }

    /**
     * Updates the stored name and title locally without reloading, and sets RESULT_OK so the
     * caller can refresh its own list.
     */
    private inner class SaveNameCallback : (String) -> Unit {
        override fun invoke(name: String) {
            Toast.makeText(this@SubcategoryActivity, R.string.subcategory_was_saved, Toast.LENGTH_SHORT).show()
            setResult(Activity.RESULT_OK)
            subcategoryName = name
            title = subcategoryName
        }
    }

    companion object Companion {

        /**
         * Open activity from activity
         */
        fun start(activity: Activity, requestCode: Int, categoryId: Long, subcategoryId: Long, subcategoryName: String, type: Int) {
            val intent = Intent(activity, SubcategoryActivity::class.java)
            // Both overloads write the same four extras that readIntentExtras reads.
            intent.putExtra(RequestCodes.SUBCATEGORY_ID, subcategoryId)
            intent.putExtra(RequestCodes.SUBCATEGORY_NAME, subcategoryName)
            intent.putExtra(RequestCodes.TYPE, type)
            intent.putExtra(RequestCodes.CATEGORY_ID, categoryId)
            // The result comes back to the starting activity's onActivityResult with the given
            // request code.
            activity.startActivityForResult(intent, requestCode)
        }

        /**
         * Open activity from fragment
         */
        fun start(fragment: Fragment, requestCode: Int, categoryId: Long, subcategoryId: Long, subcategoryName: String, type: Int) {
            // The fragment's activity serves as the context. Starting from the fragment sends the
            // result to the fragment's own onActivityResult.
            val intent = Intent(fragment.activity, SubcategoryActivity::class.java)
            intent.putExtra(RequestCodes.SUBCATEGORY_ID, subcategoryId)
            intent.putExtra(RequestCodes.SUBCATEGORY_NAME, subcategoryName)
            intent.putExtra(RequestCodes.TYPE, type)
            intent.putExtra(RequestCodes.CATEGORY_ID, categoryId)
            fragment.startActivityForResult(intent, requestCode)
        }
    }
}
