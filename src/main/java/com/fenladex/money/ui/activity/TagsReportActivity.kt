/*
 * Shows tag reports of expenses and income for a date range, with an optional transaction filter.
 * readExtras takes a start, an end and a report type from the launching intent, and restoreState
 * then overrides them with saved values. setupPeriodSpinner and the date pickers turn these into
 * fromCalendar and toCalendar, which fromDate, toDate and getFilter expose publicly. If the layout
 * contains the expense fragment, both reports are shown side by side. Otherwise a toolbar spinner
 * swaps a single fragment and recolours the toolbar. Changes to the period, dates or filter all
 * end in refreshFragments, and applyGroupFilter opens the transactions behind a tapped group.
 */
package com.fenladex.money.ui.activity

import android.annotation.TargetApi
import android.app.DatePickerDialog
import android.app.Fragment
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.os.Build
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
import com.fenladex.money.data.filter.AndFilter
import com.fenladex.money.data.filter.TagIdFilter
import com.fenladex.money.data.filter.FilterResult
import com.fenladex.money.data.filter.TransactionFilter
import com.fenladex.money.data.filter.TransactionTypeFilter
import com.fenladex.money.data.filter.WithoutTagTransactionFilter
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.fragment.ExpenseTagsReportFragment
import com.fenladex.money.ui.fragment.FilterFragment
import com.fenladex.money.ui.fragment.IncomeTagsReportFragment
import com.fenladex.money.ui.grouping.GroupingBase
import com.fenladex.money.ui.widget.adapter.Period
import com.fenladex.money.ui.widget.adapter.ReportPeriodTypeAdapter
import java.util.Calendar
import java.util.Date

public class TagsReportActivity : ProgressActivity("TagsReportActivity") {

    /**
     * The two tags identify the single-pane report fragments in the fragment manager, and the
     * three keys name the values written by onSaveInstanceState and read by restoreState.
     */
    companion object {
        private val EXPENSE_TAG = "expense"
        private val INCOME_TAG = "income"

        private val fromKey = "from"
        private val toKey = "to"
        private val typeKey = "type"

        /**
         * Passes no extras, so the range falls back to the data session's current range and the
         * report type stays 0.
         */
        public fun startForResult(fragment: android.app.Fragment, requestCode: Int) {
            val intent = Intent(fragment.activity, TagsReportActivity::class.java)
            fragment.startActivityForResult(intent, requestCode)
        }
    }

    private var expenseFragment: ExpenseTagsReportFragment? = null
    private var incomeFragment: IncomeTagsReportFragment? = null
    /**
     * Set in onCreate and true only when the layout itself contains the expense fragment.
     */
    private var twoPane = false

    private var typeSpinner: Spinner? = null

    /**
     * A start or end given by extras or saved state, with null meaning not supplied. If either is
     * non-null, the period spinner selects its last entry instead of the first.
     */
    private var fromTime: Long? = null
    private var toTime: Long? = null
    /**
     * Holds the report type (0 expense, 1 income) from the type extra or the saved type spinner
     * position.
     */
    private var initialReportType: Int? = null

    private var toolbarColor: ColorDrawable? = null
    /**
     * 0 shows the expense report and any other value shows income. It only affects the single-pane
     * layout, its toolbar colour and spinner.
     */
    private var reportType: Int = 0

    /**
     * These hold the current report range and are changed in place by the period spinner and both
     * date pickers. fromDate and toDate return a new Date built from them on each read.
     */
    private val fromCalendar = Calendar.getInstance()
    private val toCalendar = Calendar.getInstance()

    public val fromDate: Date
        get() {
            return fromCalendar.getTime()
        }

    public val toDate: Date
        get() {
            return toCalendar.getTime()
        }

    private var fromDateView: TextView? = null
    private var toDateView: TextView? = null
    private var filterDescriptionView: TextView? = null
    private var filterContainer: View? = null

    /**
     * Null means no user filter. The filter dialog sets it, and tapping the filter container
     * clears it again.
     */
    private var filter: TransactionFilter? = null

    public fun getFilter(): TransactionFilter? {
        return filter
    }

    /**
     * Dialog state handed back to the next FilterFragment.create call. It is stored even when the
     * dialog returns no filter.
     */
    private var filterInfo: FilterFragment.FilterState? = null

    private fun showFilterDialog() {
        FilterFragment.create({ f, s ->
            filterInfo = s
            // A null filter from the dialog leaves the current filter, its description and the
            // container untouched.
            if (f != null) {
                filter = f
                filterDescriptionView!!.setText(Html.fromHtml(f.getDescription()))
                filterContainer!!.setVisibility(View.VISIBLE)
                refreshFragments()
            }
        }, filterInfo)
                .show(getFragmentManager(), "dialog")
    }

    // Reloads the shown report fragments and drops the ones that are disposed
    private fun refreshFragments() {
        // Each fragment is reloaded if it is still live. Otherwise its reference is dropped so
        // that later refreshes skip it.
        val i = incomeFragment
        if (i != null) {
            if (!i.isDisposed()) {
                i.reload()
            } else {
                incomeFragment = null
            }
        } else {
            incomeFragment = null
        }
        val f = expenseFragment
        if (f != null) {
            if (!f.isDisposed()) {
                f.reload()
            } else {
                expenseFragment = null
            }
        } else {
            expenseFragment = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Extras are read first so that restoreState, called further down, can overwrite them with
        // the values saved before recreation.
        readExtras()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tags_report)
        // In the single-pane layout these lookups find nothing, which is what makes twoPane false.
        expenseFragment = getFragmentManager().findFragmentById(R.id.expense) as ExpenseTagsReportFragment?
        incomeFragment = getFragmentManager().findFragmentById(R.id.income) as IncomeTagsReportFragment?
        twoPane = expenseFragment != null
        restoreState(savedInstanceState)
        // A type from extras or saved state replaces the default 0 before the toolbar spinner and
        // showReportFragment read it.
        if (initialReportType != null) {
            reportType = initialReportType!!
        }
        setupToolbar()
        if (twoPane) {
            setTitle(R.string.tags_report_title)
        } else {
            getSupportActionBar()!!.setDisplayShowTitleEnabled(false)
            setupTypeSpinner()
            // Seeds the previous colour so the first applyTypeColor fades from the primary colour
            // to the type colour.
            toolbarColor = ColorDrawable(resources.getColor(R.color.color_primary))
            applyTypeColor()
        }
        fromDateView = findViewById(R.id.from_date) as TextView
        findViewById<View>(R.id.from_date_container).setOnClickListener { showFromDatePicker() }
        toDateView = findViewById(R.id.to_date) as TextView
        findViewById<View>(R.id.to_date_container).setOnClickListener { showToDatePicker() }

        filterDescriptionView = findViewById(R.id.filter_description) as TextView
        filterContainer = findViewById(R.id.filter_container)
        // Tapping the visible filter description removes the filter and reloads the reports
        // without it.
        filterContainer!!.setOnClickListener {
            filter = null
            filterContainer!!.setVisibility(View.GONE)
            refreshFragments()
        }

        // The range must be set before showReportFragment, so that the fragments are shown against
        // it.
        setupPeriodSpinner()
        showReportFragment()
    }

    private fun setupPeriodSpinner() {
        val customPeriodContainer = findViewById<View>(R.id.custom_period_container)
        val spinner = findViewById(R.id.period_type) as Spinner
        val adapter = ReportPeriodTypeAdapter(this)
        spinner.setAdapter(adapter)
        spinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (parent != null) {
                    val p = parent.getItemAtPosition(position) as Period
                    // For the custom entry, the calendars keep their current values and only the
                    // labels are redrawn.
                    if (p.isCustom) {
                        customPeriodContainer.setVisibility(View.VISIBLE)
                        updateFromDateLabel()
                        updateToDateLabel()
                    } else {
                        customPeriodContainer.setVisibility(View.GONE)
                        // Copies the preset's bounds into the calendars. The !! throws if a
                        // non-custom period has no start or end.
                        fromCalendar.setTimeInMillis(p.getStart()!!.getTime())
                        toCalendar.setTimeInMillis(p.getEnd()!!.getTime())
                    }
                    refreshFragments()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }

        })

        // The data session's current range, whose first and second are cast to Date.
        val pair = app.dataSession.currentRange()

        // With no bound supplied, the session range is used and the first entry is selected.
        // Otherwise each missing bound comes from the session; for example, a fromTime alone pairs
        // with the session's end.
        if (fromTime == null && toTime == null) {
            fromCalendar.setTimeInMillis((pair.first as Date).getTime())
            toCalendar.setTimeInMillis((pair.second as Date).getTime())
            customPeriodContainer.setVisibility(View.GONE)
            spinner.setSelection(0)
        } else {

            val from = if (fromTime != null) fromTime!! else (pair.first as Date).getTime()
            fromCalendar.setTimeInMillis(from)
            val to = if (toTime != null) toTime!! else (pair.second as Date).getTime()
            toCalendar.setTimeInMillis(to)
            // Selects the last adapter position and shows the custom date fields for the supplied
            // bounds.
            spinner.setSelection(adapter.getCount() - 1)
            customPeriodContainer.setVisibility(View.VISIBLE)
        }
    }

    /**
     * A report type is saved only when the toolbar type spinner exists, which happens only in the
     * single-pane layout.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        if (fromCalendar != null) {
            outState.putLong(fromKey, fromCalendar.getTimeInMillis())
        }
        if (toCalendar != null) {
            outState.putLong(toKey, toCalendar.getTimeInMillis())
        }
        if (typeSpinner != null) {
            outState.putInt(typeKey, typeSpinner!!.getSelectedItemPosition())
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * In single pane, a fragment already kept by the manager under its tag is reused, otherwise a
     * new one is made. Either way it is stored in the field so refreshFragments reaches it.
     */
    private fun showReportFragment() {
        if (!twoPane) {
            if (reportType == 0) {
                val f = this@TagsReportActivity.getFragmentManager().findFragmentByTag(EXPENSE_TAG)
                val expenseFragment = if (f != null) f as ExpenseTagsReportFragment else ExpenseTagsReportFragment()
                this@TagsReportActivity.expenseFragment = expenseFragment
                showFragment(expenseFragment, EXPENSE_TAG)
            } else {
                val f = this@TagsReportActivity.getFragmentManager().findFragmentByTag(INCOME_TAG)
                val incomeFragment = if (f != null) f as IncomeTagsReportFragment else IncomeTagsReportFragment()
                this@TagsReportActivity.incomeFragment = incomeFragment
                showFragment(incomeFragment, INCOME_TAG)
            }
        } else {
            // In two panes both fragments are already in the layout and only need reloading.
            refreshFragments()
        }
    }

    private fun showToDatePicker() {
        // The end is moved to 23:59:59.999 so the whole chosen day falls inside the range. Picking
        // 5 March gives 5 March 23:59:59.999.
        val listener = DatePickerDialog.OnDateSetListener { view, year, month, day ->
            toCalendar.set(year, month, day)
            toCalendar.set(Calendar.HOUR_OF_DAY, 23)
            toCalendar.set(Calendar.MINUTE, 59)
            toCalendar.set(Calendar.SECOND, 59)
            toCalendar.set(Calendar.MILLISECOND, 999)
            updateToDateLabel()
            refreshFragments()
        }
        // The dialog opens on the current end date. Calendar.MONTH is zero-based, as
        // DatePickerDialog expects.
        DatePickerDialog(this, listener, toCalendar.get(Calendar.YEAR), toCalendar.get(Calendar.MONTH), toCalendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun updateToDateLabel() {
        val dateFormat = DateFormat.getDateFormat(this)
        toDateView!!.setText(dateFormat.format(toCalendar.getTime()))
    }

    private fun showFromDatePicker() {
        val listener = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            fromCalendar.set(year, monthOfYear, dayOfMonth)
            fromCalendar.set(Calendar.HOUR_OF_DAY, 0)
            fromCalendar.clear(Calendar.MINUTE)
            fromCalendar.clear(Calendar.SECOND)
            fromCalendar.clear(Calendar.MILLISECOND)
            updateFromDateLabel()
            refreshFragments()
        }
        DatePickerDialog(this, listener, fromCalendar.get(Calendar.YEAR), fromCalendar.get(Calendar.MONTH), fromCalendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun updateFromDateLabel() {
        val dateFormat = DateFormat.getDateFormat(this)
        fromDateView!!.setText(dateFormat.format(fromCalendar.getTime()))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.getItemId() == R.id.filter) {
            showFilterDialog();
            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        getMenuInflater().inflate(R.menu.activity_tags_report, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Builds the toolbar spinner for expense (position 0) and income (position 1). Its selection
     * is set from reportType before the listener is attached.
     */
    private fun setupTypeSpinner() {
        val themedContext = getSupportActionBar()!!.getThemedContext()
        val items = arrayOf(getString(R.string.expense_label), getString(R.string.income_label))
        val adapter = ArrayAdapter<String>(themedContext, R.layout.activity_edit_transaction_type_view, android.R.id.text1, items)
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_1)
        val view = View.inflate(getSupportActionBar()!!.getThemedContext(), R.layout.view_toolbar_spinner, null)
        val s = view.findViewById(R.id.spinner) as Spinner
        typeSpinner = s
        s.setAdapter(adapter)
        s.setSelection(reportType)
        s.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Any position other than 0 maps to the income type 1.
                applyReportType(if (position == 0) 0 else 1);
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        })
        toolbar!!.addView(view)
    }

    /**
     * The status bar colour is only set after a runtime check for API 21 or later.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun applyTypeColor() {


        val drawable: ColorDrawable
        if (reportType == 0) {
            drawable = ColorDrawable(getResources().getColor(R.color.toolbar_expense_color))
        } else {
            drawable = ColorDrawable(getResources().getColor(R.color.toolbar_income_color))
        }
        if (DataUtils.INSTANCE.isSdk21OrLater()) {
            getWindow().setStatusBarColor(LabelFormatter.darkenColor(drawable.getColor()))
        }
        // Cross-fades from the previous toolbar colour to the new one, then keeps the new drawable
        // as the start of the next fade.
        val transition = TransitionDrawable(arrayOf<Drawable?>(toolbarColor, drawable))
        toolbarColor = drawable
        toolbar!!.setBackgroundDrawable(transition)
        transition.startTransition(RequestCodes.transitionDuration())
    }

    /**
     * Keys come from RequestCodes. A missing key leaves the matching field null, so later defaults
     * apply.
     */
    private fun readExtras() {
        val extras = getIntent().getExtras()
        if (extras != null) {
            if (extras.containsKey(RequestCodes.fromExtra())) {
                fromTime = extras.getLong(RequestCodes.fromExtra())
            }
            if (extras.containsKey(RequestCodes.toExtra())) {
                toTime = extras.getLong(RequestCodes.toExtra())
            }
            if (extras.containsKey(RequestCodes.typeExtra())) {
                initialReportType = extras.getInt(RequestCodes.typeExtra())
            }
        }
    }

    /**
     * Replaces the content frame only when no fragment with this tag exists yet, so a fragment
     * restored by the manager stays in place.
     */
    private fun showFragment(fragment: Fragment, tag: String) {
        val f = this@TagsReportActivity.getFragmentManager().findFragmentByTag(tag)
        if (f == null) {
            this@TagsReportActivity.replaceFragment(R.id.content_frame, fragment, tag)
        }
    }

    /**
     * A saved time of exactly 0 is treated as absent, and so is a saved type of -1, so the value
     * from extras or the default stays.
     */
    private fun restoreState(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            val f = savedInstanceState.getLong(fromKey, 0)
            if (f != 0L) {
                fromTime = f
            }
            val t = savedInstanceState.getLong(toKey, 0)
            if (t != 0L) {
                toTime = t
            }
            val type = savedInstanceState.getInt(typeKey, -1)
            if (type != -1) {
                initialReportType = type
            }
        }
    }

    private fun applyReportType(s: Int) {
        this@TagsReportActivity.reportType = s;
        applyTypeColor()
        showReportFragment()
    }

    /**
     * Builds a filter for a tapped report group and opens its transactions over the current range.
     * type is only used, and must be non-null, for the ids -1 and -2.
     */
    public fun applyGroupFilter(group: GroupingBase.ReportGroup, type: Int?) {
        var filter: TransactionFilter
        var description: String? = null
        // Group id -1 stands for transactions without a tag, -2 for all transactions of the type
        if (group.getId() == -1L) {
            val f = AndFilter()
            f.addFilter(WithoutTagTransactionFilter.getInstance())
            f.addFilter(TransactionTypeFilter(type!!))
            filter = f
        } else if (group.getId() == -2L) {
            filter = TransactionTypeFilter(type!!)
        } else {
            filter = TagIdFilter(group.getId())
            // The HTML description puts the tag_pattern text in bold, followed by the group title.
            description = "<strong>" + getString(R.string.tag_pattern, "</strong>" + group.getTitle());
        }
        // Only a FilterResult filter is combined with the group filter. For ids -1 and -2 an empty
        // description is passed to append, and the combined description is then used.
        if (this.filter is FilterResult) {
            val f = (this.filter as FilterResult).append(filter, description ?: "")
            filter = f
            description = f.getDescription()
        }
        FilteredTransactionsActivity.start(this, RequestCodes.filteredTransactionsRequestCode(), filter, description, fromCalendar.getTime(), toCalendar.getTime())
    }

    /**
     * On return from the filtered transactions, the reports are reloaded and RESULT_OK is set for
     * this activity's caller, whatever resultCode was.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCodes.filteredTransactionsRequestCode()) {
            setResult(RESULT_OK)
            refreshFragments()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

}
