/*
 * Shows expense or income shares by category for a date range, optionally narrowed by a
 * transaction filter. onCreate first takes the range, type and filter from the launching intent,
 * then lets saved state override them. It then builds the toolbar type spinner, the period spinner
 * and the filter banner, and adds the report fragment for the type. Changing the period, a date,
 * the filter or the type either reloads the fragment in content_frame or swaps it. Tapping a
 * category opens a drill-down screen, and when one of those returns as a change, the report
 * reloads and RESULT_OK is passed on to this screen's caller.
 */
package com.fenladex.money.ui.activity

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Fragment
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.text.Html
import android.text.format.DateFormat
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import com.fenladex.money.R
import com.fenladex.money.data.DataUtils
import com.fenladex.money.data.filter.CategoryFilter
import com.fenladex.money.data.filter.FilterResult
import com.fenladex.money.data.filter.TransactionFilter
import com.fenladex.money.data.filter.TransactionFilterCodec
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.fragment.CategoriesReportFragment
import com.fenladex.money.ui.fragment.ExpenseCategoriesReportFragment
import com.fenladex.money.ui.fragment.FilterFragment
import com.fenladex.money.ui.fragment.IncomeCategoriesReportFragment
import com.fenladex.money.ui.grouping.GroupingBase
import com.fenladex.money.ui.widget.adapter.Period
import com.fenladex.money.ui.widget.adapter.ReportPeriodTypeAdapter
import java.util.Calendar
import java.util.Date

/**
 * Expense or income shares by category for a period. The type is chosen in the toolbar, the
 * period below it; the shown report fragment reads both, and the filter, from here. Opened with a
 * range (and possibly a filter with its description) it shows that range as a custom period.
 */
class CategoriesReportActivity : ProgressActivity("CategoriesReportActivity") {

    /**
     * The two tags let showReportFragment find an already added expense or income fragment instead
     * of creating a second one.
     */
    companion object {
        private const val EXPENSE_TAG = "expense"
        private const val INCOME_TAG = "income"

        /**
         * These keys are used only for saved instance state; the intent extras use the names from
         * RequestCodes.
         */
        private const val fromKey = "from"
        private const val toKey = "to"
        private const val typeKey = "type"
        private const val filterKey = "filter"
        private const val filterDescriptionKey = "filter_description"

        /**
         * Opens the expense report for the current period.
         */
        fun start(fragment: Fragment, requestCode: Int) {
            // With no extras, fromTime and toTime stay null, so setupPeriodSpinner selects the
            // current period, and reportType stays 0, the expense report.
            fragment.startActivityForResult(Intent(fragment.activity, CategoriesReportActivity::class.java), requestCode)
        }

        /**
         * Passes a range and type but no filter. readExtras reads any type other than 1 as
         * expense.
         */
        fun start(fragment: Fragment, requestCode: Int, from: Date, to: Date, type: Int) {
            val intent = Intent(fragment.activity, CategoriesReportActivity::class.java)
            putRange(intent, from, to, type)
            fragment.startActivityForResult(intent, requestCode)
        }

        /**
         * The filter narrows the report; its HTML description is shown above it, and tapping the
         * description drops the filter.
         */
        fun start(activity: Activity, requestCode: Int, from: Date, to: Date, type: Int,
                  filter: TransactionFilter?, descriptionHtml: String?) {
            val intent = Intent(activity, CategoriesReportActivity::class.java)
            putRange(intent, from, to, type)
            // A description is stored only together with a filter; one passed without a filter is
            // dropped.
            if (filter != null) {
                intent.putExtra(RequestCodes.extraFilter, TransactionFilterCodec.encode(filter))
                if (descriptionHtml != null) {
                    intent.putExtra(RequestCodes.extraTitle, descriptionHtml)
                }
            }
            activity.startActivityForResult(intent, requestCode)
        }

        private fun putRange(intent: Intent, from: Date, to: Date, type: Int) {
            // Both bounds travel as epoch milliseconds, which readExtras reads back with getLong.
            intent.putExtra(RequestCodes.fromExtra(), from.time)
            intent.putExtra(RequestCodes.toExtra(), to.time)
            intent.putExtra(RequestCodes.typeExtra(), type)
        }
    }

    /**
     * Set from the extras and then from saved state; null means that bound was not given.
     */
    private var fromTime: Long? = null
    private var toTime: Long? = null
    /** 0 expense, 1 income */
    private var reportType = 0

    /**
     * These two calendars hold the range actually in use. Both start at the current moment and are
     * overwritten in setupPeriodSpinner before any report is shown.
     */
    private val fromCalendar = Calendar.getInstance()
    private val toCalendar = Calendar.getInstance()

    val fromDate: Date
        get() = fromCalendar.time

    val toDate: Date
        get() = toCalendar.time

    private var filter: TransactionFilter? = null
    private var filterDescription: String? = null
    /**
     * This is set only by the filter dialog's callback and is handed back to the dialog when it is
     * reopened, so the dialog can start from the previous choices.
     */
    private var filterInfo: FilterFragment.FilterState? = null

    fun getFilter(): TransactionFilter? {
        return filter
    }

    private var toolbarColor: ColorDrawable? = null
    private var typeSpinner: Spinner? = null
    private lateinit var fromDateView: TextView
    private lateinit var toDateView: TextView
    private lateinit var filterDescriptionView: TextView
    private lateinit var filterContainer: View

    override fun onCreate(savedInstanceState: Bundle?) {
        // Saved state is read after the extras, so it wins after a rotation.
        readExtras()
        restoreState(savedInstanceState)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_categories_report)
        setupToolbar()
        // The type spinner is added to the toolbar in place of the title.
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        setupTypeSpinner()
        // Seeded with the primary colour, so the first applyTypeColor fades from the primary
        // colour to the colour of the type.
        toolbarColor = ColorDrawable(resources.getColor(R.color.color_primary))
        applyTypeColor()

        fromDateView = findViewById(R.id.from_date) as TextView
        findViewById<View>(R.id.from_date_container).setOnClickListener { showFromDatePicker() }
        toDateView = findViewById(R.id.to_date) as TextView
        findViewById<View>(R.id.to_date_container).setOnClickListener { showToDatePicker() }

        filterDescriptionView = findViewById(R.id.filter_description) as TextView
        filterContainer = findViewById(R.id.filter_container)
        // Tapping the filter description drops the filter and reloads the report.
        filterContainer.setOnClickListener {
            filter = null
            filterContainer.visibility = View.GONE
            reloadReport()
        }
        // A filter restored from the extras or from saved state shows the banner at once; a null
        // description shows as empty text.
        if (filter != null) {
            filterDescriptionView.text = Html.fromHtml(filterDescription ?: "")
            filterContainer.visibility = View.VISIBLE
        }

        // The period spinner sets both calendars before the report fragment is added.
        setupPeriodSpinner()
        showReportFragment()
    }

    private fun readExtras() {
        // Without extras, every field keeps its default.
        val extras = intent.extras ?: return
        if (extras.containsKey(RequestCodes.fromExtra())) {
            fromTime = extras.getLong(RequestCodes.fromExtra())
        }
        if (extras.containsKey(RequestCodes.toExtra())) {
            toTime = extras.getLong(RequestCodes.toExtra())
        }
        if (extras.containsKey(RequestCodes.typeExtra())) {
            // Only 1 selects income; for example, a type of 2 is read as 0, expense.
            reportType = if (extras.getInt(RequestCodes.typeExtra()) == 1) 1 else 0
        }
        val encodedFilter = extras.getString(RequestCodes.extraFilter)
        if (encodedFilter != null) {
            // The description is read only when a filter is present.
            filter = TransactionFilterCodec.decode(encodedFilter)
            filterDescription = extras.getString(RequestCodes.extraTitle)
        }
    }

    private fun restoreState(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(fromKey)) {
                fromTime = savedInstanceState.getLong(fromKey)
            }
            if (savedInstanceState.containsKey(toKey)) {
                toTime = savedInstanceState.getLong(toKey)
            }
            // If the key is absent, the default keeps the type taken from the extras.
            reportType = savedInstanceState.getInt(typeKey, reportType)
            // The key is saved even when there is no filter, with a null value. For example, if a
            // filter was passed in the extras, dropped by the user, and then the screen rotates,
            // the null here clears the filter again instead of letting the extras bring it back.
            if (savedInstanceState.containsKey(filterKey)) {
                val encodedFilter = savedInstanceState.getString(filterKey)
                filter = if (encodedFilter != null) TransactionFilterCodec.decode(encodedFilter) else null
                filterDescription = savedInstanceState.getString(filterDescriptionKey)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The calendars are saved rather than fromTime and toTime, so after a restore both bounds
        // are non-null and setupPeriodSpinner selects the custom entry with the saved dates.
        outState.putLong(fromKey, fromCalendar.timeInMillis)
        outState.putLong(toKey, toCalendar.timeInMillis)
        outState.putInt(typeKey, reportType)
        val current = filter
        outState.putString(filterKey, if (current != null) TransactionFilterCodec.encode(current) else null)
        outState.putString(filterDescriptionKey, filterDescription)
        super.onSaveInstanceState(outState)
    }

    private fun setupTypeSpinner() {
        val themedContext = supportActionBar!!.themedContext
        val items = arrayOf(getString(R.string.expense_label), getString(R.string.income_label))
        // The toolbar's themed context makes the spinner text match the toolbar styling.
        val adapter = ArrayAdapter<String>(themedContext, R.layout.activity_edit_transaction_type_view, android.R.id.text1, items)
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_1)
        val view = View.inflate(themedContext, R.layout.view_toolbar_spinner, null)
        val spinner = view.findViewById(R.id.spinner) as Spinner
        typeSpinner = spinner
        spinner.adapter = adapter
        // The selection is set before the listener is attached. The listener also compares against
        // reportType, so a callback for the already selected position does nothing.
        spinner.setSelection(reportType)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Position 0 is expense; any other position is income.
                val type = if (position == 0) 0 else 1
                // Without this check, reselecting the same type would replay the colour fade and
                // look up the fragment again.
                if (type != reportType) {
                    reportType = type
                    applyTypeColor()
                    showReportFragment()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }
        toolbar!!.addView(view)
    }

    /**
     * The toolbar fades to the expense or income colour; the status bar takes a darker shade.
     */
    private fun applyTypeColor() {
        val drawable = ColorDrawable(resources.getColor(if (reportType == 0) R.color.toolbar_expense_color else R.color.toolbar_income_color))
        if (DataUtils.INSTANCE.isSdk21OrLater()) {
            window.statusBarColor = LabelFormatter.darkenColor(drawable.color)
        }
        // The fade runs from the previous colour to the new one. toolbarColor then points at the
        // new drawable, so the next switch starts from it.
        val transition = TransitionDrawable(arrayOf<Drawable?>(toolbarColor, drawable))
        toolbarColor = drawable
        toolbar!!.setBackgroundDrawable(transition)
        transition.startTransition(RequestCodes.transitionDuration())
    }

    private fun setupPeriodSpinner() {
        val customPeriodContainer = findViewById<View>(R.id.custom_period_container)
        val spinner = findViewById(R.id.period_type) as Spinner
        val adapter = ReportPeriodTypeAdapter(this)
        spinner.adapter = adapter
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The custom entry keeps the current calendars and only shows the date fields with
                // their labels.
                val p = adapter.itemAt(position)
                if (p.isCustom) {
                    customPeriodContainer.visibility = View.VISIBLE
                    updateFromDateLabel()
                    updateToDateLabel()
                } else {
                    customPeriodContainer.visibility = View.GONE
                    // A preset period replaces both bounds; the custom entry keeps them.
                    fromCalendar.timeInMillis = p.start.time
                    toCalendar.timeInMillis = p.end.time
                }
                // Every selection reloads, including the one made during setup. reloadReport does
                // nothing until a report fragment sits in content_frame.
                reloadReport()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }

        // The current period supplies the default bounds as a pair of start and end dates.
        val current = app.dataSession.currentRange()
        if (fromTime == null && toTime == null) {
            // No range given: the current period, the first entry.
            fromCalendar.time = current.first
            toCalendar.time = current.second
            customPeriodContainer.visibility = View.GONE
            spinner.setSelection(0)
        } else {
            // A given range is shown as the custom period; a missing bound comes from the current
            // period.
            fromCalendar.timeInMillis = fromTime ?: current.first.time
            // A missing bound is filled from the current period; for example, if only "from" was
            // passed, "to" becomes the current period's end.
            toCalendar.timeInMillis = toTime ?: current.second.time
            // The last adapter entry is taken to be the custom period.
            spinner.setSelection(adapter.count - 1)
            customPeriodContainer.visibility = View.VISIBLE
            updateFromDateLabel()
            updateToDateLabel()
        }
    }

    private fun showFromDatePicker() {
        // The dialog opens on the current start date.
        DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, year, month, day ->
            fromCalendar.set(year, month, day)
            // The range starts at the beginning of the chosen day.
            fromCalendar.set(Calendar.HOUR_OF_DAY, 0)
            // set(year, month, day) leaves the time of day untouched, so it is reset to midnight
            // here.
            fromCalendar.clear(Calendar.MINUTE)
            fromCalendar.clear(Calendar.SECOND)
            fromCalendar.clear(Calendar.MILLISECOND)
            updateFromDateLabel()
            reloadReport()
        }, fromCalendar.get(Calendar.YEAR), fromCalendar.get(Calendar.MONTH), fromCalendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun showToDatePicker() {
        DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, year, month, day ->
            toCalendar.set(year, month, day)
            // The range ends at the last millisecond of the chosen day, so that day is included.
            toCalendar.set(Calendar.HOUR_OF_DAY, 23)
            toCalendar.set(Calendar.MINUTE, 59)
            toCalendar.set(Calendar.SECOND, 59)
            toCalendar.set(Calendar.MILLISECOND, 999)
            updateToDateLabel()
            reloadReport()
        }, toCalendar.get(Calendar.YEAR), toCalendar.get(Calendar.MONTH), toCalendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun updateFromDateLabel() {
        // Formats with the user's system date format.
        fromDateView.text = DateFormat.getDateFormat(this).format(fromCalendar.time)
    }

    private fun updateToDateLabel() {
        toDateView.text = DateFormat.getDateFormat(this).format(toCalendar.time)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_categories_report, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.filter) {
            showFilterDialog()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showFilterDialog() {
        // The callback receives the new filter and the dialog state. The filter's description is
        // used both for the banner and for saved state.
        FilterFragment.create({ f, s ->
            filterInfo = s
            filter = f
            filterDescription = f.description
            filterDescriptionView.text = Html.fromHtml(f.description)
            filterContainer.visibility = View.VISIBLE
            reloadReport()
        }, filterInfo).show(fragmentManager, "dialog")
    }

    /**
     * Shows the fragment of the current type, reusing one already added under its tag.
     */
    private fun showReportFragment() {
        // The tag follows the current type. A fragment already added under that tag, for example
        // one restored after rotation, is reused as it is.
        val tag = if (reportType == 0) EXPENSE_TAG else INCOME_TAG
        if (fragmentManager.findFragmentByTag(tag) == null) {
            val fragment = if (reportType == 0) ExpenseCategoriesReportFragment() else IncomeCategoriesReportFragment()
            replaceFragment(R.id.content_frame, fragment, tag)
        }
    }

    private fun reloadReport() {
        // Only a CategoriesReportFragment in content_frame is reloaded; anything else is left
        // untouched.
        val fragment = fragmentManager.findFragmentById(R.id.content_frame)
        if (fragment is CategoriesReportFragment) {
            fragment.reload()
        }
    }

    /**
     * A category with subcategories opens its subcategory breakdown, any other its transactions
     * for the period, narrowed by the current filter when there is one.
     */
    fun openCategory(group: GroupingBase.ReportGroup, type: Int) {
        // The subcategory screen receives the range and type but not the current filter.
        if (group.subgroups.isNotEmpty()) {
            SubcategoriesReportActivity.start(this, RequestCodes.SUBCATEGORIES_REPORT_REQUEST_CODE,
                    group.id, group.title, fromDate, toDate, type)
            return
        }
        // Without another filter, the category filter is used alone, with the category name as its
        // title.
        var transactionFilter: TransactionFilter = CategoryFilter(group.id)
        var title = getString(R.string.category_pattern, group.title)
        val current = filter
        // Only a FilterResult filter is combined with the category; any other filter type leaves
        // the category filter alone. The combined filter's description then replaces the title.
        if (current is FilterResult) {
            val combined = current.append(transactionFilter, title)
            transactionFilter = combined
            title = combined.description
        }
        FilteredTransactionsActivity.start(this, RequestCodes.FILTERED_TRANSACTIONS_REQUEST_CODE,
                transactionFilter, title, fromDate, toDate)
    }

    /**
     * A changed transaction may change the shares, so the report reloads and the caller is told.
     * The transaction list returns no result of its own, so its return always counts as a change.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // From the subcategory screen, only RESULT_OK counts as a change.
        if (requestCode == RequestCodes.SUBCATEGORIES_REPORT_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK)
                reloadReport()
            }
        } else if (requestCode == RequestCodes.FILTERED_TRANSACTIONS_REQUEST_CODE) {
            setResult(Activity.RESULT_OK)
            reloadReport()
        } else {
            // Other request codes go to the base class.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
