/*
 * Shows the current sort mode for accounts, expense categories and income categories, and opens
 * the matching sorting screen when a row is tapped. onCreate binds the three label views, and only
 * then fills them from the app's shared preferences. Every tapped row starts a screen for a result
 * under one request code. When that screen returns RESULT_OK, all labels are re-read from
 * preferences, so any change made there shows up here.
 */
package com.fenladex.money.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.MoneyAppPreferences
import com.fenladex.money.ui.RequestCodes

class SortingSettingsActivity : BaseActivity("SortingSettingsActivity") {

    /**
     * These stay null until onCreate binds them, and updateSortLabels dereferences them with !!,
     * so labels can only be refreshed after that binding.
     */
    private var accountTypeView: TextView? = null
    private var expenseTypeView: TextView? = null
    private var incomeTypeView: TextView? = null

    companion object {

        fun start(context: Context) {
            context.startActivity(Intent(context, SortingSettingsActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sorting_settings)

        setupToolbar()

        findViewById<View>(R.id.sort_account_type_container).setOnClickListener { onAccountTypeClick() }
        findViewById<View>(R.id.sort_expense_type_container).setOnClickListener { onExpenseTypeClick() }
        findViewById<View>(R.id.sort_income_type_container).setOnClickListener { onIncomeTypeClick() }

        accountTypeView = findViewById<View>(R.id.sort_account_type) as TextView
        expenseTypeView = findViewById<View>(R.id.sort_expense_type) as TextView
        incomeTypeView = findViewById<View>(R.id.sort_income_type) as TextView

        // The first fill, so the labels match the stored preferences as soon as the screen
        // appears.
        updateSortLabels()
    }

    private fun updateSortLabels() {
        // A stored value outside 0–2 matches no branch in the whens below, so that label keeps
        // whatever text it already had.
        val prefs: MoneyAppPreferences = MoneyApp.getInstance().appPreferences
        with(prefs) {
            // account sorting: 0 = type and name, 1 = name, 2 = custom
            when (accountSortType) {
                0 -> accountTypeView!!.text = getString(R.string.sorting_type_and_name)
                1 -> accountTypeView!!.text = getString(R.string.sorting_name)
                2 -> accountTypeView!!.text = getString(R.string.sorting_custom)
            }
            // category sorting: 0 = name, 1 = frequency, 2 = custom
            when (expenseSortType) {
                0 -> expenseTypeView!!.text = getString(R.string.sorting_name)
                1 -> expenseTypeView!!.text = getString(R.string.sorting_frequency)
                2 -> expenseTypeView!!.text = getString(R.string.sorting_custom)
            }
            when (incomeSortType) {
                0 -> incomeTypeView!!.text = getString(R.string.sorting_name)
                1 -> incomeTypeView!!.text = getString(R.string.sorting_frequency)
                2 -> incomeTypeView!!.text = getString(R.string.sorting_custom)
            }
        }
    }

    private fun onAccountTypeClick() {
        // All three rows launch with the same request code, so onActivityResult cannot tell which
        // list changed and refreshes every label.
        SortingAccountsActivity.start(this, RequestCodes.SORTING_REQUEST_CODE)
    }

    private fun onIncomeTypeClick() {
        // The second argument picks the category kind: 1 for income here, 0 for expense in
        // onExpenseTypeClick.
        SortingCategoriesActivity.start(this, 1, RequestCodes.SORTING_REQUEST_CODE)
    }

    private fun onExpenseTypeClick() {
        SortingCategoriesActivity.start(this, 0, RequestCodes.SORTING_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other result codes, such as a cancel, leave the labels untouched; any other request code
        // is passed on to the base class.
        if (requestCode == RequestCodes.SORTING_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                updateSortLabels()
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
