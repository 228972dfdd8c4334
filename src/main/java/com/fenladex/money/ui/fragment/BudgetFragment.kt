/*
 * Shows the user's budget plans in one scrolling list, split into current and finished groups, and
 * lets the user open a plan or create a new one. loadPlans fetches the plans through an Rx
 * subscription, and bindPlans flattens them into FlaggedValue rows (subheads, plans and a totals
 * footer) held by ListAdapter. PlanViewHolder draws each row by its code; plan rows run a shared
 * BudgetForecast to get the remaining amount and status. onViewCreated must set currency and the
 * adapter before the first load, and the list reloads on refresh() or when a launched plan screen
 * returns RESULT_OK.
 */
package com.fenladex.money.ui.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.dao.BudgetPlan
import com.fenladex.money.data.forecast.BudgetForecast
import com.fenladex.money.ui.FlaggedValue
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.activity.BudgetPlanActivity
import com.fenladex.money.ui.activity.EditBudgetPlanActivity
import rx.functions.Action1
import java.util.Collections

class BudgetFragment : MainActivityFragment() {

    companion object {

        /**
         * Row codes stored in FlaggedValue.code and returned as RecyclerView view types, so the
         * three values must stay distinct.
         */
        private val ITEM_TYPE = 0
        private val SUBHEAD_TYPE = 1
        private val FOOTER_TYPE = 2

        fun newFragment(): BudgetFragment {
            return BudgetFragment()
        }
    }

    /**
     * Set in onViewCreated before the first load, because every amount drawn by the view holders
     * is formatted with it.
     */
    private lateinit var currency: String

    /**
     * Assigned in onViewCreated; bindPlans dereferences it with !!, so plans can only be bound
     * after the view exists.
     */
    private var recyclerView: RecyclerView? = null

    private val nameComparator = BudgetPlanNameComparator
    /**
     * Replaced with fresh totals on each load that has current plans; when there are none, the old
     * object stays here but no footer row refers to it.
     */
    private var currentAmounts: CurrentPlansAmounts? = null

    /**
     * One forecast object is reused by every plan row; calculate overwrites its results, so
     * bindPlan reads remaining and status right after its own calculate call.
     */
    private val planStats = BudgetForecast()

    /**
     * Shows the progress view, then swaps back to content on success or failure; a failure shows
     * the error message instead of rebinding the list.
     */
    private fun loadPlans() {
        showProgress()
        val subscription = dataManager.budgetPlanRepository.getBudgetPlans(true).subscribe(Action1 { items ->
            showContent()
            bindPlans(items)
        }, Action1 { throwable ->
            showContent()
            showMessage(throwable.message)
        })
        // Kept in the fragment's subscriptions with the other active requests.
        subscriptions.add(subscription)
    }

    /**
     * Rebuilds the whole row list. For example, current plans "b" and "A" and finished plan "C"
     * give: current subhead, A, b, footer, finished subhead, C. Only current plans are sorted;
     * finished plans keep the order they arrived in.
     */
    private fun bindPlans(items: List<BudgetPlan>) {
        val currentPlans = ArrayList<BudgetPlan>()
        val finishedPlans = ArrayList<BudgetPlan>()
        for (p in items) {
            if (p.isFinished()) {
                finishedPlans.add(p)
            } else {
                currentPlans.add(p)
            }
        }
        Collections.sort(currentPlans, nameComparator)

        val adapter = recyclerView!!.getAdapter() as ListAdapter
        // Cleared first so that each reload replaces the rows instead of appending duplicates.
        adapter.items.clear()
        if (!currentPlans.isEmpty()) {
            adapter.items.add(FlaggedValue(SUBHEAD_TYPE, getString(R.string.current_budget_plans)))
            // Totals cover current plans only: limits 100 and 50 with expenses 30 and 80 give a
            // footer limit of 150 and an expense of 110.
            currentAmounts = CurrentPlansAmounts()
            for (p in currentPlans) {
                adapter.items.add(FlaggedValue(ITEM_TYPE, p))
                currentAmounts!!.limit += p.getLimit()
                currentAmounts!!.expense += p.getExpense()
            }
            adapter.items.add(FlaggedValue(FOOTER_TYPE, currentAmounts))
        }
        if (!finishedPlans.isEmpty()) {
            adapter.items.add(FlaggedValue(SUBHEAD_TYPE, getString(R.string.finished_budget_plans)))
            for (p in finishedPlans) {
                adapter.items.add(FlaggedValue(ITEM_TYPE, p))
            }
        }
        // The whole list is rebound, since rows may have been added, removed or reordered.
        adapter.notifyDataSetChanged()
        showContent()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_budget, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registers the progress and content views that showProgress and showContent switch
        // between.
        setViews(view.findViewById(R.id.progress_bar), view.findViewById(R.id.content))

        currency = MoneyApp.getInstance().appPreferences.mainCurrencyCode

        view.findViewById<View>(R.id.create_plan_btn).setOnClickListener { openCreatePlan() }

        recyclerView = view.findViewById(R.id.list) as RecyclerView
        recyclerView!!.setLayoutManager(LinearLayoutManager(activity))
        recyclerView!!.setAdapter(ListAdapter())
        // Loads last, after the layout manager and adapter are in place for bindPlans.
        loadPlans()
    }

    private fun openCreatePlan() {
        EditBudgetPlanActivity.start(this, RequestCodes.EDIT_BUDGET_PLAN_REQUEST_CODE)
    }

    override fun refresh() {
        loadPlans()
    }

    private fun openBudgetPlan(plan: BudgetPlan) {
        BudgetPlanActivity.startWithName(this, RequestCodes.BUDGET_PLAN_REQUEST_CODE, plan.id!!, plan.name)
    }

    /**
     * Both plan screens trigger a reload only on RESULT_OK; any other result code leaves the list
     * as it is.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCodes.BUDGET_PLAN_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                loadPlans()
            }
        } else if (requestCode == RequestCodes.EDIT_BUDGET_PLAN_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                loadPlans()
            }
        }
    }

    /**
     * Running totals for the footer row, summed in bindPlans.
     */
    private class CurrentPlansAmounts {
        var limit: Double = 0.toDouble()
        var expense: Double = 0.toDouble()
    }

    private inner class ListAdapter : RecyclerView.Adapter<PlanViewHolder>() {
        val items: ArrayList<FlaggedValue> = ArrayList<FlaggedValue>()

        /**
         * Picks the layout by the row code; the view holder class is the same for all three kinds.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlanViewHolder {
            val layoutId: Int
            when (viewType) {
                ITEM_TYPE -> layoutId = R.layout.fragment_budget_item
                SUBHEAD_TYPE -> layoutId = R.layout.fragment_budget_subhead
                FOOTER_TYPE -> layoutId = R.layout.fragment_budget_footer
                else -> layoutId = 0
            }
            val view = LayoutInflater.from(activity).inflate(layoutId, parent, false)
            return PlanViewHolder(view)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemViewType(position: Int): Int {
            return items.get(position).code
        }

        /**
         * Casts the row value to the type bindPlans stored with that code: a plan, a subhead title
         * or the totals.
         */
        override fun onBindViewHolder(holder: PlanViewHolder, position: Int) {
            val code = getItemViewType(position)
            if (code == ITEM_TYPE) {
                holder.bindPlan(items.get(position).value as BudgetPlan)
            } else if (code == SUBHEAD_TYPE) {
                holder.bindGroup(items.get(position).value as String)
            } else if (code == FOOTER_TYPE) {
                holder.bindAmounts(items.get(position).value as CurrentPlansAmounts)
            }
        }
    }

    private inner class PlanViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Holders are recycled, so the icon, warning, amount block and progress bar are reset
         * before this plan's values are filled in.
         */
        fun bindPlan(plan: BudgetPlan) {
            itemView.findViewById<View>(R.id.list_item).setOnClickListener { openBudgetPlan(plan) }
            val nameView = itemView.findViewById(R.id.name) as TextView
            nameView.setText(plan.getName())
            // Date range from the plan's start to its finish, inserted into a pattern chosen by
            // the plan type.
            val period = DateUtils.formatDateRange(activity, plan.getStart().getTime(), plan.getFinish().getTime(), DateUtils.FORMAT_SHOW_DATE)
            // plan type: 0 - one-time, 1 - periodical
            when (plan.getType()) {
                0 -> (itemView.findViewById(R.id.period) as TextView).setText(getString(R.string.one_time_period_pattern, period))
                1 -> (itemView.findViewById(R.id.period) as TextView).setText(getString(R.string.periodical_period_pattern, period))
            }

            val progressBar = itemView.findViewById(R.id.limit_progress) as ProgressBar
            progressBar.setIndeterminate(true)
            progressBar.setVisibility(View.VISIBLE)

            val iconView = itemView.findViewById(R.id.icon) as ImageView
            iconView.setImageDrawable(null)

            itemView.findViewById<View>(R.id.amount_container).setVisibility(View.GONE)
            val warnView = itemView.findViewById(R.id.warning) as TextView
            warnView.setVisibility(View.GONE)

            val expense = plan.getExpense()
            // Runs the forecast for this plan's dates, expense and limit, filling the remaining
            // and status values read below.
            planStats.calculate(plan.getStart(), plan.getFinish(), expense, plan.getLimit())

            itemView.findViewById<View>(R.id.amount_container).setVisibility(View.VISIBLE)
            val amountView = itemView.findViewById(R.id.amount) as TextView
            amountView.text = LabelFormatter.formatAmount(expense, currency)

            val rest = planStats.remaining
            val restText = LabelFormatter.formatAmount(rest, currency)
            val restView = itemView.findViewById(R.id.rest) as TextView
            restView.setText(restText)

            progressBar.setIndeterminate(false)
            // The bar works in whole units, so both values are rounded: limit 99.6 and expense
            // 120.4 give max 100 and progress min(100, 120) = 100, a full bar.
            val limit = Math.round(plan.getLimit()).toInt()
            val exp = Math.round(expense).toInt()
            progressBar.setMax(limit)
            progressBar.setProgress(Math.min(limit, exp))
            // For a finished plan, a rounded expense equal to the limit still shows the done icon;
            // only a larger expense shows the fail icon.
            if (plan.isFinished()) {
                if (limit < exp) {
                    iconView.setImageResource(R.drawable.ic_plan_fail)
                } else {
                    iconView.setImageResource(R.drawable.ic_plan_done)
                }
                if (planStats.remaining < 0) {
                    warnView.setText(R.string.budget_is_over)
                    warnView.setVisibility(View.VISIBLE)
                }
            } else {
                // STATUS_BAD: the limit is expected to run out before the period ends
                if (planStats.status == BudgetForecast.STATUS_BAD) {
                    warnView.setText(R.string.budget_will_be_finished_early)
                    warnView.setVisibility(View.VISIBLE)
                } else if (planStats.remaining <= 0) {
                    warnView.setText(R.string.budget_is_over)
                    warnView.setVisibility(View.VISIBLE)
                }

                // Unlike finished plans, a current plan whose rounded expense equals its limit
                // already shows the fail icon.
                if (limit <= exp) {
                    iconView.setImageResource(R.drawable.ic_plan_fail)
                } else if (planStats.status == BudgetForecast.STATUS_BAD) {
                    iconView.setImageResource(R.drawable.ic_plan_warn)
                } else {
                    iconView.setImageResource(R.drawable.ic_plan)
                }
            }
        }

        /**
         * Fills the footer with the summed limit, summed expense and their difference for the
         * current plans.
         */
        fun bindAmounts(currentPlansAmounts: CurrentPlansAmounts) {
            val limitText = LabelFormatter.formatAmount(currentPlansAmounts.limit, currency)
            val limitView = itemView.findViewById(R.id.limit) as TextView
            limitView.setText(getString(R.string.limit_pattern, limitText))

            val expText = LabelFormatter.formatAmount(currentPlansAmounts.expense, currency)
            val expenseView = itemView.findViewById(R.id.expense) as TextView
            expenseView.setText(getString(R.string.expense_pattern, expText))

            // Rest is the limit minus the expense, so it is negative when current plans overspend
            // in total.
            val rest = currentPlansAmounts.limit - currentPlansAmounts.expense
            val restText = LabelFormatter.formatAmount(rest, currency)
            val restView = itemView.findViewById(R.id.rest) as TextView
            restView.setText(getString(R.string.rest_pattern, restText))
        }

        /**
         * Subhead rows only show the group title passed in by bindPlans.
         */
        fun bindGroup(name: String) {
            val nameView = itemView.findViewById(R.id.name) as TextView
            nameView.setText(name)
        }
    }
}
