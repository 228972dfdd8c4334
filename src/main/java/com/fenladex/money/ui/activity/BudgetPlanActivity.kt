/*
 * Shows one budget plan and how much of its limit has been spent. onCreate reads the plan id and
 * optional name from the intent, binds the views and calls loadPlan. loadPlan hands the plan to
 * showPlan, which fills in the limit, period, daily limit and dependencies, then calls
 * loadTransactions. loadTransactions fetches the spent total and the transactions in the plan's
 * window together, and updateProgress turns them into a progress bar, a BudgetForecast-based
 * prediction and warnings. The fields plan and spent carry state between these steps: a null plan
 * blocks later loads, and a null spent means the total is still loading. Results from the edit,
 * transaction and calculator screens reload the affected parts and set this screen's own result to
 * RESULT_OK.
 */
package com.fenladex.money.ui.activity

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.dao.BudgetPlan
import com.fenladex.money.data.dao.BudgetPlanDependency
import com.fenladex.money.data.dao.Transaction
import com.fenladex.money.data.forecast.BudgetForecast
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.dateformat.DateStyle

import rx.Observable
import rx.functions.Func2

import java.util.Date
import java.util.concurrent.TimeUnit

class BudgetPlanActivity : ProgressActivity("BudgetPlanActivity") {
    companion object {
        /**
         * Passes only the id, so the title stays empty until the plan arrives and showPlan sets
         * it.
         */
        fun start(fragment: Fragment, requestCode: Int, planId: Long) {
            val rs = Intent(fragment.activity, BudgetPlanActivity::class.java)
            rs.putExtra(RequestCodes.planIdExtra, planId)
            fragment.startActivityForResult(rs, requestCode)
        }

        /**
         * Also passes the name, so the toolbar shows it while the plan is still loading.
         */
        fun startWithName(fragment: Fragment, requestCode: Int, planId: Long, planName: String) {
            val rs = Intent(fragment.activity, BudgetPlanActivity::class.java)
            rs.putExtra(RequestCodes.planIdExtra, planId)
            rs.putExtra(RequestCodes.planNameExtra, planName)
            fragment.startActivityForResult(rs, requestCode)
        }
    }

    /**
     * Stays 0 when the intent has no id extra, and that 0 is then used for every repository query.
     */
    private var planId: Long = 0
    private var planName: String? = null
    /**
     * Null until the first getBudgetPlan result reaches showPlan; loadTransactions and saveAmount
     * do nothing while it is null.
     */
    private var plan: BudgetPlan? = null
    /**
     * Null means the total is not known yet, and updateProgress shows the indeterminate state.
     */
    private var spent: Double? = null

    private var amountView: TextView? = null
    private var limitView: TextView? = null
    private var limitSpeedView: TextView? = null
    private var restView: TextView? = null
    private var speedView: TextView? = null
    private var estimationView: TextView? = null
    private var warningView: TextView? = null
    private var iconView: ImageView? = null
    private var amountProgress: View? = null
    private var transactionsProgress: View? = null
    private var limitProgress: ProgressBar? = null
    private var periodView: TextView? = null
    private var dependenciesContainer: LinearLayout? = null
    private var transactionsContainer: LinearLayout? = null
    private var predictionContainer: LinearLayout? = null
    private var currencyCode: String? = null
    private var dateFormatter: DateStyle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs first so planId and planName are set before the title is applied and the first load
        // starts.
        readExtras()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_budget_plan)

        setupToolbar()
        title = planName
        bindViews()

        val preferences = MoneyApp.getInstance().appPreferences
        currencyCode = preferences.mainCurrencyCode
        dateFormatter = DateStyle.Companion!!.create(preferences.dateStyleId, this)

        iconView = findViewById(R.id.icon) as ImageView
        amountProgress = findViewById(R.id.amount_progress)

        transactionsProgress = findViewById(R.id.transactions_progress)
        limitProgress = findViewById(R.id.limit_progress) as ProgressBar
        transactionsContainer = findViewById(R.id.transactions_container) as LinearLayout
        dependenciesContainer = findViewById(R.id.dependencies_container) as LinearLayout
        predictionContainer = findViewById(R.id.prediction_container) as LinearLayout

        periodView = findViewById(R.id.period) as TextView
        amountView = findViewById(R.id.amount) as TextView
        limitView = findViewById(R.id.limit) as TextView
        limitSpeedView = findViewById(R.id.limit_speed) as TextView
        restView = findViewById(R.id.rest) as TextView
        speedView = findViewById(R.id.speed) as TextView
        estimationView = findViewById(R.id.estimation) as TextView
        warningView = findViewById(R.id.warning) as TextView

        findViewById<View>(R.id.all_transactions).setOnClickListener { openAllTransactions() }
        findViewById<View>(R.id.limit_container).setOnClickListener { showLimitCalculator() }

        // Starts the chain loadPlan, then showPlan, then loadTransactions that fills the rest of
        // the screen.
        loadPlan()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_budget_plan, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.edit ->
                openEditEditor()
            R.id.copy ->
                openCopyEditor()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCodes.editBudgetPlanRequest) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK)
                if (data != null) {
                    // An editor result flagged as deleted or cancelled closes this screen rather
                    // than reloading it.
                    if (data.getBooleanExtra(RequestCodes.deletedExtra, false)
                            || data.getBooleanExtra(RequestCodes.cancelledExtra, false)) {
                        finish()
                        return
                    }

                    val planName = data.getStringExtra(RequestCodes.planNameExtra)
                    if (planName != null) {
                        title = planName
                    }
                }
                // Reloading the plan also reloads the transactions, because showPlan ends by
                // calling loadTransactions.
                loadPlan()
            }
        } else if (requestCode == RequestCodes.editTransactionRequest()) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK)
                loadTransactions()
            }
        } else if (requestCode == RequestCodes.budgetTransactionsRequest) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK)
                loadTransactions()
            }
        } else if (requestCode == RequestCodes.calculatorRequest) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // A missing amount reads as 0.0, which saveAmount then ignores. A negative entry
                // such as -250 is stored as a limit of 250.
                val limit = data.getDoubleExtra(RequestCodes.amountKey(), 0.0)
                saveAmount(Math.abs(limit))
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun readExtras() {
        val extras = intent.extras
        if (extras != null) {
            if (extras.containsKey(RequestCodes.planIdExtra)) {
                planId = extras.getLong(RequestCodes.planIdExtra)
            }
            if (extras.containsKey(RequestCodes.planNameExtra)) {
                planName = extras.getString(RequestCodes.planNameExtra)
            }
        }
    }

    private fun saveAmount(limit: Double) {
        // Ignores a save before the plan has loaded and ignores a zero or negative limit.
        if (plan == null || limit <= 0.0) {
            return
        }

        showProgress()
        // The value callback is empty; the UI work happens on completion, or on error, where the
        // content is restored before the message is shown.
        val subscription = dataProvider.budgetPlanRepository.setPlanAmount(planId, limit).subscribe({
        }, { throwable: Throwable ->
            showContent()
            showError(throwable.message)
        }, {
            showContent()
            Toast.makeText(this, R.string.budget_plan_was_saved, Toast.LENGTH_SHORT).show()
            setResult(Activity.RESULT_OK)
            // The save completes before this reload, so the screen shows the new limit.
            loadPlan()
        })

        subscriptions.add(subscription)
    }

    private fun openEditEditor() {
        EditBudgetPlanActivity.start(this, RequestCodes.editBudgetPlanRequest, planId, false)
    }

    private fun openCopyEditor() {
        EditBudgetPlanActivity.start(this, RequestCodes.editBudgetPlanRequest, planId, true)
    }

    private fun openAllTransactions() {
        BudgetTransactionsActivity.start(this, RequestCodes.budgetTransactionsRequest, planId)
    }

    private fun loadPlan() {
        showProgress()
        val subscription = dataProvider.budgetPlanRepository.getBudgetPlan(planId).subscribe({ plan ->
            showContent()
            showPlan(plan)
        }, { throwable ->
            showContent()
            showError(throwable.message)
        })

        subscriptions.add(subscription)
    }

    private fun loadTransactions() {
        // Without a loaded plan there is nothing to query yet. showPlan calls this once it arrives.
        if (plan == null) {
            return
        }
        // Clearing spent makes updateProgress show the loading state while the new total is
        // fetched.
        spent = null
        updateProgress()
        transactionsProgress!!.visibility = View.VISIBLE
        // Cleared so that a reload does not append rows to the old ones.
        transactionsContainer!!.removeAllViews()

        val amountObservable = dataProvider.budgetPlanRepository.getPlanTotal(planId)
        val now = Date()
        // The plan is loaded at this point, as checked above.
        val finish = plan!!.finish
        // transactions from the plan's start up to now, but not past the plan's end
        val transactionsObservable = dataProvider.transactionManager.newQueryBuilder()
                .withFromDate(plan!!.start).withToDate(if (now.before(finish)) now else finish).observe()

        // zip emits only once both sources have produced a value, pairing the total with the
        // transaction list so the bar and the rows update together.
        val subscription = Observable.zip(amountObservable, transactionsObservable,
                Func2 { amount: Double?, transactions: List<Transaction> -> Pair(amount, transactions) }).subscribe({
            spent = it.first
            updateProgress()
            transactionsProgress!!.visibility = View.GONE
            addTransactions(it.second)
        }, { throwable ->
            transactionsProgress!!.visibility = View.GONE
            showError(throwable.message)
        })
        subscriptions.add(subscription)
    }


    private fun showPlan(plan: BudgetPlan) {
        this.plan = plan
        // The loaded name replaces any name passed as an extra.
        title = plan.name

        val formattedLimit = LabelFormatter.formatAmount(plan.limit, currencyCode)
        limitView!!.text = formattedLimit

        // Reads this.plan, so it has to run after the assignment above.
        showLimitSpeed()
        showPeriod(plan)

        dependenciesContainer!!.removeAllViews()
        for (dependency in plan.dependencies) {
            addDependencyView(dependency)
        }
        // On the first load spent is still null, so this shows the loading state. On a reload it
        // briefly draws the new limit against the previous spent value until loadTransactions
        // clears it.
        updateProgress()
        loadTransactions()
    }

    private fun showPeriod(plan: BudgetPlan) {
        val period = DateUtils.formatDateRange(this, plan.start.time, plan.finish.time, DateUtils.FORMAT_SHOW_DATE)
        // Type 0 uses the one-time wording and 1 the periodical wording. Any other value leaves
        // the previous text in place.
        when (plan.type) {
            0 -> periodView!!.text = getString(R.string.one_time_period_pattern, period)
            1 -> periodView!!.text = getString(R.string.periodical_period_pattern, period)
        }
    }

    private fun showLimitSpeed() {
        // toDays truncates, so a 30-day plan with a limit of 600 gives 20 per day. A span shorter
        // than one day gives 0, and the line is hidden rather than dividing by zero.
        val days = TimeUnit.MILLISECONDS.toDays(plan!!.finish.time - plan!!.start.time).toInt()
        if (days > 0) {
            val speed = plan!!.limit / days
            val text = LabelFormatter.formatAmount(speed, currencyCode)
            limitSpeedView!!.text = getString(R.string.speed_pattern, text)
            limitSpeedView!!.visibility = View.VISIBLE
        } else {
            limitSpeedView!!.visibility = View.GONE
        }
    }

    private fun addDependencyView(dep: BudgetPlanDependency) {
        val obj = plan!!.dependencyObjects.get(dep)
        val v = View.inflate(this, R.layout.activity_budget_plan_dependency, null)
        // The label is built from the dependency's refType together with whatever object the plan
        // maps to that dependency.
        val label = LabelFormatter.formatLabel(this, dep.refType, obj)
        val name = v.findViewById(R.id.name) as TextView
        name.text = label

        dependenciesContainer!!.addView(v)
    }

    private fun updateProgress() {
        if (spent == null) {
            amountProgress!!.visibility = View.VISIBLE
            amountView!!.visibility = View.GONE
            restView!!.visibility = View.GONE
            predictionContainer!!.visibility = View.GONE
            limitProgress!!.isIndeterminate = true
        } else {
            amountProgress!!.visibility = View.GONE
            amountView!!.visibility = View.VISIBLE
            restView!!.visibility = View.VISIBLE
            limitProgress!!.isIndeterminate = false

            val formattedSpent = LabelFormatter.formatAmount(spent!!, currencyCode)
            amountView!!.text = formattedSpent

            val forecast = BudgetForecast()
            forecast.calculate(plan!!.start, plan!!.finish, spent!!, plan!!.limit)

            val formattedRemaining = LabelFormatter.formatAmount(forecast.remaining, currencyCode)
            restView!!.text = formattedRemaining

            // The bar works in whole units. A limit of 499.6 becomes max 500, and spent 620.4
            // becomes 620, which is capped at 500 so the bar shows full.
            val maxProgress = Math.round(plan!!.limit).toInt()
            val progress = Math.round(spent!!).toInt()
            limitProgress!!.max = maxProgress
            limitProgress!!.progress = Math.min(maxProgress, progress)
            updatePrediction(forecast, maxProgress, progress)
        }
    }

    private fun updatePrediction(forecast: BudgetForecast, max: Int, progress: Int) {
        // A finished plan gets no prediction. Its icon shows failure only when the rounded spent
        // value is strictly above the rounded limit, so spending exactly the limit counts as done
        // here.
        if (plan!!.isFinished) {
            predictionContainer!!.visibility = View.GONE
            iconView!!.setImageResource(if (max < progress)
                R.drawable.ic_plan_fail
            else
                R.drawable.ic_plan_done
            )
            // Here only a strictly negative remaining amount warns, while the unfinished branch
            // below also warns at exactly zero.
            if (forecast.remaining < 0) {
                warningView!!.setText(R.string.budget_is_over)
                warningView!!.visibility = View.VISIBLE
            } else {
                warningView!!.visibility = View.GONE
            }
            return
        }

        // Nothing spent after rounding, for example 0.4, leaves no basis for a forecast, so the
        // plain icon is shown with no prediction or warning.
        if (progress == 0) {
            predictionContainer!!.visibility = View.GONE
            warningView!!.visibility = View.GONE
            iconView!!.setImageResource(R.drawable.ic_plan)
            return
        }


        predictionContainer!!.visibility = View.VISIBLE

        val formattedSpeed = LabelFormatter.formatAmount(forecast.dailySpend, currencyCode)
        speedView!!.text = getString(R.string.speed_pattern, formattedSpeed)

        // A null depletion date hides the estimate line and leaves the daily spend line visible.
        val date = forecast.depletionDate
        if (date != null) {
            val formattedDate = DateFormat.getDateFormat(this).format(date)
            estimationView!!.text = getString(R.string.estimation_pattern, formattedDate)
            estimationView!!.visibility = View.VISIBLE
        } else {
            estimationView!!.visibility = View.GONE
        }

        // A bad forecast status takes priority over the over-budget message when both apply.
        if (forecast.status == BudgetForecast.STATUS_BAD) {
            warningView!!.setText(R.string.budget_will_be_finished_early)
            warningView!!.visibility = View.VISIBLE
        } else if (forecast.remaining <= 0) {
            warningView!!.setText(R.string.budget_is_over)
            warningView!!.visibility = View.VISIBLE
        } else {
            warningView!!.visibility = View.GONE
        }

        // Unlike the finished case, reaching the limit exactly already counts as failure for a
        // running plan.
        if (max <= progress) {
            iconView!!.setImageResource(R.drawable.ic_plan_fail)
        } else {
            val iconId = if (forecast.status == BudgetForecast.STATUS_BAD)
                R.drawable.ic_plan_warn
            else
                R.drawable.ic_plan
            iconView!!.setImageResource(iconId)
        }
    }

    private fun addTransactions(transactions: List<Transaction>) {
        // The query selects by date only, and this filter from the plan decides which rows belong
        // to the budget.
        val filter = plan!!.createFilter()
        // at most this many matching transactions are shown
        var remaining = RequestCodes.transactionsLimit

        for (tr in transactions) {
            if (filter.matches(tr)) {
                addTransactionView(tr)
                // Stopping early skips the empty-state check, which is fine because at least one
                // row has been added.
                if (--remaining == 0) {
                    return
                }
            }
        }
        // The placeholder appears only when no transaction in the window matched the filter.
        if (transactionsContainer!!.childCount == 0) {
            transactionsContainer!!.addView(View.inflate(this, R.layout.view_no_data, null))
        }
    }

    private fun addTransactionView(transaction: Transaction) {
        val v = View.inflate(this, R.layout.activity_budget_plan_transaction, null)
        // Opening the editor for result lets onActivityResult reload the totals and rows after the
        // edit.
        v.findViewById<View>(R.id.transaction).setOnClickListener { openEditTransaction(transaction.id!!) }

        val sourceAccount = v.findViewById(R.id.source_account) as TextView
        sourceAccount.text = transaction.sourceAccount.name

        when (transaction.type) {
            // Type 0 gets the expense icon and 1 the income icon, both drawn to the right of the
            // account name. Other types get no icon.
            0 ->
                sourceAccount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expense_transaction, 0)
            1 ->
                sourceAccount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_income_transaction, 0)
        }

        val tagsContainer = v.findViewById(R.id.tags_container) as LinearLayout
        tagsContainer.removeAllViews()
        for (tt in transaction.tags) {
            // Inflating with a parent attaches the tag view and returns the container, so the new
            // view is taken as its last child.
            View.inflate(this, R.layout.fragment_transactions_tag, tagsContainer)
            val tagView = tagsContainer.getChildAt(tagsContainer.childCount - 1) as TextView
            tagView.text = tt.tag.name
        }

        val comment = v.findViewById(R.id.comment) as TextView
        // A null, empty or whitespace-only comment hides the line.
        if (transaction.comment == null || transaction.comment.isBlank()) {
            comment.visibility = View.GONE
        } else {
            comment.text = transaction.comment
            comment.visibility = View.VISIBLE
        }

        val date = v.findViewById(R.id.date) as TextView
        date.text = dateFormatter!!.format(transaction.date)

        val destName = v.findViewById(R.id.dest_name) as TextView
        destName.text = transaction.categoryDisplayName

        // Each row is formatted in its source account's currency, while the plan figures above use
        // the main currency.
        val formattedAmount = LabelFormatter.formatAmount(transaction.amount, transaction.sourceAccount.currencyCode)
        val amount = v.findViewById(R.id.amount) as TextView
        amount.text = formattedAmount

        transactionsContainer!!.addView(v)
    }

    private fun openEditTransaction(transactionId: Long) {
        EditTransactionActivity.start(this, RequestCodes.editTransactionRequest(), transactionId)
    }

    private fun showLimitCalculator() {
        // The calculator starts from the current limit, or 0.0 before the plan loads. Its result
        // comes back through the calculatorRequest branch into saveAmount.
        CalculatorActivity.start(this, RequestCodes.calculatorRequest, plan?.limit ?: 0.0, getString(R.string.limit_label))
    }
}
