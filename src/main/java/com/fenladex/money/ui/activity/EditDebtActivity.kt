/*
 * Shows a form for creating a new debt or editing an existing one, and saves or deletes it through
 * the data provider's repositories. The mode is set by the intent extras: an id extra opens edit
 * mode, otherwise a type extra picks whether money is borrowed or lent. onCreate binds the views,
 * then loadAccounts fills the account list and, in edit mode, the stored debt. The contact picker,
 * calculator and account chooser return through onActivityResult and update the shared form
 * fields. Saving and deleting end in onCompleted, which sets the activity result and finishes.
 * Every Rx subscription is added to the inherited subscriptions collection.
 */
package com.fenladex.money.ui.activity

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Fragment
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.provider.ContactsContract
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory
import android.text.format.DateFormat
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.fenladex.money.R
import com.fenladex.money.data.dao.Account
import com.fenladex.money.data.dao.Debt
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.RequestCodes
import rx.Observable
import rx.functions.Action0
import rx.functions.Action1
import rx.functions.Func2
import java.util.Calendar
import kotlin.math.abs
import kotlin.math.min

/**
 * Form state is kept in plain fields rather than read back from the views, so pickers and async
 * callbacks can update it in any order before onSave reads it.
 */
class EditDebtActivity : ProgressActivity("EditDebtActivity") {

    /**
     * Used as the onCompleted action where the completion of a contact lookup needs no reaction.
     */
    private object NoOpCompletedAction : Action0 {
        override fun call() {
        }
    }

    /**
     * Ignores the removal result; deleteDebt reacts only to completion or error.
     */
    private object DeleteResultNoOp : Action1<Unit> {
        override fun call(param: Unit?) {
        }
    }

    /**
     * Ignores the created debt; createDebt finishes the screen only in onCompleted.
     */
    private object CreateDebtNoOp : Action1<Debt> {
        override fun call(param: Debt?) {
        }
    }

    /**
     * Ignores the updated debt; updateDebt finishes the screen only in onCompleted.
     */
    private object UpdateDebtNoOp : Action1<Debt> {
        override fun call(param: Debt?) {
        }
    }

    /**
     * Combines one account list and one debt into a Pair, so the edit branch of loadAccounts gets
     * both in a single onNext.
     */
    private object AccountsWithDebtZipper : Func2<List<Account>, Debt, Pair<List<Account>, Debt>> {
        override fun call(accountList: List<Account>, debt: Debt): Pair<List<Account>, Debt> {
            return Pair(accountList, debt)
        }
    }

    /**
     * Stays -1 when no id extra was given, which means new-debt mode; any value of 0 or more
     * selects edit mode in onCreate, loadAccounts, validate, onSave and onPrepareOptionsMenu.
     */
    private var debtId: Long = -1L
    /**
     * Value 1 shows the borrow label; any other value shows the lend label. Only 0 makes
     * showAmount negate the amount.
     */
    private var debtType: Int = 0
    /**
     * Holds an absolute value, because the calculator result passes through abs, so the sign shown
     * comes only from debtType.
     */
    private var amount: Double = 0.0
    /**
     * Null until a contact is picked or a stored debt is loaded; while null no photo is loaded and
     * no contact id is sent on save.
     */
    private var contactId: Long? = null
    /**
     * Null until accounts arrive, and showAmount draws nothing while it is null.
     */
    private var account: Account? = null
    private val accounts = mutableListOf<Account>()
    /**
     * Starts at the current moment; a new debt moves it 14 days ahead, so opening the form on the
     * 10th shows the 24th.
     */
    private val tillDate = Calendar.getInstance()
    /**
     * Optional: null shows "-" and is passed on as a null start date.
     */
    private var startDate: Calendar? = null
    private lateinit var iconView: ImageView
    private lateinit var nameField: TextView
    private lateinit var nameErrorView: TextView
    private lateinit var phoneView: TextView
    private lateinit var tillDateView: TextView
    private lateinit var startDateView: TextView
    private lateinit var amountView: TextView
    private lateinit var amountErrorView: TextView
    private lateinit var sourceAccountName: TextView
    private lateinit var sourceAccountIcon: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs first so debtId and debtType are set before the title, labels and mode branches
        // below read them.
        readExtras()

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_debt)
        setupToolbar()

        setTitle(if (debtId >= 0) R.string.edit_debt_title else R.string.new_debt_title)

        // views
        bindViews()

        (findViewById(R.id.debt_type) as TextView).setText(if (debtType == 1) R.string.borrow_money else R.string.lend_money)

        // Account is still null here, so this call returns without touching amountView, which is
        // only assigned further down.
        showAmount()

        iconView = findViewById(R.id.icon) as ImageView

        nameField = findViewById(R.id.name) as TextView
        nameErrorView = findViewById(R.id.name_error) as TextView

        phoneView = findViewById(R.id.phone) as TextView

        tillDateView = findViewById(R.id.till_date) as TextView
        findViewById<View>(R.id.till_container).setOnClickListener { openTillDatePicker() }
        startDateView = findViewById(R.id.start_date) as TextView
        findViewById<View>(R.id.start_container).setOnClickListener { openStartDatePicker() }

        amountView = findViewById(R.id.amount) as TextView
        amountErrorView = findViewById(R.id.amount_error) as TextView

        sourceAccountName = findViewById(R.id.source_account_name) as TextView
        // The chosen account comes back in onActivityResult under SOURCE_ACCOUNT_REQUEST_CODE.
        findViewById<View>(R.id.source_account_container).setOnClickListener {
            SelectAccountActivity.start(this@EditDebtActivity, RequestCodes.SOURCE_ACCOUNT_REQUEST_CODE)
        }
        sourceAccountIcon = findViewById(R.id.source_account_icon) as ImageView

        // buttons
        findViewById<View>(R.id.choose_contact_btn).setOnClickListener { pickContact() }
        findViewById<View>(R.id.save_btn).setOnClickListener { onSave() }

        // In new mode the amount is edited through the calculator; in edit mode amount and type
        // are hidden, since updateDebt sends neither.
        if (debtId < 0) {
            findViewById<View>(R.id.amount_container).setOnClickListener { openCalculator() }

            tillDate.add(Calendar.DAY_OF_MONTH, 14)
            showTillDate()
            showStartDate()
        } else {
            findViewById<View>(R.id.amount_container).visibility = View.GONE
            findViewById<View>(R.id.type_container).visibility = View.GONE
        }

        // Called last, after every view is assigned, because its callbacks write into those views.
        loadAccounts()
    }

    /**
     * A key is applied only when present, so a missing extra or a null extras bundle leaves the
     * defaults -1 and 0.
     */
    private fun readExtras() {
        intent.extras?.let {
            if (it.containsKey(RequestCodes.extraId())) {
                debtId = it.getLong(RequestCodes.extraId())
            }
            if (it.containsKey(RequestCodes.EXTRA_TYPE)) {
                debtType = it.getInt(RequestCodes.EXTRA_TYPE)
            }
        }
    }

    /**
     * New mode waits only for accounts and redraws the amount on completion. Edit mode zips
     * accounts with the debt, so the form fills once both arrive. An error from either source
     * hides progress and shows its message.
     */
    private fun loadAccounts() {
        showProgress()

        if (debtId < 0) {
            val subscription = dataProvider.accountRepository.getAccounts().subscribe(
                    Action1<List<Account>> { setAccounts(it) },
                    Action1 {
                        showContent()
                        showError(it.message)
                    },
                    Action0 {
                        showContent()
                        showAmount()
                    })
            subscriptions.add(subscription)
        } else {
            val subscription = Observable.zip<List<Account>, Debt, Pair<List<Account>, Debt>>(dataProvider.accountRepository.getAccounts(),
                    dataProvider.debtRepository.getDebt(debtId),
                    AccountsWithDebtZipper)
                    .subscribe({ result -> setAccounts(result.first); fillFromDebt(result.second) },
                            Action1 { showContent(); showError(it.message) },
                            Action0 { showContent() })
            subscriptions.add(subscription)
        }
    }

    /**
     * Replaces the cached list that account-chooser results are matched against, and preselects
     * the first entry; in edit mode fillFromDebt runs right after and overrides that choice with
     * the debt's own account.
     */
    private fun setAccounts(list: List<Account>) {
        accounts.clear()
        accounts.addAll(list)

        selectAccount(accounts[0])
    }

    /**
     * A null start date on the debt leaves startDate null, so the view shows "-". The contact
     * photo is requested only when the stored contact id is not null.
     */
    private fun fillFromDebt(debt: Debt) {
        nameField.text = debt.name
        phoneView.text = debt.phone
        tillDate.time = debt.till
        showTillDate()
        if (debt.start != null) {
            startDate = Calendar.getInstance().apply { time = debt.start }
        }
        showStartDate()
        account = debt.account
        selectAccount(account!!)

        contactId = debt.contactId
        loadContactPhoto()
    }

    /**
     * The amount is redrawn too, because its currency code comes from the selected account.
     */
    private fun selectAccount(account: Account) {
        this.account = account
        showAccount()
        showAmount()
    }

    /**
     * Example: an amount of 50.0 with debtType 0 is shown as -50.0 and with debtType 1 as 50.0,
     * each in the selected account's currency.
     */
    private fun showAmount() {
        account?.let {
            val value = if (debtType == 0) -amount else amount
            amountView.text = LabelFormatter.formatAmount(value, it.currencyCode)
        }
    }

    private fun showAccount() {
        sourceAccountName.text = account?.name ?: ""

        // Dark gray remains when the account color is missing or cannot be parsed, since any parse
        // exception is ignored.
        var color = Color.DKGRAY
        try {
            color = Color.parseColor(account?.color)
        } catch (ignored: Exception) {}
        val type = account?.type
        // Types 1, 2 and 3 get savings, bank and card icons; type 0 and any other value get the
        // wallet icon.
        val drawable = when {
            type == 1 -> BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.ic_savings))
            type == 2 -> BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.ic_bank_account))
            type == 3 -> BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.ic_card))
            type == 0 -> BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.ic_wallet))
            else -> BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.ic_wallet))
        }
        // SRC_ATOP tints only the icon's opaque pixels, so its shape keeps its transparency.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)

        sourceAccountIcon.setImageDrawable(drawable)
    }

    /**
     * Without the contacts permission, the picker is opened later from onRequestPermissionsResult
     * once the permission is granted.
     */
    private fun pickContact() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_CONTACTS), RequestCodes.CONTACTS_PERMISSION_REQUEST_CODE)
        } else {
            launchContactPicker()
        }
    }

    /**
     * The picked contact comes back in onActivityResult under CONTACT_REQUEST_CODE.
     */
    private fun launchContactPicker() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = ContactsContract.Contacts.CONTENT_TYPE
        startActivityForResult(intent, RequestCodes.CONTACT_REQUEST_CODE)
    }

    /**
     * Handles three request codes and passes any other code to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCodes.CONTACT_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                val subscription = dataProvider.contactsService.getContactInfo(data!!.data)
                        .subscribe({ contactInfo ->
                            contactInfo?.let {
                                // A null contact info leaves every contact field unchanged.
                                contactId = contactInfo.id
                                nameField.text = contactInfo.name
                                phoneView.text = contactInfo.phone
                                loadContactPhoto()
                            }
                        },
                                Action1 { showError(it.message) },
                                NoOpCompletedAction)
                subscriptions.add(subscription)
            }
        } else if (requestCode == RequestCodes.CALCULATOR_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // A calculator result of -30.0 is stored as 30.0; the sign comes from debtType.
                amount = abs(data.getDoubleExtra(RequestCodes.amountKey(), 0.0))
                showAmount()
            }
        } else if (requestCode == RequestCodes.SOURCE_ACCOUNT_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val accountId = data.getLongExtra(RequestCodes.accountIdExtra(), -1)
                // The id is looked up in the cached list, so an unknown id or the -1 default
                // leaves the selection unchanged.
                accounts.firstOrNull { it.id == accountId }?.let {
                    selectAccount(it)
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun loadContactPhoto() {
        contactId?.let {
            // The generic contact icon is set first and remains when the photo is null or has not
            // arrived.
            iconView.setImageResource(R.drawable.ic_contact)

            val subscription = dataProvider.contactsService.getContactPhoto(it)
                    .subscribe({ bitmap ->
                        bitmap?.let {
                            val roundImage = RoundedBitmapDrawableFactory.create(resources, it)
                            // The radius is half the smaller side: a 120 by 80 image gets 40, and
                            // a square image becomes a circle.
                            roundImage.setCornerRadius(min(roundImage.minimumWidth, roundImage.minimumHeight) / 2f)
                            iconView.setImageDrawable(roundImage)
                        }
                    },
                            Action1 { showError(it.message) })
            subscriptions.add(subscription)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == RequestCodes.CONTACTS_PERMISSION_REQUEST_CODE) {
            // The picker opens only when the first result is granted; a denial or an empty result
            // array does nothing.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchContactPicker()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun onSave() {
        // Both errors are cleared first, so only the current validation failure is shown.
        hideNameError()
        amountErrorView.visibility = View.GONE
        if (validate()) {
            showProgress()

            if (debtId < 0) {
                createDebt()
            } else {
                updateDebt()
            }
        }
    }

    private fun validate(): Boolean {
        return when {
            // The name is checked first, so when both name and amount are invalid only the name
            // error appears.
            nameField.text.isNullOrBlank() -> {
                nameErrorView.setText(R.string.debt_name_is_required)
                nameErrorView.visibility = View.VISIBLE
                false
            }
            // The amount is checked only for new debts, because edit mode never sends an amount.
            debtId < 0 && amount <= 0 -> {
                amountErrorView.setText(R.string.amount_must_be_more_than_zero)
                amountErrorView.visibility = View.VISIBLE
                false
            }
            else -> true
        }
    }

    private fun hideNameError() {
        nameErrorView.visibility = View.GONE
    }

    private fun createDebt() {
        val message = getString(R.string.waiting)
        showLoading(message)

        val name = nameField.text.toString()
        val phone = phoneView.text.toString()

        // Contact id and phone are added only when present, and a blank phone is left out.
        val debtBuilder = dataProvider.debtRepository.newDebtBuilder().withName(name)
                .withAccountId(account!!.id)
                .withTillDate(tillDate.time)
                .withStartDate(startDate?.time)
        contactId?.let {
            debtBuilder.withContactId(it)
        }
        if (phone.isNotBlank()) {
            debtBuilder.withPhone(phone)
        }
        val subscription = debtBuilder
                .observeWithAmount(debtType, amount)
                .subscribe(CreateDebtNoOp,
                        Action1 {
                            hideProgress()
                            showError(it.message)
                        },
                        Action0 {
                            Toast.makeText(this, R.string.debt_was_saved, Toast.LENGTH_SHORT).show()
                            hideProgress()

                            // The caller gets RESULT_OK with no extras after a creation.
                            setResult(Activity.RESULT_OK)
                            finish()
                        })
        subscriptions.add(subscription)
    }

    private fun updateDebt() {
        val message = getString(R.string.waiting)
        showLoading(message)

        val name = nameField.text.toString()
        val phone = phoneView.text.toString()

        // The same builder as createDebt, keyed by debtId and observed without an amount, so the
        // stored amount and type are left as they are.
        val subscription = dataProvider.debtRepository.newDebtBuilder().withDebtId(debtId).withName(name).withAccountId(account!!.id)
                .withTillDate(tillDate.time)
                .withStartDate(startDate?.time)
                .apply {
                    contactId?.let { this.withContactId(it) }
                    if (phone.isNotBlank()) this.withPhone(phone)
                }
                .observe()
                .subscribe(UpdateDebtNoOp,
                        Action1 {
                            hideProgress()
                            showError(it.message)
                        },
                        Action0 {
                            Toast.makeText(this, R.string.debt_was_saved, Toast.LENGTH_SHORT).show()
                            hideProgress()

                            // The new name is returned so the caller can show it without
                            // reloading.
                            setResult(Activity.RESULT_OK, Intent().apply { putExtra(RequestCodes.nameExtra(), name) })
                            finish()
                        })
        subscriptions.add(subscription)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_edit_debt, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Delete is offered only in edit mode, where a stored debt id exists.
        menu.findItem(R.id.delete).isVisible = debtId >= 0
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.delete) {
            confirmDelete()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    private fun confirmDelete() {
        val deletionView = View.inflate(this, R.layout.activity_edit_debt_deletion, null)
        val checkBox = deletionView.findViewById(R.id.delete_transactions) as CheckBox

        AlertDialog.Builder(this).setTitle(R.string.continue_question)
                .setView(deletionView)
                .setPositiveButton(android.R.string.yes, { _, _ -> deleteDebt(checkBox.isChecked) })
                .setNegativeButton(android.R.string.no, null)
                .show()
    }

    private fun deleteDebt(deleteTransactions: Boolean) {
        val message = getString(R.string.waiting)
        showLoading(message)

        val subscription = dataProvider.debtRepository.removeDebt(debtId, deleteTransactions)
                .subscribe(DeleteResultNoOp,
                        Action1 {
                            hideProgress()
                            showError(it.message)
                        },
                        Action0 {
                            Toast.makeText(this, R.string.debt_was_deleted, Toast.LENGTH_SHORT).show()
                            hideProgress()

                            // EXTRA_DELETED lets the caller tell a deletion apart from an edit,
                            // since both return RESULT_OK.
                            setResult(Activity.RESULT_OK, Intent().apply { putExtra(RequestCodes.EXTRA_DELETED, true) })
                            finish()
                        })
        subscriptions.add(subscription)
    }

    private fun openStartDatePicker() {
        // The dialog opens on the current start date, or on today while none is set.
        val date = startDate ?: Calendar.getInstance()
        DatePickerDialog(this,
                { _, year, month, dayOfMonth ->
                    if (startDate == null) {
                        // The first pick creates the calendar from the current moment, and only
                        // year, month and day are then overwritten.
                        startDate = Calendar.getInstance()
                    }
                    startDate?.set(year, month, dayOfMonth)
                    showStartDate()

                }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH))
                .show()
    }

    private fun openTillDatePicker() {
        DatePickerDialog(this,
                { _, year, month, dayOfMonth ->
                    tillDate.set(year, month, dayOfMonth)
                    showTillDate()

                }, tillDate.get(Calendar.YEAR), tillDate.get(Calendar.MONTH), tillDate.get(Calendar.DAY_OF_MONTH))
                .show()
    }

    private fun showStartDate() {
        if (startDate == null) {
            startDateView.text = "-"
        } else {
            // Uses the device's short date format, as showTillDate does.
            val dateFormat = DateFormat.getDateFormat(this)
            startDateView.text = dateFormat.format(startDate!!.time)
        }
    }

    private fun showTillDate() {
        val dateFormat = DateFormat.getDateFormat(this)
        tillDateView.text = dateFormat.format(tillDate.time)
    }

    private fun openCalculator() {
        // The current amount is passed so the calculator starts from it; the result arrives under
        // CALCULATOR_REQUEST_CODE.
        CalculatorActivity.start(this@EditDebtActivity, RequestCodes.CALCULATOR_REQUEST_CODE, amount)
    }

    companion object {
        /**
         * Passes only an id, so a value of 0 or more opens edit mode and debtType keeps its
         * default of 0.
         */
        fun start(activity: Activity, requestCode: Int, debtId: Long) {
            activity.startActivityForResult(Intent(activity, EditDebtActivity::class.java).apply { putExtra(RequestCodes.extraId(), debtId) }, requestCode)
        }

        /**
         * Passes only a type, so debtId stays -1 and the screen opens in new-debt mode.
         */
        fun start(fragment: Fragment, requestCode: Int, debtType: Int) {
            fragment.startActivityForResult(Intent(fragment.activity, EditDebtActivity::class.java).apply { putExtra(RequestCodes.EXTRA_TYPE, debtType) }, requestCode)
        }
    }
}
