/*
 * Lists recent transactions on the home screen, one inflated row per transaction, with a button
 * that switches to the full transactions section. refresh hides the list, shows a spinner and
 * queries transactions dated up to now through the recent-transactions filter. showTransactions
 * then rebuilds the list, or shows a no-data view when the result is empty. Each row is styled by
 * transaction type, and tapping it opens the transaction for editing.
 */
package com.fenladex.money.ui.widget.home

import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.dao.Transaction
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.NavigationSection
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.activity.EditTransactionActivity
import com.fenladex.money.ui.activity.MainActivity
import com.fenladex.money.ui.dateformat.DateStyle
import com.fenladex.money.ui.fragment.HomeFragment
import java.util.Date

class TransactionsWidget(homeFragment: HomeFragment) : HomeUnit(homeFragment) {

    private var transactionsContainer: LinearLayout? = null
    private var progressView: View? = null

    /**
     * Built once in init from the date style preference, so a later change to that preference is
     * not seen by this instance.
     */
    private val dateFormatter: DateStyle

    override val layoutResId: Int
        get() = R.layout.fragment_home_transactions_unit

    override val key: String
        get() = RequestCodes.transactionsUnitKey()

    init {
        dateFormatter = DateStyle.Companion!!.create(MoneyApp.getInstance().appPreferences.dateStyleId, homeFragment.activity)
    }

    override fun bindViews() {
        transactionsContainer = view!!.findViewById(R.id.transactions_container) as LinearLayout
        progressView = view!!.findViewById(R.id.transactions_progress)
        val allTransactionsButton = view!!.findViewById<View>(R.id.all_transactions)
        // The handler casts the host activity to MainActivity, so this widget assumes it is hosted
        // there.
        allTransactionsButton.setOnClickListener {
            val activity = homeFragment.activity
            (activity as MainActivity).showSection(NavigationSection.TRANSACTIONS)
        }

    }

    override fun refresh() {
        loadTransactions()
    }

    private fun openTransaction(transactionId: Long) {
        EditTransactionActivity.startFromFragment(homeFragment, RequestCodes.editTransactionRequest(), transactionId)
    }

    private fun addTransactionRow(transaction: Transaction) {
        val transactionView = View.inflate(homeFragment.activity, R.layout.fragment_home_transaction, null)
        val transactionRow = transactionView.findViewById<View>(R.id.transaction)
        // The id is force-unwrapped only when the row is tapped, so a transaction without an id
        // fails at that point rather than while the list is drawn.
        transactionRow.setOnClickListener { openTransaction(transaction.id!!) }

        val commentView = transactionView.findViewById(R.id.comment) as TextView
        // A null or blank comment hides the view, so empty rows take up no space.
        if (transaction.comment.isNullOrBlank()) {
            commentView.visibility = View.GONE
        } else {
            commentView.text = transaction.comment
            commentView.visibility = View.VISIBLE
        }

        val dateView = transactionView.findViewById(R.id.date) as TextView
        val formattedDate = dateFormatter.format(transaction.date)
        dateView.text = formattedDate

        val tagsContainer = transactionView.findViewById(R.id.tags_container) as LinearLayout
        // Clears tags left in the inflated layout so that only this transaction's tags appear.
        tagsContainer.removeAllViews()
        for (transactionTag in transaction.tags) {
            // Passing tagsContainer as parent attaches the new tag view, and inflate returns the
            // container. That is why the new view is then fetched as the last child.
            View.inflate(homeFragment.activity, R.layout.fragment_transactions_tag, tagsContainer)
            val tagView = tagsContainer.getChildAt(tagsContainer.childCount - 1) as TextView
            tagView.text = transactionTag.tag.name
        }

        val sourceNameView = transactionView.findViewById(R.id.source_account) as TextView
        val sourceAccount = transaction.sourceAccount
        sourceNameView.text = sourceAccount.name
        val amountView = transactionView.findViewById(R.id.amount) as TextView
        // change text style based on transaction type: 0 - expense, 1 - income, otherwise transfer
        if (transaction.type == 0) {
            sourceNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expense_transaction, 0)
            val catNameView = transactionView.findViewById(R.id.dest_name) as TextView
            catNameView.text = transaction.categoryDisplayName
            // Expenses are negated before formatting so they display as negative amounts, while
            // incomes keep their sign.
            amountView.text = LabelFormatter.formatAmount(-transaction.amount, sourceAccount.currencyCode)
            amountView.setTextColor(homeFragment.resources.getColor(R.color.toolbar_expense_color))
        } else if (transaction.type == 1) {
            sourceNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_income_transaction, 0)
            val catNameView = transactionView.findViewById(R.id.dest_name) as TextView
            catNameView.text = transaction.categoryDisplayName
            amountView.text = LabelFormatter.formatAmount(transaction.amount, sourceAccount.currencyCode)
            amountView.setTextColor(homeFragment.resources.getColor(R.color.toolbar_income_color))
        } else {
            // Transfers show the destination account instead of a category and use black text
            // rather than the expense or income colour.
            sourceNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_transfer_transaction, 0)
            // show dest account name and amounts of source and dest accounts
            val destNameView = transactionView.findViewById(R.id.dest_name) as TextView
            destNameView.text = transaction.destAccount.name
            val sourceCurrency = sourceAccount.currencyCode
            val destCurrency = transaction.destAccount.currencyCode
            // show source amount
            var amountText = LabelFormatter.formatAmount(transaction.amount, sourceCurrency)
            // show dest amount if it differs from source currency
            if (sourceCurrency != destCurrency) {
                // Across currencies the destination amount follows in parentheses after the source
                // amount. destAmount must be non-null here, though this is not required when both
                // accounts share a currency.
                amountText += " (" + LabelFormatter.formatAmount(transaction.destAmount!!.toDouble(), destCurrency) + ")"
            }
            amountView.text = amountText
            amountView.setTextColor(Color.BLACK)
        }

        transactionsContainer!!.addView(transactionView)
    }

    /**
     * Shows transactions received after load operation

     * @param transactions transactions
     */
    private fun showTransactions(transactions: List<Transaction>) {
        // add transactions to view
        transactionsContainer!!.removeAllViews()
        for (transaction in transactions) {
            addTransactionRow(transaction)
        }
        // An empty result shows a single no-data view instead of leaving the list blank.
        if (transactions.isEmpty()) {
            val noDataView = View.inflate(homeFragment.activity, R.layout.view_no_data, null)
            transactionsContainer!!.addView(noDataView)
        }
        transactionsContainer!!.visibility = View.VISIBLE
        progressView!!.visibility = View.GONE
    }

    /**
     * Loads transactions not later than current date
     */
    private fun loadTransactions() {
        // Hides the old list while the new query runs; showTransactions makes it visible again.
        transactionsContainer!!.visibility = View.GONE
        progressView!!.visibility = View.VISIBLE
        val transactionFilter = RequestCodes.recentTransactionsFilter()
        val sub = homeFragment.dataManager.transactionManager.newQueryBuilder()
                .withToDate(Date())
                .withFilter(transactionFilter)
                .observe()
                .subscribe({ transactions -> showTransactions(transactions) }, { e ->
                    progressView!!.visibility = View.GONE
                    // On error only the spinner is hidden, so the list stays GONE until a later
                    // refresh succeeds.
                    homeFragment.showMessage(e.message)
                }
                )
        homeFragment.subscriptions.add(sub)
    }
}
