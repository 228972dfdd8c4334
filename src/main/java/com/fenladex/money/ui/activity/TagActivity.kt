/*
 * Shows one tag's transactions within the current data session range. It shows expense and income
 * totals in the main currency, a short list of the latest transactions, menu actions to rename or
 * delete the tag, and a link to the full filtered list. onCreate reads the tag name from the
 * intent and binds the views, then calls loadTransactions. That query's result passes through
 * showTransactions, which sums the whole list but renders only its tail. Each result from the edit
 * or filtered screen reloads the data and sets RESULT_OK on this activity, so its caller learns
 * that data changed.
 */
package com.fenladex.money.ui.activity

import android.app.AlertDialog
import android.app.Fragment
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.dao.Transaction
import com.fenladex.money.data.filter.TagNameFilter
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.dateformat.DateStyle
import com.fenladex.money.ui.fragment.EditTagDialog
import java.util.LinkedList

class TagActivity : ProgressActivity("TagActivity") {
    /**
     * Stays null when the intent lacks the tag extra, and later calls use it with !!.
     */
    private var tagName: String? = null
    private var amountsContainer: View? = null
    private var expenseText: TextView? = null
    private var incomeText: TextView? = null
    private var amountProgress: View? = null
    private var transactionsContainer: LinearLayout? = null
    private var transactionsProgress: View? = null
    private var dateFormat: DateStyle? = null

    private fun readExtras() {
        val extras = intent.extras
        if (extras != null && extras.containsKey(RequestCodes.tagNameExtra())) {
            tagName = extras.getString(RequestCodes.tagNameExtra())
        }
    }

    private fun editTransaction(id: Long) {
        EditTransactionActivity.start(this, RequestCodes.editTransactionRequest(), id)
    }

    private fun addTransactionView(transaction: Transaction) {
        val view = View.inflate(this, R.layout.activity_tag_transaction, null)
        // The transaction id must be non-null, or the click throws.
        view.findViewById<View>(R.id.transaction).setOnClickListener { editTransaction(transaction.id!!) }

        val sourceAccountView = view.findViewById(R.id.source_account) as TextView
        sourceAccountView.text = transaction.sourceAccount.name

        val amountText = LabelFormatter.formatAmount(transaction.amount, transaction.sourceAccount.currencyCode)
        val amountView = view.findViewById(R.id.amount) as TextView
        amountView.text = amountText

        // type 0 is an expense, type 1 an income
        if (transaction.type == 0) {
            // The icon goes on the end side of the account name; a type other than 0 or 1 keeps
            // the layout's default icon and color.
            sourceAccountView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expense_transaction, 0)
            amountView.setTextColor(resources.getColor(R.color.toolbar_expense_color))
        } else if (transaction.type == 1) {
            sourceAccountView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_income_transaction, 0)
            amountView.setTextColor(resources.getColor(R.color.toolbar_income_color))
        }

        val commentView = view.findViewById(R.id.comment) as TextView
        // Only a null comment hides the view; an empty string still leaves it visible.
        if (transaction.comment != null) {
            commentView.text = transaction.comment
        } else {
            commentView.visibility = View.GONE
        }

        val dateView = view.findViewById(R.id.date) as TextView
        // dateFormat is set in onCreate before loadTransactions runs, so it is non-null by the
        // time rows are built.
        dateView.text = dateFormat!!.format(transaction.date)

        (view.findViewById(R.id.dest_name) as TextView).text = transaction.categoryDisplayName

        transactionsContainer!!.addView(view)
    }

    private fun showTransactions(list: List<Transaction>) {
        // Totals cover every loaded transaction, not just the trimmed rows shown below.
        updateTotals(list)

        // keep only the latest transactions, in their original order
        val latest = LinkedList<Transaction>()
        // Walks from the end and inserts each item at the front, so order is kept. With a limit of
        // 5 and 8 items, indices 7 down to 3 are taken and end up as 3, 4, 5, 6, 7. A limit of 0
        // or less yields an empty list.
        for (i in list.indices.reversed()) {
            if (latest.size >= RequestCodes.tagTransactionLimit()) {
                break
            }
            latest.add(0, list[i])
        }

        renderTransactions(latest)
    }

    private fun renderTransactions(list: List<Transaction>) {
        transactionsContainer!!.removeAllViews()
        for (transaction in list) {
            addTransactionView(transaction)
        }
        // An empty list shows the no-data placeholder instead of rows.
        if (list.isEmpty()) {
            transactionsContainer!!.addView(View.inflate(this, R.layout.view_no_data, null))
        }
    }

    private fun updateTotals(list: List<Transaction>) {
        var incomeTotal = 0.0
        var expenseTotal = 0.0
        for (transaction in list) {
            if (transaction.type == 0) {
                // amountInMainCurrency is filled because loadTransactions asks for main-currency
                // amounts, so all rows sum in one currency.
                expenseTotal += transaction.amountInMainCurrency
            } else if (transaction.type == 1) {
                incomeTotal += transaction.amountInMainCurrency
            }
        }
        val currencyCode = MoneyApp.getInstance().appPreferences.mainCurrencyCode
        // A total of zero or less shows "-". For example, expenses of 12.5 and 7.5 give 20.0
        // formatted in the main currency, while no expenses give "-".
        if (expenseTotal > 0) {
            expenseText!!.text = LabelFormatter.formatAmount(expenseTotal, currencyCode)
        } else {
            expenseText!!.text = "-"
        }

        if (incomeTotal > 0) {
            incomeText!!.text = LabelFormatter.formatAmount(incomeTotal, currencyCode)
        } else {
            incomeText!!.text = "-"
        }
    }

    private fun confirmDelete() {
        // Only the positive button deletes; the negative one just closes the dialog.
        AlertDialog.Builder(this).setTitle(R.string.continue_question).setMessage(R.string.tag_will_be_deleted)
                .setPositiveButton(android.R.string.yes) { i, j -> deleteTag() }
                .setNegativeButton(android.R.string.no, null).show()
    }

    private fun deleteTag() {
        showProgress()
        val tagRepository = dataProvider.tagRepository
        val name = tagName!!
        // Emitted values are ignored. An error restores the content and shows the message, while
        // completion restores the content and then reports the deletion.
        val subscription = tagRepository.delete(name).subscribe(NoOpAction, {
            showContent()
            showError(it.message)
        }, {
            showContent()
            onTagDeleted()
        })
        subscriptions.add(subscription)
    }

    private fun onTagDeleted() {
        Toast.makeText(this, R.string.tag_was_deleted, Toast.LENGTH_SHORT).show()
        // RESULT_OK tells the caller that the tag set changed before this screen closes.
        setResult(android.support.v7.app.AppCompatActivity.RESULT_OK)
                finish()
    }

    private fun showEditDialog() {
        val name = tagName!!
        // On save, the new name replaces tagName, so later delete, filter and reload calls use it,
        // and the title is updated.
        EditTagDialog.newInstance(name, { newName: String ->
            Toast.makeText(this@TagActivity, R.string.tag_was_saved, Toast.LENGTH_SHORT).show()
            setResult(android.support.v7.app.AppCompatActivity.RESULT_OK)
            tagName = newName
            setTitle(tagName)
        }).show(fragmentManager, "dialog")
    }

    private fun openFilteredTransactions() {
        val filter = TagNameFilter(tagName!!)
        // The screen title is built from the tag_pattern string with the current tag name.
        FilteredTransactionsActivity.start(this,
 RequestCodes.filteredRequest(), filter, getString(R.string.tag_pattern, tagName), null, null )
    }

    private fun loadTransactions() {
        // Both content areas are hidden and their spinners shown until the query returns.
        amountsContainer!!.visibility = View.GONE
        amountProgress!!.visibility = View.VISIBLE
        transactionsProgress!!.visibility = View.VISIBLE
        transactionsContainer!!.visibility = View.GONE

        // first is the start date of the session range and second is the end date.
        val pair = app.dataSession.currentRange()
        val subscription = dataProvider.transactionManager.newQueryBuilder().withFromDate(pair.first).withToDate(pair.second).withMainCurrencyAmounts(
                true).withFilter(TagNameFilter(tagName!!)).observe().subscribe({
            showTransactions(it)

            amountProgress!!.visibility = View.GONE
            amountsContainer!!.visibility = View.VISIBLE
            transactionsProgress!!.visibility = View.GONE
            transactionsContainer!!.visibility = View.VISIBLE
        }, {
            // On error only the amount spinner is hidden; both content areas stay hidden.
            showError(it.message)
            amountProgress!!.visibility = View.GONE
        })
        subscriptions.add(subscription)
    }

    protected override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Both the edit and filtered screens reload the data only on RESULT_OK and pass that
        // result up. Any other request code goes to super.
        if (requestCode == RequestCodes.editTransactionRequest()) {
            if (resultCode == android.support.v7.app.AppCompatActivity.RESULT_OK) {
                setResult(android.support.v7.app.AppCompatActivity.RESULT_OK)
                loadTransactions()
            }
        } else if (requestCode == RequestCodes.filteredRequest()) {
            if (resultCode == android.support.v7.app.AppCompatActivity.RESULT_OK) {
                setResult(android.support.v7.app.AppCompatActivity.RESULT_OK)
                loadTransactions()
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent)
        }
    }

    protected override fun onCreate(bundle: Bundle?) {
        // readExtras runs even before super.onCreate, so tagName is set before any later step in
        // this method reads it.
        readExtras()
        super.onCreate(bundle)
        setContentView(R.layout.activity_tag)
        setupToolbar()
        bindViews()
        setTitle(this.tagName)

        val prefs = MoneyApp.getInstance().appPreferences
        // The date style comes from preferences and must exist before any transaction row is
        // rendered.
        this.dateFormat = DateStyle.Companion!!.create(prefs.dateStyleId, this)
        this.amountsContainer = findViewById(R.id.amounts_container)
        amountProgress = findViewById(R.id.amount_progress)
        this.expenseText = findViewById(R.id.expense) as TextView
        this.incomeText = findViewById(R.id.income) as TextView
        this.transactionsProgress = findViewById(R.id.transactions_progress)
        this.transactionsContainer = findViewById(R.id.transactions_container) as LinearLayout
        findViewById<View>(R.id.all_transactions).setOnClickListener { openFilteredTransactions() }
        // Runs last because loadTransactions touches every view bound above.
        loadTransactions()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        getMenuInflater().inflate(R.menu.activity_tag, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val handled: Boolean
        val itemId = item.getItemId()
        // Edit and delete are consumed here; other items, such as the toolbar's own, go to super.
        if (itemId == R.id.edit) {
            showEditDialog()
            handled = true
        } else if (itemId == R.id.delete) {
            confirmDelete()
            handled = true
        } else {
            handled = super.onOptionsItemSelected(item)
        }
        return handled
    }

    companion object {
        /**
         * Starting from a fragment sends the result to that fragment's onActivityResult. The tag
         * name travels as the extra that readExtras reads.
         */
        fun start(fragment: Fragment, requestCode: Int, tagName: String) {
            val intent = Intent(fragment.activity, TagActivity::class.java)
            intent.putExtra(RequestCodes.tagNameExtra(), tagName)
            fragment.startActivityForResult(intent, requestCode)
        }
    }
}
