/*
 * Shows the account balance per currency and an expense/income summary for a chosen date range on
 * the home screen. Each refresh runs in two stages: loadTotals fetches the totals and showTotals
 * draws one row per currency, then showTotals starts loadPeriodSummary. That query feeds
 * updateSummary, which fills the progress bar and the percentage labels. The view fields are set
 * only by bindViews, so it must run before refresh. Each subscription is registered with the
 * fragment's subscriptions, and the period one is kept so it can be swapped on the next refresh.
 */
package com.fenladex.money.ui.widget.home

import android.util.Pair
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.dao.Transaction
import com.fenladex.money.data.model.CurrencyTotals
import com.fenladex.money.data.period.PeriodSpec
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.fragment.HomeFragment
import java.text.DecimalFormat
import java.util.Date
import rx.Subscription

class BalanceWidget(homeFragment: HomeFragment) : HomeUnit(homeFragment) {

    companion object {

        /**
         * Groups thousands and keeps one decimal place, so 12.3456 is shown as "12.3".
         */
        private val numberFormat: DecimalFormat = DecimalFormat("###,###,##0.0")

    }

    /**
     * Holds one inflated row per currency plus an optional main-currency total. Rows are rebuilt
     * from scratch by showTotals.
     */
    private var balancesContainer: LinearLayout? = null
    /**
     * Spinner shown in place of balancesContainer while the totals are loading.
     */
    private var progressView: View? = null

    /**
     * Wraps the expense/income bar and its labels. It stays hidden until a period summary has a
     * non-zero expense or income.
     */
    private var progressContainer: View? = null
    private var currentProgress: ProgressBar? = null
    private var currentBalanceLabel: TextView? = null

    private var currentExpense: TextView? = null
    private var currentExpensePercent: TextView? = null

    private var currentIncome: TextView? = null
    private var currentIncomePercent: TextView? = null

    /**
     * Holds the latest period query so the next loadPeriodSummary can remove it from the
     * fragment's subscriptions before adding a new one.
     */
    private var periodSummarySubscription: Subscription? = null

    override val layoutResId: Int
        get() = R.layout.fragment_home_total_unit

    override val key: String
        get() = RequestCodes.balanceUnitKey()

    override fun bindViews() {
        balancesContainer = view!!.findViewById(R.id.balances_container) as LinearLayout
        progressView = view!!.findViewById(R.id.balances_progress)

        progressContainer = view!!.findViewById(R.id.balance_progress_container)
        currentProgress = view!!.findViewById(R.id.current_balance_progress) as ProgressBar
        currentExpense = view!!.findViewById(R.id.current_expense) as TextView
        currentExpensePercent = view!!.findViewById(R.id.current_expense_percent) as TextView
        currentIncome = view!!.findViewById(R.id.current_income) as TextView
        currentIncomePercent = view!!.findViewById(R.id.current_income_precent) as TextView
        currentBalanceLabel = view!!.findViewById(R.id.current_balance_label) as TextView
    }

    override fun refresh() {
        loadTotals()
    }

    /**
     * Gives the share of part in total as a percentage. The only caller checks that expense or
     * income is positive before calling, so total is not zero for non-negative sums.
     */
    private fun formatPercent(part: Double, total: Double): String {
        return numberFormat.format(part / total * 100.0) + " %"
    }

    private fun showTotals(totals: CurrencyTotals) {
        // Clears the old rows so repeated refreshes do not stack duplicate balances.
        balancesContainer!!.removeAllViews()

        for (currencyCode in totals.currencyCodes) {
            addCurrencyBalance(currencyCode, totals.totalsByCurrency[currencyCode]!!.toDouble())
        }

        // if there were multiple currencies in total balances, show total balance in main currency
        if (totals.currencyCodes.size > 1) {
            // A single currency already shows its own total, so the extra main-currency line
            // appears only for two or more codes.
            addCurrencyTotal(totals.mainCurrencyCode, totals.mainCurrencyTotal)
        }

        balancesContainer!!.visibility = View.VISIBLE
        progressView!!.visibility = View.GONE

        // The period summary starts only after totals arrive, so an error in the totals leaves the
        // bar in its previous state.
        loadPeriodSummary()
    }

    private fun addCurrencyBalance(currencyCode: String, amount: Double) {
        val balanceView = View.inflate(homeFragment.activity, R.layout.fragment_home_balance, null)

        val balanceText = LabelFormatter.formatAmount(amount, currencyCode)
        val totalView = balanceView.findViewById(R.id.total) as TextView
        totalView.text = balanceText

        balancesContainer!!.addView(balanceView)
    }

    private fun updateSummary(transactions: List<Transaction>) {

        var expense = 0.0
        var income = 0.0

        // Transactions whose source account has skipInBalance set are left out of both sums.
        val filteredTransactions = transactions.filter { !it.sourceAccount.skipInBalance }
        for (transaction in filteredTransactions) {
            // Type 0 counts as expense and type 1 as income; any other type, such as a transfer,
            // adds to neither.
            if (transaction.type == 0) {
                expense += transaction.amountInMainCurrency
            } else if (transaction.type == 1) {
                income += transaction.amountInMainCurrency
            }
        }

        // When both sums are zero the container stays GONE, as set by loadPeriodSummary, and the
        // old labels are not rewritten.
        if (expense > 0 || income > 0) {
            currentProgress!!.max = 100
            // The bar shows the expense share. For example, expense 30 and income 70 give 30 / 100
            // * 100 = 30, and the labels read "30.0 %" and "70.0 %".
            val progressValue = expense / (income + expense) * 100
            currentProgress!!.progress = Math.round(progressValue).toInt()
            currentExpense!!.text = LabelFormatter.formatAmount(expense, mainCurrencyCode)
            currentIncome!!.text = LabelFormatter.formatAmount(income, mainCurrencyCode)

            val total = income + expense

            currentExpensePercent!!.text = formatPercent(expense, total)
            currentIncomePercent!!.text = formatPercent(income, total)

            progressContainer!!.visibility = View.VISIBLE
        }

    }

    private fun addCurrencyTotal(currencyCode: String, amount: Double) {
        val totalView = View.inflate(homeFragment.activity, R.layout.fragment_home_total, null)

        val amountText = LabelFormatter.formatAmount(amount, currencyCode)
        val totalTextView = totalView.findViewById(R.id.total) as TextView
        totalTextView.text = homeFragment.getString(R.string.total_pattern, amountText)

        balancesContainer!!.addView(totalView)
    }

    /**
     * Loads and displays total balances
     */
    private fun loadTotals() {
        // Swaps in the spinner before the query. Both the error handler and the completion handler
        // restore the content via showContent.
        showLoading()
        val sub = homeFragment.dataManager.accountRepository.getTotals()
                .subscribe({ totals -> showTotals(totals) }, { e ->
                    showContent()
                    homeFragment.showMessage(e.message)
                }, { this.showContent() })
        homeFragment.subscriptions.add(sub)
    }


    /**
     * Show progress of loading totals
     */
    private fun showLoading() {
        balancesContainer!!.visibility = View.GONE
        progressView!!.visibility = View.VISIBLE
    }

    /**
     * Show content of loading totals

     */
    private fun showContent() {
        balancesContainer!!.visibility = View.VISIBLE
        progressView!!.visibility = View.GONE
    }

    private fun loadPeriodSummary() {
        val preferences = MoneyApp.getInstance().appPreferences
        val currentPeriod: Pair<Date, Date>
        // 0 - current period, 1 - current month, 2 - last 30 days
        when (preferences.balanceType) {
            0 -> {
                currentBalanceLabel!!.setText(R.string.current_period_balance)
                currentPeriod = preferences.periodSpec.currentRange()
            }
            1 -> {
                currentBalanceLabel!!.setText(R.string.current_month_balance)
                currentPeriod = PeriodSpec.thisMonth()
            }
            2 -> {
                currentBalanceLabel!!.setText(R.string.last_30_days_balance)
                currentPeriod = PeriodSpec.last30Days()
            }
            else -> {
                currentBalanceLabel!!.setText(R.string.current_period_balance)
                currentPeriod = preferences.periodSpec.currentRange()
            }
        }

        // Hides the old summary so stale figures do not show while the new range loads.
        progressContainer!!.visibility = View.GONE
        periodSummarySubscription?.let { homeFragment.subscriptions.remove(it) }
        // Asks for amounts converted to the main currency, because updateSummary adds up
        // amountInMainCurrency across accounts.
        val sub = homeFragment.dataManager.transactionManager.newQueryBuilder()
                .withFromDate(currentPeriod.first)
                .withToDate(currentPeriod.second)
                .withMainCurrencyAmounts(true)
                .observe()
                .subscribe({ transactions -> updateSummary(transactions) }, { e -> homeFragment.showMessage(e.message) }
                )
        homeFragment.subscriptions.add(sub)
        periodSummarySubscription = sub
    }
}
