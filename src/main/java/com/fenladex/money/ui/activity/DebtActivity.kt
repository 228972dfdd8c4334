/*
 * Reads a debt id, and optionally its name, from the intent, then loads the debt from the debt
 * repository and draws it, along with the contact photo and the transactions whose ref points at
 * this debt. Every change made here goes through the repository or a child screen: a payment from
 * the calculator result, a new due date, closing, notes and the edit screen. Each then sets
 * RESULT_OK and calls loadDebt again, so the screen is always redrawn from stored data rather than
 * patched in place. Every Rx subscription is added to the inherited subscriptions collection. The
 * loaded debt is kept in a field that stays null until the first load, and the payment and
 * due-date actions rely on it.
 */
package com.fenladex.money.ui.activity

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Fragment
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory
import android.text.format.DateFormat
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.fenladex.money.R
import com.fenladex.money.data.dao.Debt
import com.fenladex.money.data.dao.DebtNote
import com.fenladex.money.data.dao.Transaction
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.fragment.EditDebtNoteDialog
import java.util.Calendar
import java.util.Date
import kotlin.math.abs
import kotlin.math.min

/**
 * One debt: what is owed now, its account and dates, the transactions booked for it (the opening
 * one and the payments) and its notes. A payment, a new due date or closing the debt change the
 * data, so the screen then returns RESULT_OK.
 */
class DebtActivity : ProgressActivity("DebtActivity") {

    companion object {
        /**
         * Passing the name lets the title appear before the debt has loaded.
         */
        fun actionStart(fragment: Fragment, requestCode: Int, debtId: Long, debtName: String? = null) {
            val intent = Intent(fragment.activity, DebtActivity::class.java)
            intent.putExtra(RequestCodes.extraId(), debtId)
            if (debtName != null) {
                intent.putExtra(RequestCodes.nameExtra(), debtName)
            }
            fragment.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Stays -1 when the intent carries no id extra, and loadDebt then queries with -1.
     */
    private var debtId: Long = -1L
    /**
     * Set only by showDebt; savePayment and pickTillDate return early while it is still null.
     */
    private var debt: Debt? = null

    private lateinit var iconView: ImageView
    private lateinit var typeView: TextView
    private lateinit var amountView: TextView
    private lateinit var phoneView: TextView
    private lateinit var warningView: TextView
    private lateinit var accountView: TextView
    private lateinit var startDateView: TextView
    private lateinit var tillDateView: TextView
    private lateinit var actionsContainer: View
    private lateinit var transactionsProgress: View
    private lateinit var transactionsContainer: LinearLayout
    private lateinit var notesContainer: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before loadDebt below, so debtId is already set when the first query starts.
        readExtras()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debt)
        setupToolbar()
        bindViews()

        iconView = findViewById(R.id.icon) as ImageView
        typeView = findViewById(R.id.debt_type) as TextView
        amountView = findViewById(R.id.amount) as TextView
        phoneView = findViewById(R.id.phone) as TextView
        warningView = findViewById(R.id.warning) as TextView
        accountView = findViewById(R.id.account) as TextView
        startDateView = findViewById(R.id.start_date) as TextView
        tillDateView = findViewById(R.id.till_date) as TextView
        actionsContainer = findViewById(R.id.actions_container)
        transactionsProgress = findViewById(R.id.transactions_progress)
        transactionsContainer = findViewById(R.id.transactions_container) as LinearLayout
        notesContainer = findViewById(R.id.notes_container) as LinearLayout

        findViewById<View>(R.id.till_container).setOnClickListener { pickTillDate() }
        // The calculator's amount comes back in onActivityResult under CALCULATOR_REQUEST_CODE,
        // and only there is a payment saved.
        findViewById<View>(R.id.pay_btn).setOnClickListener { openPaymentCalculator() }
        findViewById<View>(R.id.close_btn).setOnClickListener { confirmClose() }
        findViewById<View>(R.id.add_note_btn).setOnClickListener { openNoteDialog(null) }

        loadDebt()
    }

    private fun readExtras() {
        val extras = intent.extras
        if (extras != null) {
            if (extras.containsKey(RequestCodes.extraId())) {
                debtId = extras.getLong(RequestCodes.extraId())
            }
            // The title shows the passed name until the debt has loaded.
            if (extras.containsKey(RequestCodes.nameExtra())) {
                title = extras.getString(RequestCodes.nameExtra())
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_debt, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.edit) {
            // The edit screen reports back through onActivityResult with EDIT_DEBT_REQUEST_CODE,
            // and the debt is reloaded there.
            EditDebtActivity.start(this, RequestCodes.EDIT_DEBT_REQUEST_CODE, debtId)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCodes.EDIT_DEBT_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The result is set before the deleted-debt check, so the caller learns of the
                // change even when this screen then finishes.
                setResult(Activity.RESULT_OK)
                // A deleted debt can no longer be shown.
                if (data != null && data.getBooleanExtra(RequestCodes.EXTRA_DELETED, false)) {
                    finish()
                    return
                }
                loadDebt()
            }
        } else if (requestCode == RequestCodes.CALCULATOR_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The calculator's sign is dropped here and savePayment adds the sign back from
                // the debt's direction; a missing amount extra yields 0.0, which savePayment
                // ignores.
                savePayment(abs(data.getDoubleExtra(RequestCodes.amountKey(), 0.0)))
            }
        } else if (requestCode == RequestCodes.EDIT_TRANSACTION_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK)
                loadDebt()
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun loadDebt() {
        showProgress()
        // When the repository emits null, only the progress is hidden and the views keep what they
        // showed before.
        val subscription = dataProvider.debtRepository.getDebt(debtId).subscribe({ debt ->
            showContent()
            if (debt != null) {
                showDebt(debt)
            }
        }, { throwable ->
            showContent()
            showError(throwable.message)
        })
        subscriptions.add(subscription)
    }

    private fun showDebt(debt: Debt) {
        this.debt = debt
        title = debt.name

        // The amount is positive while money lent is still owed back, negative while borrowed
        // money is still to be paid back; a zero amount counts as borrowed, as in the debt list.
        typeView.setText(when {
            debt.finished -> R.string.finished_debts
            debt.amount > 0 -> R.string.lending_amount
            else -> R.string.borrowing_amount
        })
        amountView.text = LabelFormatter.formatAmount(debt.amount, debt.currencyCode)

        phoneView.text = debt.phone
        // isNullOrBlank hides the row for a null, empty or whitespace-only phone.
        phoneView.visibility = if (debt.phone.isNullOrBlank()) View.GONE else View.VISIBLE

        // A debt with no account still fills the pattern, with an empty name.
        accountView.text = getString(R.string.account_pattern, debt.account?.name ?: "")

        val dateFormat = DateFormat.getDateFormat(this)
        startDateView.text = if (debt.start == null) "-" else dateFormat.format(debt.start)
        tillDateView.text = dateFormat.format(debt.till)

        // Overdue like in the debt list: still open, not settled, and past its due date.
        if (!debt.finished && debt.amount != 0.0 && Date().after(debt.till)) {
            warningView.text = getString(R.string.debt_is_over, debt.name)
            warningView.visibility = View.VISIBLE
        } else {
            warningView.visibility = View.GONE
        }

        // A finished debt takes no more payments.
        actionsContainer.visibility = if (debt.finished) View.GONE else View.VISIBLE

        showNotes(debt.notes)
        loadContactPhoto(debt.contactId)
        // Transactions are reloaded on every debt load, so a payment booked by payDebt shows up
        // after the reload that follows it.
        loadTransactions()
    }

    /**
     * The photo is read only with the contacts permission granted; otherwise the placeholder
     * stays.
     */
    private fun loadContactPhoto(contactId: Long?) {
        // The placeholder is set first so that an earlier photo does not stay when there is no
        // contact, the permission is missing or the bitmap is null.
        iconView.setImageResource(R.drawable.ic_contact)
        if (contactId == null || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        val subscription = dataProvider.contactsService.getContactPhoto(contactId).subscribe({ bitmap ->
            if (bitmap != null) {
                val roundImage = RoundedBitmapDrawableFactory.create(resources, bitmap)
                // Half the smaller side gives a circle for a square image: 96 by 96 gets a radius
                // of 48.
                roundImage.cornerRadius = min(roundImage.minimumWidth, roundImage.minimumHeight) / 2f
                iconView.setImageDrawable(roundImage)
            }
        }, { throwable ->
            showMessage(throwable.message)
        })
        subscriptions.add(subscription)
    }

    /**
     * The debt's transactions carry "debt_<id>" in their ref.
     */
    private fun loadTransactions() {
        transactionsProgress.visibility = View.VISIBLE
        transactionsContainer.removeAllViews()
        // For example, a debtId of 42 queries the ref "debt_42"; the list is redrawn on each
        // emission.
        val subscription = dataProvider.transactionManager.newQueryBuilder()
                .withRef("debt_%d".format(debtId))
                .observe()
                .subscribe({ transactions ->
                    transactionsProgress.visibility = View.GONE
                    showTransactions(transactions)
                }, { throwable ->
                    transactionsProgress.visibility = View.GONE
                    showError(throwable.message)
                })
        subscriptions.add(subscription)
    }

    private fun showTransactions(transactions: List<Transaction>) {
        transactionsContainer.removeAllViews()
        val dateFormat = DateFormat.getDateFormat(this)
        for (transaction in transactions) {
            val v = View.inflate(this, R.layout.activity_debt_transaction, null)
            v.findViewById<View>(R.id.transaction).setOnClickListener {
                // The id is force-unwrapped, so this expects every transaction listed from storage
                // to have an id.
                EditTransactionActivity.start(this, RequestCodes.EDIT_TRANSACTION_REQUEST_CODE, transaction.id!!)
            }
            val sourceAccount = v.findViewById(R.id.source_account) as TextView
            sourceAccount.text = transaction.sourceAccount.name
            // Type 0 gets the expense icon and type 1 the income icon; any other type has no icon.
            // Each row is freshly inflated, so no icon is left over from an earlier row.
            when (transaction.type) {
                0 -> sourceAccount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expense_transaction, 0)
                1 -> sourceAccount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_income_transaction, 0)
            }
            (v.findViewById(R.id.date) as TextView).text = dateFormat.format(transaction.date)
            (v.findViewById(R.id.amount) as TextView).text =
                    LabelFormatter.formatAmount(transaction.amount, transaction.sourceAccount.currencyCode)
            transactionsContainer.addView(v)
        }
        // The child count is zero only when the list was empty, because the loop adds one row per
        // transaction.
        if (transactionsContainer.childCount == 0) {
            transactionsContainer.addView(View.inflate(this, R.layout.view_no_data, null))
        }
    }

    private fun showNotes(notes: List<DebtNote>) {
        notesContainer.removeAllViews()
        val dateFormat = DateFormat.getDateFormat(this)
        for (note in notes) {
            val v = View.inflate(this, R.layout.activity_debt_note, null)
            (v.findViewById(R.id.note) as TextView).text = note.text
            (v.findViewById(R.id.date) as TextView).text = if (note.date == null) "" else dateFormat.format(note.date)
            v.findViewById<View>(R.id.list_item).setOnClickListener { openNoteDialog(note) }
            notesContainer.addView(v)
        }
        if (notes.isEmpty()) {
            notesContainer.addView(View.inflate(this, R.layout.view_no_data, null))
        }
    }

    /**
     * A null note opens the dialog for a new one.
     */
    private fun openNoteDialog(note: DebtNote?) {
        // The callback marks the data as changed and reloads the whole debt, which redraws the
        // notes through showDebt.
        EditDebtNoteDialog.newInstance(debtId, note) {
            setResult(Activity.RESULT_OK)
            loadDebt()
        }.show(fragmentManager, "dialog")
    }

    private fun openPaymentCalculator() {
        CalculatorActivity.start(this, RequestCodes.CALCULATOR_REQUEST_CODE, 0.0, getString(R.string.pay_debt))
    }

    /**
     * Money coming back for a lent debt is booked as income, money paid back on a borrowed one as
     * expense: payDebt takes the first as a positive amount, the second as a negative one.
     */
    private fun savePayment(amount: Double) {
        // A calculator result that arrives before the debt has loaded is dropped.
        val current = debt ?: return
        // A zero amount, for example the calculator's starting 0.0 sent back unchanged, books
        // nothing.
        if (amount <= 0.0) {
            return
        }
        showLoading(getString(R.string.waiting))
        // For example, a lent debt of 500 with a payment of 200 calls payDebt(id, 200), and a
        // borrowed one of -500 calls payDebt(id, -200); a debt amount of exactly 0 passes the
        // payment as positive.
        val subscription = dataProvider.debtRepository.payDebt(debtId, if (current.amount < 0) -amount else amount)
                .subscribe({ }, { throwable ->
                    hideProgress()
                    showError(throwable.message)
                }, {
                    hideProgress()
                    Toast.makeText(this, R.string.payment_was_saved, Toast.LENGTH_SHORT).show()
                    setResult(Activity.RESULT_OK)
                    loadDebt()
                })
        subscriptions.add(subscription)
    }

    private fun confirmClose() {
        AlertDialog.Builder(this)
                .setTitle(R.string.continue_question)
                .setMessage(R.string.debt_will_be_closed)
                .setPositiveButton(android.R.string.yes) { _, _ -> closeDebt() }
                .setNegativeButton(android.R.string.no, null)
                .show()
    }

    private fun closeDebt() {
        showLoading(getString(R.string.waiting))
        // Success and failure are handled as for a payment: completion reports, sets RESULT_OK and
        // reloads, so the finished state hides the actions.
        val subscription = dataProvider.debtRepository.settleDebt(debtId)
                .subscribe({ }, { throwable ->
                    hideProgress()
                    showError(throwable.message)
                }, {
                    hideProgress()
                    Toast.makeText(this, R.string.debt_was_closed, Toast.LENGTH_SHORT).show()
                    setResult(Activity.RESULT_OK)
                    loadDebt()
                })
        subscriptions.add(subscription)
    }

    /**
     * The new due date keeps the time of day of the old one.
     */
    private fun pickTillDate() {
        val current = debt ?: return
        // The calendar starts at the current due date, so the picker opens on that date.
        val calendar = Calendar.getInstance()
        calendar.time = current.till
        DatePickerDialog(this, { _, year, month, day ->
            calendar.set(year, month, day)
            saveTillDate(calendar.time)
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun saveTillDate(till: Date) {
        showLoading(getString(R.string.waiting))
        // The reload on completion redraws the due date and works out the overdue warning again
        // against the new date.
        val subscription = dataProvider.debtRepository.saveTill(debtId, till)
                .subscribe({ }, { throwable ->
                    hideProgress()
                    showError(throwable.message)
                }, {
                    hideProgress()
                    Toast.makeText(this, R.string.debt_was_saved, Toast.LENGTH_SHORT).show()
                    setResult(Activity.RESULT_OK)
                    loadDebt()
                })
        subscriptions.add(subscription)
    }
}
