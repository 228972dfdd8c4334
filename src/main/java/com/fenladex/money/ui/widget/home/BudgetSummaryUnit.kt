/*
 * Sums all budget plans into one summary block: total spent, total limit, a progress bar, the
 * remaining amount, a daily spend rate and a forecast warning, plus a list of individual plans
 * that are already over their limit. loadSummary hides the block, subscribes to
 * getBudgetPlans(true), and on success calls showSummary and then shows the block. An empty list
 * switches to the no-data view instead of the figures. One BudgetForecast object is used twice in
 * sequence: first per plan to spot overruns, then once for the totals, whose results fill the
 * labels.
 */
package com.fenladex.money.ui.widget.home

import android.text.TextUtils
import android.text.format.DateUtils
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.dao.BudgetPlan
import com.fenladex.money.data.forecast.BudgetForecast
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.NavigationSection
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.activity.MainActivity
import com.fenladex.money.ui.fragment.HomeFragment
import rx.functions.Action1

class BudgetSummaryUnit(homeFragment: HomeFragment) : HomeUnit(homeFragment) {
    /**
     * Reused for the per-plan checks and then for the totals; only the last calculate call's
     * results are valid.
     */
    private val calculator = BudgetForecast()

    private lateinit var budgetContainer: View
    private lateinit var periodText: TextView
    private lateinit var limitProgress: ProgressBar
    private lateinit var amountText: TextView
    private lateinit var restText: TextView
    private lateinit var limitText: TextView
    private lateinit var speedText: TextView
    private lateinit var warningText: TextView
    private lateinit var warningBudgetsText: TextView
    private lateinit var dataContainer: View
    private lateinit var noDataContainer: View


    private fun showSummary(plans: List<BudgetPlan>) {
        if (!plans.isEmpty()) {
            dataContainer.visibility = View.VISIBLE
            noDataContainer.visibility = View.GONE
            // Running totals across all plans, e.g. plans with expense 30 and 50 and limits 100
            // and 40 give expense 80 and limit 140.
            var expense = 0.0
            var limit = 0.0
            var warnings = ""
            for (plan in plans) {
                expense += plan.expense
                limit += plan.limit
                // Here only remaining is used; the per-plan status is not shown.
                calculator.calculate(plan.start, plan.finish, plan.expense, plan.limit)
                if (calculator.remaining <= 0) {
                    // A newline goes only between entries, so two overrun plans give two lines
                    // with no trailing break.
                    if (!TextUtils.isEmpty(warnings)) {
                        warnings += "\n"
                    }
                    // Each overrun plan adds one line built from the pattern string and the plan's
                    // name.
                    warnings += homeFragment.getString(R.string.budget_is_over_pattern, plan.name)
                }
            }
            // The totals are forecast over the app's current period range from preferences, not
            // over the plans' own start and finish dates.
            val period = MoneyApp.getInstance().appPreferences.periodSpec.currentRange()
            val periodLabel =
                DateUtils.formatDateRange(homeFragment.activity, period.first.time, period.second.time, DateUtils.FORMAT_SHOW_DATE)
            periodText.text = periodLabel
            amountText.text = LabelFormatter.formatAmount(expense, mainCurrencyCode)
            limitProgress.isIndeterminate = false
            // Same rounding as the list rows, e.g. limit 140.0 gives max 140 and expense 80.4
            // gives progress 80.
            val max = Math.round(limit).toInt()
            val progress = Math.round(expense).toInt()
            limitProgress.max = max
            // Clamped so total overspending shows a full bar instead of exceeding max.
            limitProgress.progress = Math.min(max, progress)
            // Overwrites the last per-plan result; remaining, dailySpend and status read below now
            // describe the totals.
            calculator.calculate(period.first, period.second, expense, limit)
            restText.text = LabelFormatter.formatAmount(calculator.remaining, mainCurrencyCode)
            val speed = LabelFormatter.formatAmount(calculator.dailySpend, mainCurrencyCode)
            speedText.text = homeFragment.getString(R.string.speed_pattern, speed)
            limitText.text = LabelFormatter.formatAmount(limit, mainCurrencyCode)
            // STATUS_BAD: the limit will be used up before the period ends
            if (calculator.status == BudgetForecast.STATUS_BAD) {
                warningText.setText(R.string.budget_will_be_finished_early)
                warningText.visibility = View.VISIBLE
            } else if (calculator.remaining <= 0) {
                warningText.setText(R.string.budget_is_over)
                warningText.visibility = View.VISIBLE
            } else {
                warningText.visibility = View.GONE
            }
            // Shown only when at least one plan had remaining at or below zero.
            if (!TextUtils.isEmpty(warnings)) {
                warningBudgetsText.visibility = View.VISIBLE
                warningBudgetsText.text = warnings
            } else {
                warningBudgetsText.visibility = View.GONE
            }
        } else {
            // No plans: hide the figures and show the no-data view, which holds the create button.
            dataContainer.visibility = View.GONE
            noDataContainer.visibility = View.VISIBLE
        }
    }

    private fun loadSummary() {
        // Hidden until the first result; unlike the list unit, an empty result still makes it
        // visible with the no-data view, while an error keeps it hidden.
        budgetContainer.visibility = View.GONE
        val subscription = homeFragment.dataManager.budgetPlanRepository.getBudgetPlans(true).subscribe(
            Action1 { plans ->
                showSummary(plans)
                // Runs after showSummary, so the block appears with its contents already filled.
                budgetContainer.visibility = View.VISIBLE
            },
            Action1 { e -> homeFragment.showMessage(e.message) })
        homeFragment.subscriptions.add(subscription)
    }

    override val layoutResId: Int
        get() = R.layout.fragment_home_budget_summary_unit

    /**
     * Fills every lateinit field used by showSummary, so it must run after inflation and before
     * refresh.
     */
    override fun bindViews() {
        budgetContainer = view!!.findViewById(R.id.budget_container)
        view!!.findViewById<View>(R.id.budget_title).setOnClickListener {
            (homeFragment.activity as MainActivity).showSection(NavigationSection.BUDGET)
        }
        // The create button opens the same budget section as the title.
        view!!.findViewById<View>(R.id.create_btn).setOnClickListener {
            (homeFragment.activity as MainActivity).showSection(NavigationSection.BUDGET)
        }
        periodText = view!!.findViewById(R.id.period)
        limitProgress = view!!.findViewById(R.id.limit_progress)
        amountText = view!!.findViewById(R.id.amount)
        restText = view!!.findViewById(R.id.rest)
        limitText = view!!.findViewById(R.id.limit)
        speedText = view!!.findViewById(R.id.speed)
        warningText = view!!.findViewById(R.id.warning)
        warningBudgetsText = view!!.findViewById(R.id.warning_budgets)
        dataContainer = view!!.findViewById(R.id.data_container)
        noDataContainer = view!!.findViewById(R.id.no_data_container)
    }

    override fun refresh() {
        loadSummary()
    }

    override val key: String
        get() = RequestCodes.summaryUnitKey()
}
