/*
 * Shows one category's detail screen: the current period's total, a bar chart of earlier periods,
 * subcategories with each one's share of the current total, and the category's transactions.
 * onCreate reads the intent extras, binds the views and calls loadData, which zips three reactive
 * sources (category, period data, transactions) into one list and binds them in a fixed order. The
 * period data has to be bound before the category, because the subcategory rows read the stored
 * current-period amount. Results from child screens, the dialog and the show/hide-deleted menu
 * items all end in loadData, so every change is re-read as a whole.
 */
package com.fenladex.money.ui.activity

import android.annotation.TargetApi
import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.text.Html
import android.text.format.DateUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.DataUtils
import com.fenladex.money.data.model.CategoryPeriodData
import com.fenladex.money.data.dao.Category
import com.fenladex.money.data.dao.Subcategory
import com.fenladex.money.data.dao.Transaction
import com.fenladex.money.data.filter.CategoryFilter
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.StrikethroughTagHandler
import com.fenladex.money.ui.dateformat.DateStyle
import com.fenladex.money.ui.fragment.SubcategoryDialog
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import java.util.Collections
import kotlin.properties.Delegates

public class CategoryActivity : ProgressActivity("CategoryActivity") {
    companion object {
        /**
         * Packs the category id, name and type into the intent and starts the screen for a result
         * from a fragment, so the fragment receives whatever result code this screen sets later.
         */
        public fun start(target: Fragment, requestCode: Int, categoryId: Long, categoryName: String, categoryType: Int) {
            val intent = Intent(target.getActivity(), CategoryActivity::class.java)
            intent.putExtra(RequestCodes.extraCategoryId(), categoryId)
            intent.putExtra(RequestCodes.extraCategoryName(), categoryName)
            intent.putExtra(RequestCodes.extraCategoryType(), categoryType)
            target.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Chooses whether deleted subcategories get rows; the menu items flip it and then reload.
     */
    private var showDeleted = false;
    private var categoryId: Long = 0
    private var categoryType: Int = 0
    /**
     * Stays null if the intent carries no name extra; after an edit it is replaced by the name the
     * edit screen returns.
     */
    private var categoryName: String? = null
    /**
     * Starts false, so the first title is plain; bindCategory sets the loaded value and redraws
     * the title.
     */
    private var categoryDeleted: Boolean = false

    private var currencyCode: String by Delegates.notNull()
    private var amountView: TextView by Delegates.notNull()
    private var amountProgress: View by Delegates.notNull()

    private var amountsChart: BarChart by Delegates.notNull()
    private var chartContainer: LinearLayout by Delegates.notNull()
    private var averageAmount: TextView by Delegates.notNull()

    private var periodView: TextView by Delegates.notNull()
    private var transactionsContainer: LinearLayout by Delegates.notNull()
    private var transactionsProgress: View by Delegates.notNull()
    private var subcategoriesContainer: LinearLayout by Delegates.notNull()
    private var subcategoriesProgress: View by Delegates.notNull()
    private var dateFormatter: DateStyle by Delegates.notNull()

    /**
     * Holds the first entry of the loaded period list, which the subcategory rows use for their
     * amounts and percentage bars; it is null until the first load finishes.
     */
    private var periodData: CategoryPeriodData ? = null
    private var tagHandler: StrikethroughTagHandler = StrikethroughTagHandler()

    /**
     * The extras and the currency code are read before the base class's onCreate, so both are set
     * before any later step in this method uses them.
     */
    override protected fun onCreate(savedInstanceState: Bundle?) {
        readIntentExtras()
        currencyCode = MoneyApp.getInstance().appPreferences.mainCurrencyCode
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_category)
        setupToolbar()
        // The name from the intent is shown at once; the strikethrough form can only appear after
        // bindCategory has learned that the category is deleted.
        updateTitle()
        bindViews()

        // Runs after setupToolbar because it dereferences the toolbar with !!.
        setupToolbarColors()

        val prefs = MoneyApp.getInstance().appPreferences
        dateFormatter = DateStyle.Companion!!.create(prefs.dateStyleId, this)

        amountView = findViewById(R.id.amount) as TextView
        amountProgress = findViewById(R.id.amount_progress)
        amountsChart = findViewById(R.id.amounts_chart) as BarChart
        amountsChart.getDescription().setEnabled(false);
        amountsChart.setDrawBarShadow (false);
        amountsChart.setDrawValueAboveBar(true);
        amountsChart.setDrawGridBackground(false);
        // A tapped bar carries its CategoryPeriodData as the entry's data object (set in
        // drawChart), so the cast recovers the period that bar stands for.
        amountsChart.setOnChartValueSelectedListener (object : OnChartValueSelectedListener{
            override fun onValueSelected(e: Entry?, h: Highlight?) {
                showPeriod(e!!.getData() as CategoryPeriodData)
            }

            override fun onNothingSelected() {

            }
        })
        chartContainer = findViewById(R.id.chart_container) as LinearLayout
        findViewById<View>(R.id.more_chart_btn).setOnClickListener { openCategoryReport () }
        averageAmount = findViewById(R.id.average_amount) as TextView

        periodView = findViewById(R.id.current_period) as TextView
        transactionsContainer = findViewById(R.id.transactions_container) as LinearLayout
        transactionsProgress = findViewById(R.id.transactions_progress)
        subcategoriesContainer = findViewById(R.id.subcategories_container) as LinearLayout
        // The subcategory list starts hidden behind its spinner until the first load calls
        // showContent.
        subcategoriesContainer.setVisibility(View.GONE)
        subcategoriesProgress = findViewById(R.id.subcategories_progress)
        subcategoriesProgress.setVisibility(View.VISIBLE)

        findViewById<View>(R.id.all_transactions).setOnClickListener { openAllTransactions() }
        findViewById<View>(R.id.create_transaction_btn).setOnClickListener { openNewTransaction() }
        findViewById<View>(R.id.create_subcategory_btn).setOnClickListener { showCreateSubcategoryDialog() }

        loadData()
    }

    /**
     * Fades the toolbar from the primary color to a color picked by category type: type 0 uses the
     * expense color and any other value uses the income color.
     */
    @TargetApi(21)
    private fun setupToolbarColors() {
        val colorPrimary = ColorDrawable(getResources().getColor(R.color.color_primary))
        val colorTypeId = if (categoryType == 0) R.color.toolbar_expense_color else R.color.toolbar_income_color
        val colorType = ColorDrawable(getResources().getColor(colorTypeId))

        // The status bar color is set only on API 21 or later, to a darker shade of the type
        // color.
        if (DataUtils.INSTANCE.isSdk21OrLater()) {
            getWindow().setStatusBarColor(LabelFormatter.darkenColor(colorType.getColor()))
        }

        val resultDrawable = TransitionDrawable( arrayOf<Drawable>(colorPrimary, colorType))
        toolbar!!.setBackgroundDrawable(resultDrawable);
        resultDrawable.startTransition(RequestCodes.transitionDuration())
    }

    /**
     * A deleted category gets its name wrapped in the strikethrough pattern and parsed as HTML,
     * with the tag handler drawing the struck text; otherwise the plain name is used.
     */
    private fun updateTitle() {
        if (categoryDeleted) {
            val pattern = RequestCodes.strikethroughPattern()
            val strikethroughLabel = String.format(pattern, categoryName)
            setTitle(Html.fromHtml(strikethroughLabel, null, StrikethroughTagHandler()))
        } else {
            setTitle(categoryName)
        }
    }

    /**
     * Each field is written only if its key is present, so a missing extra keeps the default: id
     * 0, type 0, name null.
     */
    private fun readIntentExtras() {
        val extras = getIntent().getExtras()
        if (extras != null) {
            if (extras.containsKey(RequestCodes.extraCategoryId())) {
                categoryId = extras.getLong(RequestCodes.extraCategoryId())
            }
            if (extras.containsKey(RequestCodes.extraCategoryName())) {
                categoryName = extras.getString(RequestCodes.extraCategoryName())
            }
            if (extras.containsKey(RequestCodes.extraCategoryType())) {
                categoryType = extras.getInt(RequestCodes.extraCategoryType())
            }
        }
    }

    /**
     * Hides the amount, chart and both lists and shows their spinners. The chart container is not
     * touched in showContent; it becomes visible only when drawChart runs.
     */
    override protected fun showProgress() {
        amountView.setVisibility(View.GONE)
        chartContainer.setVisibility(View.GONE)
        amountProgress.setVisibility(View.VISIBLE)

        subcategoriesContainer.setVisibility(View.GONE)
        subcategoriesProgress.setVisibility(View.VISIBLE)

        transactionsContainer.setVisibility(View.GONE)
        transactionsProgress.setVisibility(View.VISIBLE)
    }

    override protected fun showContent() {
        amountView.setVisibility(View.VISIBLE)
        amountProgress.setVisibility(View.GONE)

        subcategoriesContainer.setVisibility(View.VISIBLE)
        subcategoriesProgress.setVisibility(View.GONE)

        transactionsContainer.setVisibility(View.VISIBLE)
        transactionsProgress.setVisibility(View.GONE)
    }

    private fun startSubcategory(subcategoryId: Long, subcategoryName: String) {
        SubcategoryActivity.start(this, RequestCodes.subcategoryRequestCode(), categoryId, subcategoryId, subcategoryName, categoryType)
    }

    private fun startEditTransaction(transactionId: Long) {
        EditTransactionActivity.start(this, RequestCodes.transactionRequestCode(), transactionId)
    }

    /**
     * zip emits only once all three sources have each emitted, so the content is bound in a single
     * pass. DataZipper packs the values into a list in a fixed order, and the success handler
     * unpacks them by index. The subscription is added to the base class's subscriptions.
     */
    private fun loadData() {
        showProgress()
        val sub = rx.Observable.zip(
                dataProvider.categoryRepository.findCategory(categoryId),
                dataProvider.categoryRepository.getCategoryPeriodsData(categoryId),
                dataProvider.transactionManager.newQueryBuilder().withCategoryId(categoryId).observe(),
                DataZipper
        ).subscribe(object : rx.functions.Action1<List<Any>> {
            override fun call(t: List<Any>) {
                showContent ()
                // bindPeriods goes first because it stores periodData, which bindCategory reads
                // for the subcategory amounts and percentages.
                bindPeriods (t[1] as List<CategoryPeriodData>)
                bindCategory(t[0] as Category)
                bindTransactions (t[2] as List<Transaction>)
            }
        }, object : rx.functions.Action1<Throwable> {
            // On failure the spinners are replaced by whatever content was already bound before
            // the error message is shown.
            override fun call(t: Throwable) {
                showContent ()
                showError (t.message)
            }
        });
        subscriptions.add(sub)
    }

    /**
     * Clears the old rows first, so repeated loads do not pile up duplicates; an empty list gets a
     * single no-data placeholder.
     */
    private fun bindTransactions(transactions: List<Transaction>) {
        transactionsContainer.removeAllViews()
        for (tr in transactions) {
            addTransactionView (tr)
        }
        if (transactions.isEmpty()) {
            val empty = View.inflate(this, R.layout.view_no_data, null)
            transactionsContainer.addView(empty)
        }
    }

    /**
     * Rebuilds the subcategory rows. A deleted subcategory is skipped unless showDeleted is true.
     * The current period's total, or 0.0 if no period data is stored, is passed to each row to
     * size its share bar.
     */
    private fun bindCategory(category: Category) {
        categoryDeleted = category.getDeleted()
        updateTitle()
        subcategoriesContainer.removeAllViews()

        var periodAmount : Double = 0.0
        periodData ?.let {
            periodAmount = it.getAmount()
        }

        val subcategories = category.subcategories;
        for (sub in subcategories.filter { !it.deleted || showDeleted }) {
            addSubcategoryView (sub, periodAmount)
        }

        // The placeholder check uses the full subcategory list, not the filtered one.
        if (subcategories.isEmpty()) {
            val empty = View.inflate(this, R.layout.view_no_data, null)
            subcategoriesContainer.addView(empty)
        }
    }

    /**
     * Inflates one transaction row. Tapping it opens the editor for that transaction's id. Type 0
     * gets the expense icon and type 1 the income icon; any other type gets no icon.
     */
    private fun addTransactionView(transaction: Transaction) {
        val tv = View.inflate(this, R.layout.activity_category_transaction, null)
        tv.findViewById<View>(R.id.transaction).setOnClickListener {
            startEditTransaction(transaction.getId()!!)
        }
        val sourceAccountView = tv.findViewById(R.id.source_account) as TextView
        sourceAccountView.setText(transaction.sourceAccount.getName())
        if (transaction.type == 0) {
            sourceAccountView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expense_transaction, 0)
        } else if (transaction.type == 1) {
            sourceAccountView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_income_transaction, 0)
        }
        val tags = tv.findViewById(R.id.tags_container) as LinearLayout
        tags.removeAllViews()
        for (tag in transaction.tags) {
            // Inflating with the container as root attaches the new label at once, so the last
            // child is the label just added for this tag.
            View.inflate(this, R.layout.fragment_transactions_tag, tags)
            val tagLabel = tags.getChildAt(tags.getChildCount() - 1) as TextView
            tagLabel.setText(tag.tag.getName())
        }
        val commentView = tv.findViewById(R.id.comment) as TextView
        val comment = transaction.comment
        // The comment line is shown only when the text is not null or blank; otherwise it is
        // removed from the layout so it takes no space.
        if (!comment.isNullOrBlank()) {
            commentView.setText(transaction.getComment())
            commentView.setVisibility(View.VISIBLE)
        } else {
            commentView.setVisibility(View.GONE)
        }
        val dateView = tv.findViewById(R.id.date) as TextView
        dateView.setText(dateFormatter.format(transaction.getDate()))
        val destCategoryName = tv.findViewById(R.id.dest_name) as TextView
        destCategoryName.setText(transaction.getCategoryDisplayName())
        val amountView = tv.findViewById(R.id.amount) as TextView
        // The amount is formatted in the source account's currency, not in the main currency used
        // for the header and subcategory rows.
        amountView.setText(LabelFormatter.formatAmount(transaction.amount, transaction.sourceAccount.getCurrencyCode()))
        transactionsContainer.addView(tv)
    }

    /**
     * Builds one subcategory row. The amount comes from the current period's map, keyed by
     * subcategory id, and shows "-" if there is no entry. The bar shows the share of the period
     * total as a whole percent: a period total of 200.0 with 50.0 for this subcategory gives 0.25,
     * then 25.0, then 25.
     */
    private fun addSubcategoryView(sub: Subcategory, periodAmount : Double) {
        val sv = View.inflate(this, R.layout.activity_category_subcategory, null)
        sv.findViewById<View>(R.id.subcategory).setOnClickListener {
            startSubcategory(sub.getId()!!, sub.getName())
        }
        val subcategoryNameView = sv.findViewById(R.id.name) as TextView
        // A deleted subcategory is only reachable here when showDeleted is on; its name is struck
        // through with the shared tag handler.
        if (sub.getDeleted()) {
            val strikethroughLabel = String.format(RequestCodes.strikethroughPattern(), sub.getName())
            subcategoryNameView.setText(Html.fromHtml(strikethroughLabel, null, tagHandler))
        } else {
            subcategoryNameView.setText(sub.getName())
        }
        val subcategoryAmount = periodData?.getSubcategoryAmounts()?.get(sub.getId())
        val subAmountText = if (subcategoryAmount == null) "-" else LabelFormatter.formatAmount(subcategoryAmount, currencyCode)
        val amountView = sv.findViewById(R.id.amount) as TextView
        amountView.setText(subAmountText)
        val progressView = sv.findViewById(R.id.amount_progress) as ProgressBar
        // The bar is hidden when the period total is 0 or negative or the subcategory has no
        // amount, which also keeps the division from using a zero total.
        if (periodAmount > 0 && subcategoryAmount != null) {
            progressView.setVisibility(View.VISIBLE);
            progressView.setMax(100);
            val relative = subcategoryAmount / periodAmount;
            val percent100 = (relative * 100.0);
            progressView.setProgress(DataUtils.INSTANCE.round(percent100, 0).toInt());
        } else {
            progressView.setVisibility(View.GONE);
        }
        subcategoriesContainer.addView(sv)
    }

    /**
     * Index 0 is treated as the current period: its date range and total fill the header. The
     * chart is drawn only when there is more than one period, so a single period leaves the chart
     * container hidden.
     */
    private fun bindPeriods(periodsData: List<CategoryPeriodData>) {
        val data = periodsData[0]
        periodData = data
        val timeFlags = DateUtils.FORMAT_SHOW_DATE;
        // Only the date is shown, so a range such as the first to the last day of a month is
        // formatted without times.
        val periodLabel = DateUtils.formatDateRange(this, data.getStartDate()!!.getTime(), data.getEndDate()!!.getTime(), timeFlags);
        periodView.setText(periodLabel);
        amountView.setText(LabelFormatter.formatAmount(data.getAmount(), currencyCode))
        if (periodsData.size > 1) {
            drawChart(periodsData)
        }
    }

    /**
     * Opens the transaction list filtered to this category and limited to the given period's start
     * and end dates.
     */
    private fun openFilteredTransactions(period: CategoryPeriodData) {
        val filter = CategoryFilter(categoryId)
        FilteredTransactionsActivity.start(this, RequestCodes.filteredRequestCode(), filter, getString(R.string.category_pattern, categoryName), period.getStartDate(), period.getEndDate())
    }

    private fun openNewTransaction() {
        // Category type 0 maps to transaction type 0; every other category type maps to 1.
        val transactionType = if (categoryType == 0) 0 else 1
        NewTransactionActivity.Builder().withType(transactionType).withCategory(categoryId).start(this, RequestCodes.transactionRequestCode())
    }

    /**
     * A tapped bar for a period with no subcategory amounts opens that period's filtered
     * transactions; otherwise it opens the subcategory report for the period.
     */
    private fun showPeriod (data : CategoryPeriodData) {
        if (data.getSubcategoryAmounts().isEmpty()) {
            openFilteredTransactions(data)
        } else {
            openSubcategoriesReport(data)
        }
    }

    private fun openSubcategoriesReport(period: CategoryPeriodData) {
        SubcategoriesReportActivity.start(this, RequestCodes.subcategoriesReportRequestCode(), categoryId, categoryName!!, period.getStartDate()!!, period.getEndDate()!!, categoryType)
    }
    
    private fun openCategoryReport () {
        CategoryReportActivity.start(this, RequestCodes.categoryReportRequestCode(), categoryId, categoryName, categoryType)
    }

    /**
     * Same filter as the per-period list but with null dates, so the list is not limited by
     * period.
     */
    private fun openAllTransactions() {
        val filter = CategoryFilter(categoryId)
        FilteredTransactionsActivity.start(this, RequestCodes.filteredRequestCode(), filter, getString(R.string.category_pattern, categoryName), null, null)
    }

    private fun showCreateSubcategoryDialog() {
        val dialog = SubcategoryDialog.newInstance(categoryId);
        // After the dialog saves, a toast is shown and the whole screen reloads, so the new
        // subcategory gets its row.
        dialog.onSaved = {
            Toast.makeText(this, R.string.subcategory_was_saved, Toast.LENGTH_SHORT).show()
            loadData()
        }
        dialog.show(getFragmentManager(), "dialog")
    }

    /**
     * Every branch that sees RESULT_OK also sets RESULT_OK on this screen, so the fragment that
     * started it learns that data changed. Codes this method does not handle go to the base class.
     */
    override protected fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCodes.editCategoryRequestCode()) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK)
                // A deleted category closes this screen. Otherwise a returned name replaces the
                // current one before the reload, and loadData rebuilds the title through
                // bindCategory.
                if (data != null && data.getBooleanExtra(RequestCodes.EXTRA_DELETED, false)) {
                    finish ()
                } else {
                    if (data != null ) {
                        val newCategoryName = data.getStringExtra(RequestCodes.nameExtra())
                        if (newCategoryName != null) {
                            categoryName = newCategoryName
                        }
                    }
                    loadData()
                }
            }
        } else if (requestCode == RequestCodes.transactionRequestCode()) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK)
                loadData()
            }
        } else if (requestCode == RequestCodes.subcategoryRequestCode()) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK)
                loadData()
            }
            // After returning from the subcategory, filtered-list and category-report screens, any
            // highlighted bar is cleared whatever the result.
            amountsChart.highlightValues(null)
        } else if (requestCode == RequestCodes.filteredRequestCode()) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK)
                loadData()
            }
            amountsChart.highlightValues(null)
        } else if (requestCode == RequestCodes.categoryReportRequestCode()) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK)
                loadData()
            }
            amountsChart.highlightValues(null)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override public fun onCreateOptionsMenu(menu: Menu): Boolean {
        getMenuInflater().inflate(R.menu.activity_category, menu)

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Only one of the two items is visible at a time, chosen by the current showDeleted value.
     */
    override public fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(R.id.show_deleted).setVisible(!showDeleted)
        menu.findItem(R.id.hide_deleted).setVisible(showDeleted)
        return super.onPrepareOptionsMenu(menu);
    }

    override public fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.getItemId() == R.id.edit) {
            openEditCategory()
            return true
        } else if (item.getItemId() == R.id.show_deleted) {
            showDeleted()
            return true
        } else if (item.getItemId() == R.id.hide_deleted) {
            hideDeleted()
            return true;
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Clears the flag, reloads so deleted subcategories drop out, and invalidates the menu so
     * onPrepareOptionsMenu swaps the visible item.
     */
    private fun hideDeleted() {
        Toast.makeText(this, R.string.deleted_subcategories_was_hidden, Toast.LENGTH_SHORT).show()
        showDeleted = false
        loadData()
        supportActionBar?.invalidateOptionsMenu()
    }

    /**
     * Mirror of hideDeleted: sets the flag, reloads so deleted subcategories come back, and
     * refreshes the menu.
     */
    private fun showDeleted() {
        Toast.makeText(this, R.string.deleted_subcategories_was_shown, Toast.LENGTH_SHORT).show()
        showDeleted = true
        loadData()
        supportActionBar?.invalidateOptionsMenu()
    }

    private fun openEditCategory() {
        EditCategoryActivity.startWithId(this, RequestCodes.editCategoryRequestCode(), categoryId)
    }

    /**
     * Combines the three zipped values in source order: category, period list, transactions.
     * loadData's success handler reads them back by index 0, 1 and 2, so the order here and there
     * must match.
     */
    private object DataZipper : rx.functions.Func3<Any, Any, Any, List<Any>> {
        override fun call(t1: Any, t2: Any, t3: Any): List<Any> {
            return combine(t1 as Category, t2 as List<CategoryPeriodData>, t3 as List<Transaction>)
        }

        private fun combine(category: Category, periodsData: List<CategoryPeriodData>, transactions: List<Transaction>): List<Any> {
            return listOf(category, periodsData, transactions)
        }
    }

    /**
     * Reverses the period list in place so that index 0, the current period in bindPeriods,
     * becomes the right-most bar. bindPeriods has already stored that entry before calling this.
     * Each bar's x is its index, and the same float is the key for its date label.
     */
    private fun drawChart(periods: List<CategoryPeriodData>) {
        val values : ArrayList<BarEntry> = ArrayList<BarEntry>();
        val labels = hashMapOf<Float, String>()
        Collections.reverse(periods)
        for(i in  0.until(periods.size)) {
            val data = periods.get(i);
            val label = DateUtils.formatDateRange(this, data.getStartDate()!!.getTime(), data.getEndDate()!!.getTime(), DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH);
            labels.put(i.toFloat(), label);
            // The period object is attached as the entry's data, and the chart's selection
            // listener reads it back.
            values.add(BarEntry(i.toFloat(), data.getAmount().toFloat(), data));
        }

        val categoryDataSet = BarDataSet(values, categoryName);
        categoryDataSet.setColor(getResources().getColor(if (categoryType == 0) R.color.toolbar_expense_color else R.color.toolbar_income_color))

        val chartDataSets = ArrayList<IBarDataSet>();
        chartDataSets.add(categoryDataSet);
        val data = BarData(chartDataSets);
        data.setValueTextSize(10f);

        val xAxis = amountsChart.getXAxis()
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)
        xAxis.setDrawGridLines(false)
        xAxis.setValueFormatter(AxisLabelFormatter(labels));

        val left = amountsChart.getAxisLeft();
        left.setDrawLabels(false)

        val legend = amountsChart.getLegend();
        legend.setEnabled(false)

        val right = amountsChart.getAxisRight();
        right.setDrawGridLines(false)
        // Asks for up to 8 right-axis labels without forcing that exact count.
        right.setLabelCount (8, false);
        right.setSpaceTop(15f); // set space between the bar and the top edge of the graph display.

        // The average is the plain mean of all drawn periods, rounded to 2 places. For example,
        // amounts 30, 60 and 90 give 180 / 3 = 60.0. The same value feeds the text below the chart
        // and the limit line.
        var totalAmount = 0.0
        for (period in periods) {
            totalAmount += period.getAmount()
        }

        val average = totalAmount / periods.size;
        val roundedAverage = DataUtils.INSTANCE.round(average, 2)
        val averageLabel = LabelFormatter.formatAmount(roundedAverage, currencyCode)
        averageAmount.setText (getString(R.string.average_amount_pattern, averageLabel))

        // Old limit lines are removed first, so a reload does not stack a second average line on
        // the chart.
        right.removeAllLimitLines()
        val averageLimit = LimitLine(DataUtils.INSTANCE.toFloat(roundedAverage), getString(R.string.average));

        val averageLimitColor = getResources().getColor(if (categoryType == 0) R.color.toolbar_expense_color else R.color.toolbar_income_color)
        // The line uses a darker shade of the bar color so it stands out against the bars.
        averageLimit.setLineColor(LabelFormatter.darkenColor(averageLimitColor))
        averageLimit.setTextSize(10f);
        right.addLimitLine(averageLimit);

        // set data
        amountsChart.animateY(1000);
        chartContainer.setVisibility(View.VISIBLE)
        amountsChart.setData(data);
    }

    /**
     * Looks up the label by the exact float x value. Any axis position that is not one of the bar
     * indices 0f, 1f, 2f and so on has no key and gets an empty string, so no label is drawn
     * there.
     */
    private class AxisLabelFormatter (val labels : Map<Float, String>) : IAxisValueFormatter {
        override fun getFormattedValue(value: Float, axis: AxisBase?): String {
            return labels.get(value) ?: ""
        }

    }
}
