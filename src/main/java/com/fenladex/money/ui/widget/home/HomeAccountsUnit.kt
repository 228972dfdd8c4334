/*
 * Shows the home screen's accounts section: one row per account with its balance, then
 * per-currency totals and a total in the main currency. bindViews must run before refresh, because
 * the later methods dereference the views it stores with !!. refresh subscribes to the account
 * repository and shows the progress view while loading. Each result rebuilds the container from
 * scratch.
 */
package com.fenladex.money.ui.widget.home

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.model.CurrencyTotals
import com.fenladex.money.data.dao.Account
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.NavigationSection
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.activity.AccountActivity
import com.fenladex.money.ui.activity.MainActivity
import com.fenladex.money.ui.fragment.HomeFragment

class HomeAccountsUnit(homeFragment: HomeFragment) : HomeUnit(homeFragment) {

    /**
     * Holds the account rows, a divider and the totals view, and is emptied on each result.
     */
    private var accountsContainer: LinearLayout? = null
    private var progressView: View? = null

    override val layoutResId: Int
        get() = R.layout.fragment_home_accounts_unit

    override val key: String
        get() = RequestCodes.accountsUnitKey()

    override fun bindViews() {
        accountsContainer = view!!.findViewById(R.id.accounts_container) as LinearLayout
        progressView = view!!.findViewById(R.id.accounts_progress)
        // The cast requires the fragment to be hosted by a MainActivity.
        view!!.findViewById<View>(R.id.accounts_title).setOnClickListener {
            (homeFragment.activity as MainActivity).showSection(NavigationSection.ACCOUNTS)
        }
    }

    override fun refresh() {
        loadAccounts()
    }

    private fun loadAccounts() {
        // The container stays hidden until one of the callbacks calls showContent.
        showProgress()
        // Success, error and completion each restore the content view. Errors are shown through
        // the fragment, and the subscription is kept in the fragment's subscriptions.
        val subscription = homeFragment.dataManager.accountRepository.getAccounts(false, true, true).subscribe(
                {accounts ->
                    showContent()
                    showAccounts(accounts)
                },
                {t ->
                    showContent()
                    homeFragment.showMessage(t.message)
                },
                this::showContent)
        homeFragment.subscriptions.add(subscription)
    }

    private fun showContent() {
        accountsContainer!!.visibility = View.VISIBLE
        progressView!!.visibility = View.GONE
    }

    private fun showProgress() {
        accountsContainer!!.visibility = View.GONE
        progressView!!.visibility = View.VISIBLE
    }

    private fun showAccounts(accounts: List<Account>) {
        val totals = CurrencyTotals()
        accountsContainer!!.removeAllViews()
        for (account in accounts) {
            addAccountItem(account)
            // A null balance counts as zero in both the per-currency sum and the main-currency
            // sum.
            totals.add(account.currencyCode, account.balance?.toDouble() ?: 0.0)
            totals.mainCurrencyTotal += account.balanceInMain?.toDouble() ?: 0.0
        }
        // With no accounts a placeholder is added, but the totals block is still appended after
        // it.
        if (accounts.isEmpty()) {
            accountsContainer!!.addView(View.inflate(homeFragment.activity, R.layout.view_no_data, null))
        }
        // This is set after the loop and before showTotals formats mainCurrencyTotal with it.
        totals.setMainCurrencyCode(MoneyApp.getInstance().appPreferences.mainCurrencyCode)
        showTotals(totals)
    }

    private fun addAccountItem(account: Account) {
        val itemView = View.inflate(homeFragment.activity, R.layout.fragment_home_accounts_unit_item, null)
        (itemView.findViewById(R.id.name) as TextView).text = account.name
        val balance = LabelFormatter.formatAmount(account.balance?.toDouble() ?: 0.0, account.currencyCode)
        (itemView.findViewById(R.id.balance) as TextView).text = balance
        itemView.findViewById<View>(R.id.list_item).setOnClickListener { openAccount(account) }
        accountsContainer!!.addView(itemView)
    }

    private fun showTotals(currencyTotals: CurrencyTotals) {
        val view = View.inflate(homeFragment.activity, R.layout.fragment_home_accounts_unit_total, null)
        val sb = StringBuilder()
        // Lines are joined with newlines, so two currency codes give two lines of text.
        for (code in currencyTotals.currencyCodes) {
            if (sb.isNotEmpty()) {
                sb.append('\n')
            }
            val total = currencyTotals.totalsByCurrency[code]!!.toDouble()
            sb.append(LabelFormatter.formatAmount(total, code))
        }
        // If no currency line was built, the per-currency view is hidden and only the main total
        // is left.
        if (sb.isNotEmpty()) {
            (view.findViewById(R.id.totals) as TextView).text = sb.toString()
        } else {
            view.findViewById<View>(R.id.totals).visibility = View.GONE
        }
        val mainTotal = LabelFormatter.formatAmount(currencyTotals.mainCurrencyTotal, currencyTotals.mainCurrencyCode)
        (view.findViewById(R.id.total) as TextView).text = homeFragment.getString(R.string.total_pattern, mainTotal)
        // The divider and totals are added after the account rows, so they end the list.
        accountsContainer!!.addView(View.inflate(homeFragment.activity, R.layout.horizontal_divider, null))
        accountsContainer!!.addView(view)
    }

    private fun openAccount(account: Account) {
        // Requires a non-null account id; the name and color are passed along with it.
        AccountActivity.start(homeFragment, RequestCodes.requestAccountEdit(), account.id!!.toLong(),
                account.name, account.color)
    }
}
