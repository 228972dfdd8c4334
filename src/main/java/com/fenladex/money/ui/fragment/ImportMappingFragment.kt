/*
 * Second step of the transaction import wizard. It shows a summary of the chosen file and column
 * mapping, then loads accounts, expense categories and income categories together. It builds one
 * row for each mapped account and each mapped category, with the loaded lists as the choices. On
 * next, it has every row apply its choice, then runs the import with the host activity's file and
 * mapping. Progress and the result go back to the activity. The activity must hold a non-null file
 * and mapping before this view is created.
 */
package com.fenladex.money.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.fenladex.money.R
import com.fenladex.money.data.dao.Account
import com.fenladex.money.data.dao.Category
import com.fenladex.money.data.dao.ISyncObject
import com.fenladex.money.data.importer.ExportBatch
import com.fenladex.money.ui.activity.ImportTransactionsActivity
import com.fenladex.money.ui.widget.AccountRow
import com.fenladex.money.ui.widget.CategoryRow

class ImportMappingFragment : BaseFragment() {

    /**
     * These view references stay null until onViewCreated, and every later use unwraps them with
     * !!, so they must not be touched before the view exists.
     */
    private var accountsLayout: LinearLayout? = null
    private var accountsProgress: View? = null
    private var expenseCategoriesLayout: LinearLayout? = null
    private var expenseProgress: View? = null
    private var incomeCategoriesLayout: LinearLayout? = null
    private var incomeProgress: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_import_transactions_second, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If next is clicked before the lists load, no AccountRow or CategoryRow has been added
        // yet, so the import runs without any row choices applied.
        view.findViewById<View>(R.id.next_btn).setOnClickListener { runImport() }
        view.findViewById<View>(R.id.previous_btn).setOnClickListener { goToPreviousStep() }

        accountsLayout = view.findViewById(R.id.accounts) as LinearLayout
        accountsProgress = view.findViewById(R.id.accounts_progress)
        expenseCategoriesLayout = view.findViewById(R.id.expense_categories) as LinearLayout
        expenseProgress = view.findViewById(R.id.expense_progress)
        incomeCategoriesLayout = view.findViewById(R.id.income_categories) as LinearLayout
        incomeProgress = view.findViewById(R.id.income_progress)

        // loadData calls showProgress, which dereferences the fields above, so the assignments
        // must come first.
        loadData()
        bindSummary(view)
    }

    private fun loadData() {
        // zip emits only after each of the three sources has emitted; one emission from each
        // produces one combined list.
        showProgress()
        // category type 0 is expense, 1 is income
        val subscription = rx.Observable.zip(dataManager.accountRepository.getAccounts(),
                dataManager.categoryRepository.getCategoriesFiltered(0),
                dataManager.categoryRepository.getCategoriesFiltered(1),
                ListsCombiner).
                subscribe(rx.functions.Action1<List<List<ISyncObject>>> {
                    // The indices follow the order ListsCombiner builds: 0 is accounts, 1 is
                    // expense categories, 2 is income categories.
                    showContent()
                    populateAccounts(it[0] as List<Account>)
                    populateExpenseCategories(it[1] as List<Category>)
                    populateIncomeCategories(it[2] as List<Category>)
                }, rx.functions.Action1<Throwable> {
                    // On failure the spinners are hidden anyway, so the lists show whatever rows
                    // they already held (none on the first load) next to the error message.
                    showContent()
                    showMessage(it.message)
                })
        subscriptions.add(subscription)
    }

    private fun goToPreviousStep() {
        importActivity.goBack()
    }

    private fun bindSummary(view: View) {
        // Both unwraps throw if the activity has not set the file and mapping by the time the view
        // is created.
        val importFile = importActivity.importFile!!
        val mapping = importActivity.columnMapping!!

        val pathText = view.findViewById(R.id.path) as TextView
        pathText.text = importFile.path

        val linesCountText = view.findViewById(R.id.lines_count) as TextView
        linesCountText.text = mapping.lineCount.toString()

        val badLinesCountText = view.findViewById(R.id.bad_lines_count) as TextView
        badLinesCountText.text = mapping.badLineCount.toString()
    }

    /**
     * The rows' choices are applied to the mapping before the import starts, and the import reads
     * the mapping held by the activity.
     */
    private fun runImport() {
        applyAccountChoices()
        applyCategoryChoices()
        importActivity.showProgressDialog(getString(R.string.waiting))
        // The stream mixes two kinds of items: a Pair reports progress as (first, second) Ints and
        // an ExportBatch carries the result; any other item is ignored. Completion hides the
        // progress and advances the wizard, while an error hides it and stays on this step.
        val subscription = dataManager.dataManagementService.importTransactions(importActivity.importFile!!,
                importActivity.columnMapping!!).
                subscribe(rx.functions.Action1<Any> { arg ->
                    if (arg is Pair<*, *>) {
                        // Casting throws ClassCastException if either member of the pair is not an
                        // Int.
                        importActivity.updateProgress(arg.first as Int, arg.second as Int)
                    } else if (arg is ExportBatch) {
                        importActivity.setImportResult(arg)
                    }
                }, rx.functions.Action1<Throwable> {
                    importActivity.hideProgress()
                    showMessage(it.message)
                }, rx.functions.Action0 {
                    importActivity.hideProgress()
                    // The result step reads importResult with !!, so an ExportBatch must have been
                    // emitted before completion.
                    importActivity.goForward()
                })
        subscriptions.add(subscription)
    }

    private fun populateAccounts(allAccounts: List<Account>) {
        // Clearing first keeps a repeated load from stacking duplicate rows.
        accountsLayout!!.removeAllViews()
        val mapping = importActivity.columnMapping!!
        // Each account in sortedAccounts gets one row, and the whole loaded list is offered as its
        // choices.
        mapping.sortedAccounts.map { AccountRow(activity, it, allAccounts) }.forEach { accountsLayout!!.addView(it) }
    }

    private fun populateExpenseCategories(allCategories: List<Category>) {
        addCategoryRows(expenseCategoriesLayout!!, allCategories, 0)
    }

    private fun populateIncomeCategories(allCategories: List<Category>) {
        addCategoryRows(incomeCategoriesLayout!!, allCategories, 1)
    }

    /**
     * type picks which mapping categories get rows; categories supplies the options shown in each
     * row.
     */
    private fun addCategoryRows(layout: LinearLayout, categories: List<Category>, type: Int) {
        layout.removeAllViews()
        val mapping = importActivity.columnMapping!!
        mapping.getCategoriesOfType(type).map { CategoryRow(activity, it, categories) }.forEach { layout.addView(it) }
    }

    private fun applyAccountChoices() {
        // The range 0..childCount - 1 is empty when there are no children (0..-1), and covers 0,
        // 1, 2 for three rows.
        for (i in 0..accountsLayout!!.childCount - 1) {
            val view = accountsLayout!!.getChildAt(i)
            // The type check skips any child that is not an AccountRow.
            if (view is AccountRow) {
                view.applyChoice()
            }
        }
    }

    private fun applyCategoryChoices() {
        for (i in 0..expenseCategoriesLayout!!.childCount - 1) {
            val view = expenseCategoriesLayout!!.getChildAt(i)
            if (view is CategoryRow) {
                view.applyChoice()
            }
        }

        for (i in 0..incomeCategoriesLayout!!.childCount - 1) {
            val view = incomeCategoriesLayout!!.getChildAt(i)
            if (view is CategoryRow) {
                view.applyChoice()
            }
        }
    }

    /**
     * The cast throws if this fragment is hosted by any other activity.
     */
    private val importActivity: ImportTransactionsActivity
        get() = activity as ImportTransactionsActivity

    /**
     * The three lists are hidden and their spinners shown while loading; showContent reverses each
     * setting.
     */
    override fun showProgress() {
        accountsProgress!!.visibility = View.VISIBLE
        accountsLayout!!.visibility = View.GONE
        expenseCategoriesLayout!!.visibility = View.GONE
        expenseProgress!!.visibility = View.VISIBLE
        incomeCategoriesLayout!!.visibility = View.GONE
        incomeProgress!!.visibility = View.VISIBLE
    }

    override fun showContent() {
        accountsProgress!!.visibility = View.GONE
        accountsLayout!!.visibility = View.VISIBLE
        expenseCategoriesLayout!!.visibility = View.VISIBLE
        expenseProgress!!.visibility = View.GONE
        incomeCategoriesLayout!!.visibility = View.VISIBLE
        incomeProgress!!.visibility = View.GONE
    }

    /**
     * Zip combiner that packs the three results into one list, so the subscriber reads them by
     * position and casts each one back to its type.
     */
    private object ListsCombiner : rx.functions.Func3<List<Account>, List<Category>, List<Category>, List<List<ISyncObject>>> {
        override fun call(accounts: List<Account>, expenseCategories: List<Category>, incomeCategories: List<Category>):
                List<List<ISyncObject>> {
            return listOf(accounts, expenseCategories, incomeCategories)
        }
    }

    companion object {
        fun createInstance(): ImportMappingFragment {
            return ImportMappingFragment()
        }
    }
}
