/*
 * Runs a dialog where the user picks accounts, expense categories and income categories, and turns
 * those picks into a transaction filter plus an HTML summary. onViewCreated binds the views and
 * then calls loadData, which fetches the three lists together, adds one checkbox row per item and
 * re-applies any FilterState passed to create. On OK, applyFilter reads the checkboxes into an
 * account filter, an OR of the expense and income filters, a summary and a fresh FilterState,
 * hands them to the callback and dismisses. Each "all" checkbox hides its list, and while it is
 * checked the per-item boxes under it are ignored.
 */
package com.fenladex.money.ui.fragment

import android.os.Bundle
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import com.fenladex.money.R
import com.fenladex.money.data.dao.Account
import com.fenladex.money.data.dao.Category
import com.fenladex.money.data.filter.AccountFilter
import com.fenladex.money.data.filter.AllowAllFilter
import com.fenladex.money.data.filter.CategoryFilter
import com.fenladex.money.data.filter.FilterResult
import com.fenladex.money.data.filter.OrFilter
import com.fenladex.money.data.filter.TransactionFilter
import com.fenladex.money.data.filter.TransactionTypeFilter

class FilterFragment : BaseDialogFragment() {
    /**
     * Set only by create; receives the built result and a snapshot of the check states so the
     * caller can pass that snapshot back next time.
     */
    private var applyCallback: ((FilterResult, FilterState) -> Unit)? = null
    /**
     * Earlier selection to re-apply after the lists load; null leaves every box as the layout
     * inflates it.
     */
    private var filterState: FilterState? = null

    private var allAccountsCheck: CheckBox? = null
    private var accountsContainer: LinearLayout? = null

    private var allExpenseCheck: CheckBox? = null
    private var expenseContainer: LinearLayout? = null

    private var allIncomeCheck: CheckBox? = null
    private var incomeContainer: LinearLayout? = null

    /**
     * Each pair links a loaded item to its row checkbox; the filter, summary and state builders
     * read these lists to find the chosen ids and names.
     */
    private val accountItems = ArrayList<Pair<Account, CheckBox>>()
    private val expenseItems = ArrayList<Pair<Category, CheckBox>>()
    private val incomeItems = ArrayList<Pair<Category, CheckBox>>()

    /**
     * Appends rows in list order; the container must already be bound, which onViewCreated does
     * before it calls loadData.
     */
    private fun addAccountViews(accounts: List<Account>) {
        for (account in accounts) {
            val view = View.inflate(activity, R.layout.fragment_filter_item, null)
            val itemCheck = view.findViewById<View>(R.id.item_check) as CheckBox
            itemCheck.text = account.name
            accountItems.add(Pair(account, itemCheck))
            accountsContainer!!.addView(view)
        }
    }

    private fun addExpenseViews(categories: List<Category>) {
        for (category in categories) {
            val view = View.inflate(activity, R.layout.fragment_filter_item, null)
            val itemCheck = view.findViewById<View>(R.id.item_check) as CheckBox
            itemCheck.text = category.name
            expenseItems.add(Pair(category, itemCheck))
            expenseContainer!!.addView(view)
        }
    }

    private fun addIncomeViews(categories: List<Category>) {
        for (category in categories) {
            val view = View.inflate(activity, R.layout.fragment_filter_item, null)
            val itemCheck = view.findViewById<View>(R.id.item_check) as CheckBox
            itemCheck.text = category.name
            incomeItems.add(Pair(category, itemCheck))
            incomeContainer!!.addView(view)
        }
    }

    /**
     * Observable.zip waits until all three sources have emitted and combines them through
     * ListCombiner, so the rows appear together or not at all; if any source fails, the error
     * branch shows the content without adding rows and shows the message.
     */
    private fun loadData() {
        showProgress()
        // category type 0 = expense, 1 = income
        val s = rx.Observable.zip(
                dataManager.accountRepository.getAccounts(),
                dataManager.categoryRepository.getCategoriesFiltered(0),
                dataManager.categoryRepository.getCategoriesFiltered(1),
                ListCombiner)
                .subscribe({ lists ->
                    addAccountViews(lists[0] as List<Account>)
                    // These casts depend on ListCombiner's fixed order: accounts, then expense
                    // categories, then income categories.
                    addExpenseViews(lists[1] as List<Category>)
                    addIncomeViews(lists[2] as List<Category>)
                    // Must run after the rows exist, or the per-item loops below find nothing to
                    // check.
                    restoreCheckStates()
                    showContent()
                }, { throwable ->
                    showContent()
                    showMessage(throwable.message)
                })
        subscriptions.add(s)
    }

    /**
     * Setting an "all" box also fires its listener, which hides or shows the matching list. For
     * example, with allAccounts false and accountIds [3], the "all accounts" box is cleared, the
     * list is shown and only the account with id 3 is checked.
     */
    private fun restoreCheckStates() {
        val fs = filterState
        if (fs != null) {
            if (fs.allAccounts) {
                allAccountsCheck!!.isChecked = true
            } else {
                allAccountsCheck!!.isChecked = false
                for (item in accountItems) {
                    item.second.isChecked = fs.accountIds.contains(item.first.id)
                }
            }

            if (fs.allExpenses) {
                allExpenseCheck!!.isChecked = true
            } else {
                allExpenseCheck!!.isChecked = false
                for (item in expenseItems) {
                    item.second.isChecked = fs.expenseIds.contains(item.first.id)
                }
            }

            if (fs.allIncomes) {
                allIncomeCheck!!.isChecked = true
            } else {
                allIncomeCheck!!.isChecked = false
                for (item in incomeItems) {
                    item.second.isChecked = fs.incomeIds.contains(item.first.id)
                }
            }

        }
    }

    /**
     * The account filter and the type filter are stored separately on the result; the type filter
     * ORs the expense side with the income side, so a transaction can pass through either one.
     */
    private fun applyFilter() {
        val result = FilterResult()
        result.addFilter(buildAccountFilter())
        result.addSummary(buildAccountSummary())

        val typeFilter = OrFilter()
        typeFilter.addFilter(buildExpenseFilter())
        typeFilter.addFilter(buildIncomeFilter())
        result.typeFilter = typeFilter
        result.summary = buildSummaryHtml()

        val filterState = buildFilterState()
        // create accepts a null callback, and the callback is not kept when the dialog is recreated,
        // so OK only closes the dialog when there is none.
        applyCallback?.invoke(result, filterState)
        dismiss()
    }

    /**
     * Mirrors restoreCheckStates: ids are recorded only when the matching "all" box is off, so
     * with it on the id list stays empty.
     */
    private fun buildFilterState(): FilterState {
        val state = FilterState()

        if (allAccountsCheck!!.isChecked) {
            state.allAccounts = true
        } else {
            state.allAccounts = false
            for (item in accountItems.filter { it.second.isChecked }) {
                state.accountIds.add(item.first.id)
            }
        }

        if (allExpenseCheck!!.isChecked) {
            state.allExpenses = true
        } else {
            state.allExpenses = false
            for (item in expenseItems.filter { it.second.isChecked }) {
                state.expenseIds.add(item.first.id)
            }
        }

        if (allIncomeCheck!!.isChecked) {
            state.allIncomes = true
        } else {
            state.allIncomes = false
            for (item in incomeItems.filter { it.second.isChecked }) {
                state.incomeIds.add(item.first.id)
            }
        }

        return state
    }

    /**
     * Joins the expense and income summaries with a break only when both are non-empty; for
     * example, a non-empty expense part and an empty income part give just the expense part, and
     * with both "all" boxes checked the result is empty.
     */
    private fun buildSummaryHtml(): String {
        val builder = StringBuilder()
        builder.append(buildExpenseSummary())
        val incomeSummary = buildIncomeSummary()
        if (incomeSummary.isNotBlank()) {
            if (builder.isNotEmpty()) {
                builder.append("<br/>")
            }
            builder.append(incomeSummary)
        }
        return builder.toString()
    }

    /**
     * Empty when "all incomes" is checked. Otherwise it joins the checked names with ", ", and
     * falls back to the no_data string when none are checked, so the labelled line still appears
     * and shows that nothing was picked.
     */
    private fun buildIncomeSummary(): String {
        val builder = StringBuilder()
        if (!allIncomeCheck!!.isChecked) {
            for (item in incomeItems.filter { it.second.isChecked }) {
                if (builder.isNotEmpty()) builder.append(", ")
                builder.append(item.first.name)
            }
            if (builder.isEmpty()) {
                builder.append(getString(R.string.no_data))
            }
        }
        return if (builder.isNotEmpty()) "<strong>" + getString(R.string.income_label) + "</strong>: " + builder.toString() else ""
    }

    /**
     * Same scheme as buildIncomeSummary, applied to expense categories under the expense label.
     */
    private fun buildExpenseSummary(): String {
        val builder = StringBuilder()
        if (!allExpenseCheck!!.isChecked) {
            for (item in expenseItems.filter { it.second.isChecked }) {
                if (builder.isNotEmpty()) builder.append(", ")
                builder.append(item.first.name)
            }
            if (builder.isEmpty()) {
                builder.append(getString(R.string.no_data))
            }
        }
        return if (builder.isNotEmpty()) "<strong>" + getString(R.string.expense_label) + "</strong>: " + builder.toString() else ""
    }

    /**
     * Same scheme for accounts; applyFilter stores this text separately from the type summary.
     */
    private fun buildAccountSummary(): String {
        val builder = StringBuilder()
        if (!allAccountsCheck!!.isChecked) {
            for (item in accountItems.filter { it.second.isChecked }) {
                if (builder.isNotEmpty()) builder.append(", ")
                builder.append(item.first.name)
            }
            if (builder.isEmpty()) {
                builder.append(getString(R.string.no_data))
            }
        }
        return if (builder.isNotEmpty()) "<strong>" + getString(R.string.accounts_title) + "</strong>: " + builder.toString() else ""
    }

    /**
     * With the "all" box checked, it matches by transaction type; otherwise it ORs one
     * CategoryFilter for each checked category, and the id!! throws if a checked category has a
     * null id.
     */
    private fun buildExpenseFilter(): TransactionFilter {
        return if (allExpenseCheck!!.isChecked) {
            // type 0 = expense
            TransactionTypeFilter(0)
        } else {
            val filter = OrFilter()
            for (item in expenseItems.filter { it.second.isChecked }) {
                filter.addFilter(CategoryFilter(item.first.id!!))
            }
            filter
        }
    }

    private fun buildIncomeFilter(): TransactionFilter {
        return if (allIncomeCheck!!.isChecked) {
            // type 1 = income
            TransactionTypeFilter(1)
        } else {
            val filter = OrFilter()
            for (item in incomeItems.filter { it.second.isChecked }) {
                filter.addFilter(CategoryFilter(item.first.id!!))
            }
            filter
        }
    }

    /**
     * With "all accounts" checked, the shared allow-all instance is used instead of an OR of the
     * checked accounts.
     */
    private fun buildAccountFilter(): TransactionFilter {
        return if (allAccountsCheck!!.isChecked) {
            AllowAllFilter.getInstance()
        } else {
            val filter = OrFilter()
            for (item in accountItems.filter { it.second.isChecked }) {
                filter.addFilter(AccountFilter(item.first.id!!))
            }
            filter
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_filter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dialog.setTitle(R.string.filter)

        allAccountsCheck = view.findViewById<View>(R.id.all_accounts) as CheckBox
        // These listeners use containers that are bound a few lines below; they fire only when a
        // checked state changes, which first happens in restoreCheckStates or by user action,
        // after binding.
        allAccountsCheck!!.setOnCheckedChangeListener { _, checked ->
            accountsContainer!!.visibility = if (checked) View.GONE else View.VISIBLE
        }

        allExpenseCheck = view.findViewById<View>(R.id.all_expense_categories) as CheckBox
        allExpenseCheck!!.setOnCheckedChangeListener { _, checked ->
            expenseContainer!!.visibility = if (checked) View.GONE else View.VISIBLE
        }

        allIncomeCheck = view.findViewById<View>(R.id.all_income_categories) as CheckBox
        allIncomeCheck!!.setOnCheckedChangeListener { _, checked ->
            incomeContainer!!.visibility = if (checked) View.GONE else View.VISIBLE
        }

        accountsContainer = view.findViewById<View>(R.id.accounts) as LinearLayout
        expenseContainer = view.findViewById<View>(R.id.expense) as LinearLayout
        incomeContainer = view.findViewById<View>(R.id.income) as LinearLayout

        val progressView = view.findViewById<View>(R.id.progress_bar)
        val contentView = view.findViewById<View>(R.id.content)
        // Handed to the base class before loadData, which calls showProgress and showContent.
        setViews(progressView, contentView)

        view.findViewById<View>(R.id.cancel_btn).setOnClickListener {
            dismiss()
        }

        view.findViewById<View>(R.id.ok_btn).setOnClickListener {
            applyFilter()
        }

        // Called last so that every checkbox and container it touches is already bound.
        loadData()
    }

    /**
     * Plain snapshot of the dialog's choices; each id list matters only while its "all" flag is
     * false.
     */
    class FilterState {
        var allAccounts = false
        val accountIds: MutableList<Long> = ArrayList()

        var allExpenses = false
        val expenseIds: MutableList<Long> = ArrayList()

        var allIncomes = false
        val incomeIds: MutableList<Long> = ArrayList()
    }

    companion object {
        /**
         * Both values are set on this instance only, not in a Bundle, so a recreated fragment
         * starts with a null filterState as well and restores no selection.
         */
        fun create(callback: ((FilterResult, FilterState) -> Unit)?, filterState: FilterState?): FilterFragment {
            val fragment = FilterFragment()
            fragment.applyCallback = callback
            fragment.filterState = filterState
            return fragment
        }
    }
}
