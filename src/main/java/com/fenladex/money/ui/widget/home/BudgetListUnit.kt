/*
 * Shows each budget plan as its own row in a home screen block, with its name, date range, spent
 * amount, a progress bar against its limit, the remaining amount and an optional warning. refresh
 * hides the block and subscribes to getBudgetPlans(true); on success showPlans rebuilds every row
 * and shows the block only when at least one plan came back. bindViews has to run before refresh
 * because it fills the lateinit container fields that loading and row building read. One
 * BudgetForecast object is reused for every row, so each row reads its results right after its own
 * calculate call.
 */
package com.fenladex.money.ui.widget.home

import android.text.format.DateUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.fenladex.money.R
import com.fenladex.money.data.dao.BudgetPlan
import com.fenladex.money.data.forecast.BudgetForecast
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.NavigationSection
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.activity.BudgetPlanActivity
import com.fenladex.money.ui.activity.MainActivity
import com.fenladex.money.ui.fragment.HomeFragment
import rx.functions.Action1

class BudgetListUnit(homeFragment: HomeFragment) : HomeUnit(homeFragment) {
    /**
     * Shared by all rows; remaining and status only reflect the most recent calculate call, so
     * they must be read before the next plan is calculated.
     */
    private val calculator = BudgetForecast()

    private lateinit var budgetContainer: View
    private lateinit var itemsContainer: LinearLayout

    private fun addPlanItem(plan: BudgetPlan) {
        val itemView = View.inflate(homeFragment.activity, R.layout.fragment_home_budget_item, null)
        itemView.findViewById<View>(R.id.budget_item).setOnClickListener { openBudgetPlan(plan) }
        itemView.findViewById<TextView>(R.id.name).text = plan.name
        val period =
            DateUtils.formatDateRange(homeFragment.activity, plan.start.time, plan.finish.time, DateUtils.FORMAT_SHOW_DATE)
        itemView.findViewById<TextView>(R.id.period).text = period
        itemView.findViewById<TextView>(R.id.amount).text = LabelFormatter.formatAmount(plan.expense, mainCurrencyCode)
        val progressBar = itemView.findViewById<ProgressBar>(R.id.limit_progress)
        progressBar.isIndeterminate = false
        // ProgressBar takes whole numbers, so both values are rounded, e.g. limit 99.6 gives max
        // 100 and expense 120.4 gives progress 120.
        val max = Math.round(plan.limit).toInt()
        val progress = Math.round(plan.expense).toInt()
        progressBar.max = max
        // Clamped so an overspent plan shows a full bar, e.g. min(100, 120) = 100.
        progressBar.progress = Math.min(max, progress)
        calculator.calculate(plan.start, plan.finish, plan.expense, plan.limit)
        val rest = LabelFormatter.formatAmount(calculator.remaining, mainCurrencyCode)
        itemView.findViewById<TextView>(R.id.rest).text = rest
        val warningTextView = itemView.findViewById<TextView>(R.id.warning)
        // STATUS_BAD: the limit will be used up before the period ends
        if (calculator.status == BudgetForecast.STATUS_BAD) {
            warningTextView.setText(R.string.budget_will_be_finished_early)
            warningTextView.visibility = View.VISIBLE
        } else if (calculator.remaining <= 0) {
            warningTextView.setText(R.string.budget_is_over)
            warningTextView.visibility = View.VISIBLE
        } else {
            warningTextView.visibility = View.GONE
        }
        // Rows are appended in the order the repository returned the plans.
        itemsContainer.addView(itemView)
    }

    private fun showPlans(plans: List<BudgetPlan>) {
        // On an empty list nothing is touched: the old rows stay in the container, but the block
        // stays hidden from loadPlans.
        if (!plans.isEmpty()) {
            // Clearing first keeps repeated refreshes from stacking duplicate rows.
            itemsContainer.removeAllViews()
            for (plan in plans) {
                addPlanItem(plan)
            }
            budgetContainer.visibility = View.VISIBLE
        }
    }

    private fun openBudgetPlan(plan: BudgetPlan) {
        // plan.id is forced non-null and widened to Long; a plan with a null id throws here when
        // its row is tapped.
        BudgetPlanActivity.startWithName(
            homeFragment, RequestCodes.budgetPlanRequestCode(), plan.id!!.toLong(), plan.name
        )
    }

    private fun loadPlans() {
        // Hidden until a non-empty result arrives; on error it stays hidden and only the message
        // is shown.
        budgetContainer.visibility = View.GONE
        val subscription = homeFragment.dataManager.budgetPlanRepository.getBudgetPlans(true).subscribe(
            Action1 { plans -> showPlans(plans) },
            Action1 { e -> homeFragment.showMessage(e.message) })
        // Tracked in the fragment's subscription list rather than held by this unit.
        homeFragment.subscriptions.add(subscription)
    }

    override val layoutResId: Int
        get() = R.layout.fragment_home_budget_unit

    override fun bindViews() {
        // view is forced non-null, so this must run only after the unit's layout has been
        // inflated.
        budgetContainer = view!!.findViewById(R.id.budget_container)
        itemsContainer = view!!.findViewById(R.id.budget_items_container)
        // The cast assumes the hosting activity is a MainActivity; any other host throws when the
        // title is tapped.
        view!!.findViewById<View>(R.id.budget_title).setOnClickListener {
            (homeFragment.activity as MainActivity).showSection(NavigationSection.BUDGET)
        }
    }

    override fun refresh() {
        loadPlans()
    }

    override val key: String
        get() = RequestCodes.budgetUnitKey()
}
