/*
 * Edits one existing transaction whose id arrives as an intent extra. The id is read before
 * super.onCreate, then loadTransaction fetches the transaction asynchronously, stores it in
 * transaction and calls loadData. The onDataLoaded override then fills the form and themes the
 * toolbar; for transfers it also derives a currency rate from the two stored amounts. The
 * transaction type decides which fields are shown and which builder fields are set on save: 0 is
 * expense, 1 is income and any other value is a transfer. Save, delete, copy and save-as-pattern
 * each show a progress dialog, subscribe to a data-layer call and add the subscription to
 * subscriptions.
 */
package com.fenladex.money.ui.activity

import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.app.Fragment
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.fenladex.money.R
import com.fenladex.money.data.DataUtils
import com.fenladex.money.data.dao.CurrencyRate
import com.fenladex.money.data.dao.Transaction
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.RequestCodes
import org.apache.commons.lang3.time.DateUtils
import java.util.Calendar

class EditTransactionActivity : AbstractEditTransactionActivity("EditTransactionActivity") {

    /**
     * Stays 0 when the intent has no id extra; save, copy, delete and save-as-pattern all use this
     * id rather than the loaded object.
     */
    private var transactionId: Long = 0L

    /**
     * Null until getAsync emits, so every !! access in this class assumes loading has already
     * succeeded.
     */
    private var transaction: Transaction? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The id must be read before loadTransaction uses it.
        readArguments()

        super.onCreate(savedInstanceState)
        setupToolbar()

        loadTransaction()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_edit_transaction, menu)

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Only delete, copy and save_as_pattern are handled here; any other item goes to the base
     * class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val result: Boolean
        val id = item.itemId;
        if (id == R.id.delete) {
            confirmDelete()
            result = true
        } else if (id == R.id.copy) {
            copyTransaction()
            result = true
        } else if (id == R.id.save_as_pattern) {
            showSaveAsPatternDialog()
            result = true
        } else {
            result = super.onOptionsItemSelected(item)
        }

        return result
    }

    /**
     * Any result from an editTransactionRequest launch sets RESULT_OK and closes this screen, even
     * a cancel, because resultCode is not checked. That launch happens when a copy's editor is
     * opened.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCodes.editTransactionRequest()) {
            this.setResult(Activity.RESULT_OK)
            this.finish()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun showSaveAsPatternDialog() {
        val dialog = View.inflate(this, R.layout.view_new_name, null)

        val name = dialog.findViewById(R.id.name) as EditText

        AlertDialog.Builder(this)
                .setTitle(R.string.create_pattern)
                .setView(dialog)
                .setPositiveButton(R.string.ok, { dialogInterface, i ->
                    run {
                        // An empty name does nothing: the dialog closes and no pattern is created.
                        val name1 = name.text
                        if (!TextUtils.isEmpty(name1)) {
                            saveAsPattern(name1.toString())
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show()
    }

    private fun onPatternSaved() {
        setResult(Activity.RESULT_OK)
        Toast.makeText(this, R.string.pattern_was_saved, Toast.LENGTH_SHORT).show()
    }

    /**
     * The pattern is built from the stored transaction id, so form edits that have not been saved
     * are not part of it.
     */
    private fun saveAsPattern(name: String) {
        showProgressDialog(getString(R.string.waiting))

        val subscription = dataProvider.transactionPatternRepository
                .observeCreatedPatternFromTransaction(transactionId, name)
                .subscribe({
                    hideProgress()

                    // Sets RESULT_OK but leaves the screen open, unlike save and delete.
                    onPatternSaved()
                }, { t ->
                    hideProgress()
                    showError(t.message)
                })
        subscriptions.add(subscription)
    }

    /**
     * copyAsync emits the new transaction, which startCopy opens in a fresh editor.
     */
    private fun copyTransaction() {
        showProgressDialog(getString(R.string.waiting))

        val subscription = dataProvider.transactionManager
                .copyAsync(transactionId)
                .subscribe({ r ->
                    hideProgress()

                    startCopy(r)
                }, { t ->
                    hideProgress()
                    showError(t.message)
                })
        subscriptions.add(subscription)
    }

    private fun startCopy(transaction: Transaction) {
        Toast.makeText(this, R.string.transaction_was_copied, Toast.LENGTH_SHORT).show()
        // Uses the same request code as this editor, so onActivityResult finishes this screen once
        // the copy's editor returns.
        start(this, RequestCodes.editTransactionRequest(), transaction.id!!)
    }

    override fun onCategoryClick() {
        val type: Int
        // Income and transfers both pass type 1; for a transfer the category container is hidden
        // anyway.
        if (isExpense) {
            type = 0
        } else {
            type = 1
        }
        SelectCategoryActivity.start(this, RequestCodes.SELECT_CATEGORY_REQUEST_CODE, type)
    }

    override fun onDataLoaded() {
        // Runs only after loadTransaction has stored the loaded transaction, so transaction is
        // non-null here.
        setAmount(transaction!!.amount)
        // The calendar drives the date views and, on save, both the date and the status.
        calendar.time = transaction!!.date

        for (tag in transaction!!.tags) {
            val tagName = tag.tag.name
            addTagView(tagName)
        }

        // applyTheme reads the type to switch the category and destination containers before
        // fillFromTransaction binds values into them.
        applyTheme()
        fillFromTransaction()
    }

    private fun fillFromTransaction() {
        if (isExpense) {
            bindAccounts(false)
            setCategory(transaction!!.category, transaction!!.subcategory);
        } else if (isIncome) {
            bindAccounts(false)
            setCategory(transaction!!.category, transaction!!.subcategory)
        } else {
            bindAccounts(true)

            val sourceAmount = transaction!!.amount
            // A transfer must have a destAmount, or this !! throws.
            val destAmount = transaction!!.destAmount!!.toDouble()
            // The rate is oriented so it is at least 1. For example, source 100 and dest 50 give
            // rate 2 from the destination account's currency to the source account's. With equal
            // amounts no new rate is set.
            if (sourceAmount > destAmount) {
                // create new currency rate
                setCurrencyRate(CurrencyRate());
                getCurrencyRate()!!.sourceCurrencyCode = transaction!!.destAccount.currencyCode
                getCurrencyRate()!!.destCurrencyCode = transaction!!.sourceAccount.currencyCode
                getCurrencyRate()!!.rate = sourceAmount / destAmount
            } else if (destAmount > sourceAmount) {
                // create new currency rate
                setCurrencyRate(CurrencyRate());
                getCurrencyRate()!!.sourceCurrencyCode = transaction!!.sourceAccount.currencyCode
                getCurrencyRate()!!.destCurrencyCode = transaction!!.destAccount.currencyCode
                getCurrencyRate()!!.rate = destAmount / sourceAmount
            }
        }

        updateRateVisibility()
        updateAmountLabels()
        updateDateTimeViews()

        // A null comment leaves the comment view untouched.
        if (transaction!!.comment != null) {
            commentView!!.setText(transaction!!.comment)
        }
    }

    override fun onSaveClick() {
        hideErrors()

        // The amount is checked first; on failure nothing else is validated.
        if (getAmount() <= 0) {
            getAmountError().setText(R.string.amount_must_be_more_than_zero)
            getAmountError().visibility = View.VISIBLE
            return
        }

        val builder = dataProvider.transactionManager
                .newBuilder()
                .withEntityId(transactionId)
        val source = getSourceAccount()!!
        builder.withSourceAccountId(source.id!!)
                .withDate(calendar.time)
                .withAmount(getAmount())
                .withRef(transaction!!.ref)

        val comment = commentView!!.text
        // A blank comment is not sent to the builder.
        if (!comment.isNullOrBlank()) {
            builder.withComment(comment.toString())
        }

        for (tag in tagNames) {
            builder.addTagName(tag)
        }

        if (isExpense) {
            builder.withCategoryId(category!!.id)
                    .withSubcategoryId(subcategory?.id)
        } else if (isIncome) {
            builder.withCategoryId(category!!.id)
                    .withSubcategoryId(subcategory?.id)
        } else {
            val dest = getDestAccount()!!
            // A transfer into its own source account stops the save and shows an error under the
            // destination account.
            if (dest.id == source.id) {
                getDestAccountError().setText(R.string.accounts_must_be_different)
                getDestAccountError().visibility = View.VISIBLE
                return
            }

            builder.withDestAccountId(dest.id)

            // Without a rate, the destination receives the same amount as the source.
            if (getCurrencyRate() != null) {
                builder.withDestAmount(getCurrencyRate()!!.convertTo(getAmount(), dest.currencyCode))
            } else {
                builder.withDestAmount(getAmount())
            }
        }

        // detect by current date
        val current = Calendar.getInstance()
        // Status 0 is used when DateUtils.isSameDay holds for the two calendars, or when the chosen time is not
        // after now. Any other later time gets status 1.
        if (DateUtils.isSameDay(calendar, current) || !calendar.after(current)) {
            // For example, a later hour today still gets 0, while any time on tomorrow's date gets
            // 1.
            builder.withStatus(0)
        } else {
            builder.withStatus(1);
        }

        showProgressDialog(getString(R.string.waiting))

        // Each emission from observeRecent hides the progress dialog, shows a toast, sets
        // RESULT_OK and finishes the activity.
        val subscription = builder.observeRecent()
                .subscribe({
                    run {
                        hideProgress()

                        onTransactionSaved()
                    }
                }, { t ->
                    hideProgress()
                    showError(t.message)
                })
        subscriptions.add(subscription)
    }

    private fun confirmDelete() {
        AlertDialog.Builder(this)
                .setTitle(R.string.continue_question)
                .setMessage(R.string.transaction_will_be_deleted)
                .setPositiveButton(android.R.string.yes) { dialogInterface, i -> deleteTransaction() }
                .setNegativeButton(android.R.string.no, null)
                .show()
    }

    private fun deleteTransaction() {
        showProgressDialog(getString(R.string.waiting))

        // Emitted items are ignored; only completion counts as success and closes the screen.
        val subscription = dataProvider.transactionManager
                .deleteTransaction(transactionId, true)
                .subscribe({ r ->
                }, { t ->
                    hideProgress()
                    showError(t.message)
                }, {
                    hideProgress()

                    onTransactionDeleted()
                })
        subscriptions.add(subscription)
    }

    private fun onTransactionDeleted() {
        Toast.makeText(this, R.string.transaction_was_deleted, Toast.LENGTH_SHORT).show()
        this.setResult(RESULT_OK)
        this.finish()
    }

    private fun loadTransaction() {
        showProgressDialog(getString(R.string.waiting))

        val subscription = dataProvider.transactionManager
                .getAsync(transactionId)
                .subscribe({
                    hideProgress()
                    // The transaction must be stored before loadData, because onDataLoaded
                    // dereferences it.
                    this.transaction = it
                    loadData()
                }, { t ->
                    hideProgress()
                    showError(t.message)
                })
        subscriptions.add(subscription)
    }

    private val isExpense: Boolean
        get() {
            // Throws if read before the transaction has loaded.
            return this.transaction!!.type == 0
        }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun applyTheme() {
        val newBackground: ColorDrawable

        if (isExpense) {
            setTitle(R.string.expense_label);
            newBackground = ColorDrawable(resources.getColor(R.color.toolbar_expense_color))
            categoryContainer!!.visibility = View.VISIBLE
            destContainer!!.visibility = View.GONE
        } else if (isIncome) {
            setTitle(R.string.income_label);
            newBackground = ColorDrawable(resources.getColor(R.color.toolbar_income_color))
            categoryContainer!!.visibility = View.VISIBLE
            destContainer!!.visibility = View.GONE
        } else {
            setTitle(R.string.transfer_label);
            newBackground = ColorDrawable(resources.getColor(R.color.toolbar_transfer_color))
            categoryContainer!!.visibility = View.GONE
            destContainer!!.visibility = View.VISIBLE
        }

        // The status bar gets a darkened copy of the new toolbar colour, but only on SDK 21 or
        // later.
        if (DataUtils.INSTANCE.isSdk21OrLater()) {
            getWindow().setStatusBarColor(LabelFormatter.darkenColor(newBackground.color))
        }

        // The toolbar crossfades from the primary colour to the type colour over
        // RequestCodes.transitionDuration().
        val backgrounds = arrayOf<Drawable>(ColorDrawable(resources.getColor(R.color.color_primary)), newBackground)

        val crossfader = TransitionDrawable(backgrounds);
        this.toolbar!!.setBackgroundDrawable(crossfader);
        crossfader.startTransition(RequestCodes.transitionDuration())
    }

    private val isIncome: Boolean get() = transaction!!.type == 1

    private fun onTransactionSaved() {
        Toast.makeText(this, R.string.transaction_was_saved, Toast.LENGTH_SHORT).show()
        this.setResult(RESULT_OK)
        this.finish()
    }

    private fun bindAccounts(toTransfer: Boolean) {
        // The source account is always bound; the destination account is bound only for transfers.
        setSourceAccount(transaction!!.sourceAccount)
        if (toTransfer) {
            setDestAccount(transaction!!.destAccount)
        }
    }

    private fun readArguments() {
        val intentExtras = intent.extras
        // If the extras are missing or lack the key, transactionId keeps its default of 0.
        if (intentExtras != null && intentExtras.containsKey(RequestCodes.extraId())) {
            this.transactionId = intentExtras.getLong(RequestCodes.extraId())
        }
    }

    companion object Launcher {

        /**
         * Puts the id under the same key that readArguments reads, and delivers the result to the
         * calling activity.
         */
        fun start(activity: Activity, requestCode: Int, transactionId: Long) {
            val intent = Intent(activity, EditTransactionActivity::class.java)
            intent.putExtra(RequestCodes.extraId(), transactionId)
            activity.startActivityForResult(intent, requestCode)
        }

        /**
         * Same as start, but the result goes to the fragment's onActivityResult instead.
         */
        fun startFromFragment(fragment: Fragment, requestCode: Int, transactionId: Long) {
            val intent = Intent(fragment.activity, EditTransactionActivity::class.java)
            intent.putExtra(RequestCodes.extraId(), transactionId)
            fragment.startActivityForResult(intent, requestCode)
        }
    }
}
