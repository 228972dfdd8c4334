/*
 * Shows saved transaction patterns as rows on a home screen. A row shows the amount formatted in
 * the source account's currency, the name, the account and a type-dependent destination, plus
 * buttons that hand the pattern to `homeFragment.onPatternSelected` or open its editor. A button
 * bound in `bindViews` starts creating a new pattern. `refresh` shows progress and subscribes to
 * `observeAllPatterns`; every emitted list replaces all rows. The subscription is stored in
 * `homeFragment.subscriptions`, and `bindViews` must run first because later steps force-unwrap
 * the views it binds.
 */
package com.fenladex.money.ui.widget.home

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.fenladex.money.R
import com.fenladex.money.data.dao.TransactionPattern
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.activity.EditTransactionPatternActivity
import com.fenladex.money.ui.activity.NewTransactionPatternActivity
import com.fenladex.money.ui.fragment.HomeFragment

class HomePatternsUnit(homeFragment: HomeFragment) : HomeUnit(homeFragment) {

    /**
     * Null until `bindViews`; `showPatterns` and `loadPatterns` use `!!` on both views.
     */
    private var patternsContainer: LinearLayout? = null
    private var progressView: View? = null

    override val key: String
        get() = RequestCodes.patternsUnitKey()

    override val layoutResId: Int
        get() = R.layout.fragment_home_patterns_unit

    override fun bindViews() {
        patternsContainer = view!!.findViewById(R.id.patterns_container) as LinearLayout
        progressView = view!!.findViewById(R.id.patterns_progress)
        view!!.findViewById<View>(R.id.create_pattern_btn).setOnClickListener {
            launchNewPattern()
        }
    }

    override fun refresh() {
        loadPatterns()
    }

    private fun addPatternView(pattern: TransactionPattern) {
        val view = View.inflate(homeFragment.activity, R.layout.fragment_home_pattern, null)
        // Reads `sourceAccount` without a null check, so every pattern is expected to carry one.
        val amount = LabelFormatter.formatAmount(pattern.amount, pattern.sourceAccount.currencyCode)
        (view.findViewById(R.id.amount) as TextView).text = amount
        (view.findViewById(R.id.name) as TextView).text = pattern.name
        (view.findViewById(R.id.account) as TextView).text = pattern.sourceAccount.name
        // 0 - expense, 1 - income, 2 - transfer
        when (pattern.type) {
            // Expense and income rows differ only in the marker icon; a null category shows an
            // empty destination. A type outside 0..2 matches no branch, so the destination text
            // and marker keep the layout's defaults.
            0 -> {
                val category = pattern.category
                (view.findViewById(R.id.dest) as TextView).text = if (category != null) category.name else ""
                val typeMarker = view.findViewById(R.id.type_marker) as ImageView
                typeMarker.setImageResource(R.drawable.ic_expense_transaction)
            }
            1 -> {
                val category = pattern.category
                (view.findViewById(R.id.dest) as TextView).text = if (category != null) category.name else ""
                val typeMarker = view.findViewById(R.id.type_marker) as ImageView
                typeMarker.setImageResource(R.drawable.ic_income_transaction)
            }
            2 -> {
                (view.findViewById(R.id.dest) as TextView).text = pattern.getDestAccount().name
                val typeMarker = view.findViewById(R.id.type_marker) as ImageView
                typeMarker.setImageResource(R.drawable.ic_transfer_transaction)
            }
        }
        view.findViewById<View>(R.id.create).setOnClickListener {
            homeFragment.onPatternSelected(pattern)
        }
        view.findViewById<View>(R.id.edit).setOnClickListener {
            openEditPattern(pattern)
        }
        // Unlike the notes list, rows are added without dividers.
        patternsContainer!!.addView(view)
    }

    private fun showPatterns(patterns: List<TransactionPattern>) {
        // Runs on each emission, so a later pattern list replaces all current rows instead of
        // appending to them.
        patternsContainer!!.removeAllViews()
        for (pattern in patterns) {
            addPatternView(pattern)
        }
        // An empty list gets a single no-data placeholder view.
        if (patterns.isEmpty()) {
            patternsContainer!!.addView(View.inflate(homeFragment.activity, R.layout.view_no_data, null))
        }
        patternsContainer!!.visibility = View.VISIBLE
        progressView!!.visibility = View.GONE
    }

    private fun openEditPattern(pattern: TransactionPattern) {
        // `pattern.id!!` throws for a pattern without an id; the id is passed on as a Long.
        EditTransactionPatternActivity.companion.startForResult(homeFragment,
                RequestCodes.transactionPatternRequestCode(), pattern.id!!.toLong())
    }

    private fun launchNewPattern() {
        // Uses the same request code as editing.
        NewTransactionPatternActivity.startFromFragment(homeFragment,
                RequestCodes.transactionPatternRequestCode())
    }

    private fun loadPatterns() {
        patternsContainer!!.visibility = View.GONE
        progressView!!.visibility = View.VISIBLE
        val subscription = homeFragment.dataManager.transactionPatternRepository.observeAllPatterns().subscribe( {
            showPatterns(it)
        }, {
            // On error only the progress view is hidden; the container stays `GONE`, so no rows
            // show and just the message appears.
            progressView!!.visibility = View.GONE
            homeFragment.showMessage(it.message)
        })
        // Kept in the fragment's `subscriptions` collection, unlike the notes unit's
        // subscriptions.
        homeFragment.subscriptions.add(subscription)
    }
}
