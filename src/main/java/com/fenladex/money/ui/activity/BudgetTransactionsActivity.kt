/*
 * Shows the transactions of one budget plan: it reads the plan id from the launching intent, loads
 * the plan from the repository asynchronously and, once it arrives, shows a formatted title and
 * puts a TransactionsFragment limited to the plan's filter and date range into the content frame.
 * A progress indicator replaces the title until the load succeeds or fails. The id must be read
 * before loadBudget runs, and the views must be bound first. The load's subscription goes into the
 * base activity's subscriptions collection.
 */
package com.fenladex.money.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.fenladex.money.R
import com.fenladex.money.data.dao.BudgetPlan
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.fragment.TransactionsFragment

class BudgetTransactionsActivity: BaseActivity("BudgetTransactionsActivity") {
    /**
     * Stays 0 when the launching intent has no id extra, and that 0 is then passed to the
     * repository unchanged.
     */
    private var budgetId: Long = 0

    private lateinit var titleView: TextView
    private lateinit var progressView: View

    private fun showPlan(plan: BudgetPlan) {
        val fragment = TransactionsFragment.create()
        fragment.setFilter(plan.createFilter())
        fragment.setFromDate(plan.start)
        fragment.setToDate(plan.finish)
        showFragment(fragment)
    }

    private fun showFragment(fragment: TransactionsFragment) {
        val ft = fragmentManager.beginTransaction()
        // Replace, not add, so the content frame holds one transactions fragment under this tag
        // even if a plan is shown more than once.
        ft.replace(R.id.content_frame, fragment, TRANSACTIONS_FRAG_TAG)
        ft.commit()
    }

    private fun loadBudget() {
        titleView.visibility = View.GONE
        progressView.visibility = View.VISIBLE

        // Both callbacks show the title again and hide the progress view, so the screen never
        // stays in the loading state. On failure the title keeps whatever text it had before.
        val s = dataProvider.budgetPlanRepository.getBudgetPlan(budgetId)
            .subscribe({ plan ->
                val title = LabelFormatter.formatLabel(this, 4, plan)
                titleView.text = title

                titleView.visibility = View.VISIBLE
                progressView.visibility = View.GONE

                showPlan(plan)
            }, { error ->
                titleView.visibility = View.VISIBLE
                progressView.visibility = View.GONE

                showMessage(error.message)
            })

        subscriptions.add(s)
    }

    private fun readExtras() {
        val bundle = intent.extras
        if (bundle != null) {
            if (bundle.containsKey(RequestCodes.idKey())) {
                budgetId = bundle.getLong(RequestCodes.idKey())
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Reads the extras first so budgetId is already set when the rest of onCreate runs.
        readExtras()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_budget_transactions)
        setupToolbar()

        titleView = findViewById(R.id.filter_title) as TextView
        progressView = findViewById(R.id.title_progress)

        // Must come after the views are bound, because the lateinit view fields are used at once
        // and would throw if still unset.
        loadBudget()
    }

    companion object {
        private const val TRANSACTIONS_FRAG_TAG: String = "transactions"

        /**
         * Stores the id under the same key that readExtras looks up.
         */
        fun start(activity: Activity, requestCode: Int, budgetId: Long) {
            val i = Intent(activity, BudgetTransactionsActivity::class.java)
            i.putExtra(RequestCodes.idKey(), budgetId)
            activity.startActivityForResult(i, requestCode)
        }
    }
}
