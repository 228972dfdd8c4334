/*
 * Lets the user create a new account or edit, delete or restore an existing one, choosing its
 * name, colour, type, currency, a skip-in-balance flag and, for new accounts only, a starting
 * balance. onCreate reads the account id extra, builds the views and spinners, then either loads
 * the account through accountRepository (edit mode) or starts from the main currency in the app
 * preferences (create mode). When an edited account gets a different currency, a conversion rate
 * is fetched and can be changed in a dialog; it is sent with the update. Saving, deleting and
 * restoring each subscribe to a repository call, keep the subscription in subscriptions, and
 * finish with RESULT_OK plus extras for the caller.
 */
package com.fenladex.money.ui.activity

import android.app.Activity
import android.app.AlertDialog
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.text.TextWatcher
import android.util.Pair
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.currency.CurrencyInfo
import com.fenladex.money.data.dao.Account
import com.fenladex.money.data.dao.CurrencyRate
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.fragment.ChooseCurrencyFragment
import com.fenladex.money.ui.fragment.ChooseRateDialog
import rx.functions.Action1

class EditAccountActivity : ProgressActivity("EditAccountActivity") {

    /**
     * -1 marks a new account; any value >= 0 puts onCreate, saveAccount and the options menu into
     * edit mode.
     */
    private var accountId = -1L
    private lateinit var currencyText: TextView
    private lateinit var nameInput: EditText
    private lateinit var colorSpinner: Spinner
    private lateinit var typeSpinner: Spinner
    private lateinit var nameLayout: TextInputLayout
    private lateinit var skipInBalanceBox: CheckBox
    private lateinit var rateContainer: LinearLayout
    private lateinit var rateProgressBar: View

    private lateinit var rateText: TextView
    private lateinit var initialBalanceText: TextView

    /**
     * The currency now chosen on screen; it must be set before the currency or balance labels are
     * refreshed, since both dereference it with !!.
     */
    private var currency: CurrencyInfo? = null
    /**
     * Currency code stored on the loaded account; it stays null in create mode, so the rate row
     * can only appear while editing.
     */
    private var currencyCode: String? = null
    /**
     * Rate from the stored currency code to the newly chosen one; only updateAccount sends it.
     */
    private var currencyRate: CurrencyRate? = null
    /**
     * Kept non-negative by onActivityResult and used only when creating an account.
     */
    private var initialBalance: Double = 0.0
    /**
     * Taken from the loaded account; it decides which of the delete and restore menu items
     * onPrepareOptionsMenu shows.
     */
    private var deleted: Boolean = false

    companion object {

        /**
         * Edit mode: the id extra makes readIntentExtras set accountId.
         */
        fun start(activity: Activity, requestCode: Int, accountId: Long) {
            val intent = Intent(activity, EditAccountActivity::class.java)
            intent.putExtra(RequestCodes.accountIdExtra(), accountId)
            activity.startActivityForResult(intent, requestCode)
        }

        /**
         * Create mode: no id extra is sent, so accountId stays -1.
         */
        fun start(fragment: Fragment, requestCode: Int) {
            fragment.startActivityForResult(Intent(fragment.activity, EditAccountActivity::class.java), requestCode)
        }
    }

    private fun updateInitialBalanceText() {
        initialBalanceText.text = LabelFormatter.formatAmount(initialBalance, currency!!.code)
    }

    private fun showRateDialog() {
        // currencyRate is non-null here because the rate row only becomes visible through
        // updateCurrencyView, which calls loadRate, and loadRate sets a default rate before
        // anything else.
        val dialog = ChooseRateDialog.newInstance(currencyRate!!.sourceCurrencyCode,
                currencyRate!!.destCurrencyCode,
                currencyRate!!.rate)
        dialog.setOnConfirmListener { sourceCode, destCode, rate ->
            currencyRate = CurrencyRate()
            currencyRate!!.sourceCurrencyCode = sourceCode
            currencyRate!!.destCurrencyCode = destCode
            currencyRate!!.rate = rate
            updateRateText()
        }
        dialog.show(fragmentManager, "dialog")
    }

    private fun updateRateText() {
        // For a rate of 0.9 the pattern gets 1.0 formatted in the source currency and 0.9
        // formatted in the destination currency.
        val s1 = LabelFormatter.formatAmount(1.0, currencyRate!!.sourceCurrencyCode)
        val s2 = LabelFormatter.formatAmount(currencyRate!!.rate, currencyRate!!.destCurrencyCode)
        rateText.text = getString(R.string.rate_pattern, s1, s2)
    }

    private fun saveAccount() {
        val name = nameInput.text
        // A blank name stops the save and shows an error on the layout; the TextWatcher added in
        // onCreate clears it on the next edit.
        if (name.isNullOrBlank()) {
            nameLayout.error = getString(R.string.account_name_is_required)
            return
        }

        val colorValue = colorSpinner.selectedItem as Int
        // The mask drops the alpha byte of the ARGB int and %06X pads to six digits, so 0xFF0000FF
        // becomes "#0000FF".
        val hex = String.format("#%06X", 0xFFFFFF and colorValue)
        // The mode comes from accountId, not from anything on screen.
        if (accountId < 0)
            createAccount(name.toString(), hex, skipInBalanceBox.isChecked)
        else
            updateAccount(name.toString(), hex, skipInBalanceBox.isChecked)
    }

    private fun loadAccount() {
        // Both the error and the completion callbacks call showContent, so the progress view is
        // dismissed either way.
        showProgress()
        val subscription = dataProvider.accountRepository.getAccount(accountId)
                .subscribe(Action1<Account> { this.populateFields(it) },
                        Action1<Throwable> {
                            showContent()
                            showError(it.message)
                        },
                        { showContent() })
        subscriptions.add(subscription)
    }

    private fun updateCurrencyView() {
        currencyText.text = currency!!.format()
        // The rate row is shown only while editing and only when the chosen currency differs from
        // the stored one: stored USD with EUR chosen shows it and fetches USD to EUR. Switching
        // back to USD hides the row, but currencyRate keeps its last value.
        if (currencyCode != null && currency!!.code != currencyCode) {
            rateContainer.visibility = View.VISIBLE
            loadRate()
        } else {
            rateContainer.visibility = View.GONE
        }
    }

    private fun loadRate() {
        // A default rate is put in place first so currencyRate is never null while the fetch is
        // pending.
        createDefaultRate()
        rateText.visibility = View.GONE
        rateProgressBar.visibility = View.VISIBLE
        val subscription = dataProvider.currencyRateRepository.getRate(currencyCode!!, currency!!.code)
                .subscribe(Action1<CurrencyRate?> {
                    // A null result means no stored rate for this pair, so the 1.0 default is
                    // used.
                    if (it == null) {
                        createDefaultRate()
                    } else {
                        currencyRate = it
                    }
                    updateRateText()
                },
                        Action1<Throwable> {
                            // On error the progress bar hides but rateText stays hidden and the
                            // default rate remains in currencyRate.
                            rateProgressBar.visibility = View.GONE
                            showError(it.message)
                        },
                        {
                            rateProgressBar.visibility = View.GONE
                            rateText.visibility = View.VISIBLE
                        })
        subscriptions.add(subscription)
    }

    private fun createDefaultRate() {
        currencyRate = CurrencyRate()
        currencyRate!!.rate = 1.0
        // Only reached through loadRate, which runs only when currencyCode is non-null.
        currencyRate!!.sourceCurrencyCode = currencyCode
        currencyRate!!.destCurrencyCode = currency!!.code
    }

    private fun showCurrencyDialog() {
        val dialog = ChooseCurrencyFragment.newInstance(getString(R.string.account_currency))
        // Picking a currency refreshes both the rate row and the balance label, which is formatted
        // in the new currency.
        dialog.setOnCurrencySelected {
            currency = it
            updateCurrencyView()
            updateInitialBalanceText()
        }
        dialog.show(fragmentManager, "dialog")
    }

    private fun readIntentExtras() {
        val args = intent.extras
        // With no extra, accountId keeps -1 and the screen opens in create mode.
        if (args != null && args.containsKey(RequestCodes.accountIdExtra())) {
            accountId = args.getLong(RequestCodes.accountIdExtra())
        }
    }

    /**
     * Used after an update; the result carries only the colour, which is null if the repository
     * emitted a null account.
     */
    private fun finishWithAccountColor(account: Account?) {
        Toast.makeText(this, R.string.account_was_saved, Toast.LENGTH_SHORT).show()
        hideProgress()
        val intent = Intent()
        intent.putExtra(RequestCodes.accountColorKey(), account?.color)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun createAccount(name: String, color: String, skipInBalance: Boolean) {
        showLoading(getString(R.string.waiting))
        val subscription = dataProvider.accountRepository
                .createAccount(name, typeSpinner.selectedItemPosition, currency!!.code, color, skipInBalance, initialBalance)
                .subscribe(Action1<Account> { this.finishWithNewAccount(it) },
                        Action1<Throwable> { hideProgress(); showError(it.message) },
                        { hideProgress() })
        subscriptions.add(subscription)
    }

    private fun updateAccount(name: String, color: String, skipInBalance: Boolean) {
        showLoading(getString(R.string.waiting))
        // Updates send currencyRate but no starting balance.
        val subscription = dataProvider.accountRepository.updateAccount(accountId, name, typeSpinner.selectedItemPosition, currency!!.code, color, skipInBalance, currencyRate)
                .subscribe(Action1<Account> { this.finishWithAccountColor(it) },
                        Action1<Throwable> { hideProgress(); showError(it.message) },
                        { hideProgress() })
        subscriptions.add(subscription)
    }

    /**
     * The caller receives the new id, name and colour, so it can pick out the created account.
     */
    private fun finishWithNewAccount(account: Account) {
        Toast.makeText(this, R.string.account_was_saved, Toast.LENGTH_SHORT).show()
        val intent = Intent()
        intent.putExtra(RequestCodes.accountIdExtra(), account.id)
        intent.putExtra(RequestCodes.nameExtra(), account.name)
        intent.putExtra(RequestCodes.accountColorKey(), account.color)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun populateFields(account: Account) {
        deleted = account.deleted
        // The menu is rebuilt so onPrepareOptionsMenu sees the new deleted value.
        supportActionBar?.invalidateOptionsMenu()

        nameInput.setText(account.name)
        // currencyCode is set before the lookup, so updateCurrencyView compares the stored code
        // with the looked-up currency and shows the rate row only if they differ.
        currencyCode = account.currencyCode
        currency = MoneyApp.getInstance().currencyManager.findCurrency(currencyCode)
        updateCurrencyView()
        typeSpinner.setSelection(account.type)
        skipInBalanceBox.isChecked = account.skipInBalance

        // Select the color entry matching the account's stored color
        try {
            // parseColor throws on an unrecognised string; the empty catch then leaves the spinner
            // on its first entry. A saved "#RRGGBB" parses with alpha FF, so it matches only
            // opaque resource colours.
            val value = Color.parseColor(account.color)
            val adapter = colorSpinner.adapter
            // With an empty adapter the range is empty and nothing is selected.
            for (i in 0..adapter.count - 1) {
                if (value == adapter.getItem(i) as Int) {
                    colorSpinner.setSelection(i)
                    return
                }
            }
        } catch (ignore: Exception) {
        }
    }

    private fun restoreAccount() {
        showLoading(getString(R.string.waiting))
        val subscription = dataProvider.accountRepository
                .restoreAccount(accountId)
                .subscribe(Action1<Unit?> { },
                        Action1<Throwable> { hideProgress(); showError(it.message) },
                        { hideProgress(); finishWithOk() })
        subscriptions.add(subscription)
    }

    private fun finishWithOk() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun confirmDelete() {
        AlertDialog.Builder(this)
                .setTitle(R.string.continue_question)
                .setMessage(R.string.account_will_be_deleted)
                .setPositiveButton(android.R.string.yes) { dialogInterface, i -> deleteAccount() }
                .setNegativeButton(android.R.string.no, null)
                .show()
    }

    private fun deleteAccount() {
        showLoading(getString(R.string.waiting))
        val subscription = dataProvider.accountRepository
                .deleteAccount(accountId)
                .subscribe(Action1<Unit?> { },

                        Action1<Throwable> { hideProgress(); showError(it.message) },
                        { hideProgress(); finishAfterDelete() })
        subscriptions.add(subscription)
    }

    private fun finishAfterDelete() {
        Toast.makeText(this, R.string.account_was_deleted, Toast.LENGTH_SHORT).show()
        val intent = Intent()
        // The deleted flag lets the caller tell a deletion from a normal save.
        intent.putExtra(RequestCodes.deletedExtra, true)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun openCalculator() {
        // The current balance is passed in as the starting value; the result returns through
        // onActivityResult with the calculator request code.
        CalculatorActivity.start(this, RequestCodes.calculatorRequestCode(), initialBalance, getString(R.string.start_balance))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCodes.calculatorRequestCode()) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // A missing extra gives 0.0, and abs turns a negative entry such as -250 into 250.
                initialBalance = Math.abs(data.getDoubleExtra(RequestCodes.amountKey(), 0.0))
                updateInitialBalanceText()
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so accountId is set before the title and the mode branch
        // below use it.
        readIntentExtras()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_account)
        setupToolbar()
        setTitle(if (accountId >= 0) R.string.edit_account_title else R.string.new_account_title)

        bindViews()

        val icon = findViewById(R.id.icon) as ImageView
        // The wallet bitmap is tinted grey with SRC_ATOP, which keeps its shape and replaces its
        // colour.
        val iconDrawable = BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.ic_wallet))
        iconDrawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)
        icon.setImageDrawable(iconDrawable)

        nameInput = findViewById(R.id.name) as EditText
        // In edit mode the listener fires on populateFields' setText, which is safe because
        // nameLayout is assigned further down, before any load result arrives.
        nameInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun afterTextChanged(editable: Editable) {
                // Clears the required-name error on any change to the text.
                nameLayout.error = null
            }
        })

        nameLayout = findViewById(R.id.name_layout) as TextInputLayout
        currencyText = findViewById(R.id.currency) as TextView
        findViewById<View>(R.id.currency_container).setOnClickListener { showCurrencyDialog() }
        findViewById<View>(R.id.save_btn).setOnClickListener { saveAccount() }

        // The order here fixes the spinner positions; populateFields finds a saved colour by
        // value, so reordering keeps it working but changes the default first entry.
        val colorAdapter = ColorSpinnerAdapter(this)
        colorAdapter.add(resources.getColor(R.color.color1))
        colorAdapter.add(resources.getColor(R.color.color2))
        colorAdapter.add(resources.getColor(R.color.color3))
        colorAdapter.add(resources.getColor(R.color.color4))
        colorAdapter.add(resources.getColor(R.color.color5))
        colorAdapter.add(resources.getColor(R.color.color6))
        colorAdapter.add(resources.getColor(R.color.color7))
        colorAdapter.add(resources.getColor(R.color.color8))
        colorAdapter.add(resources.getColor(R.color.color9))
        colorAdapter.add(resources.getColor(R.color.color10))
        colorAdapter.add(resources.getColor(R.color.color11))
        colorAdapter.add(resources.getColor(R.color.color12))
        colorAdapter.add(resources.getColor(R.color.color13))
        colorAdapter.add(resources.getColor(R.color.color14))
        colorAdapter.add(resources.getColor(R.color.color15))
        colorAdapter.add(resources.getColor(R.color.color16))
        colorAdapter.add(resources.getColor(R.color.color17))
        colorAdapter.add(resources.getColor(R.color.color18))

        colorSpinner = findViewById(R.id.color_type) as Spinner
        colorSpinner.adapter = colorAdapter

        val typeAdapter = AccountTypeAdapter(this)
        val types = resources.getStringArray(R.array.account_types)
        val typeDescriptions = resources.getStringArray(R.array.account_types_description)
        // Names and descriptions are paired by index, so account_types_description must be at
        // least as long as account_types. The position becomes the stored account type.
        for (i in types.indices) {
            typeAdapter.add(Pair(types[i], typeDescriptions[i]))
        }

        typeSpinner = findViewById(R.id.type_spinner) as Spinner
        typeSpinner.adapter = typeAdapter

        skipInBalanceBox = findViewById(R.id.skip_in_balance) as CheckBox
        rateProgressBar = findViewById(R.id.rate_progress_bar)
        rateText = findViewById(R.id.rate) as TextView
        rateContainer = findViewById(R.id.rate_container) as LinearLayout
        rateContainer.setOnClickListener { showRateDialog() }

        val initialBalanceContainer = findViewById<View>(R.id.initial_balance_container)
        initialBalanceContainer.setOnClickListener { openCalculator() }
        initialBalanceText = findViewById(R.id.initial_balance) as TextView

        // Edit mode hides the starting balance and waits for loadAccount; create mode uses the
        // main currency, and since currencyCode is null the rate row stays hidden.
        if (accountId >= 0) {
            initialBalanceContainer.visibility = View.GONE
            loadAccount()
        } else {
            initialBalanceContainer.visibility = View.VISIBLE
            val defaultCurrencyCode = MoneyApp.getInstance().appPreferences.mainCurrencyCode
            currency = MoneyApp.getInstance().currencyManager.findCurrency(defaultCurrencyCode)
            updateInitialBalanceText()
            updateCurrencyView()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_edit_account, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // A handled item returns true; anything else goes to the superclass.
        if (id == R.id.delete) {
            confirmDelete()
        } else if (id == R.id.restore) {
            restoreAccount()
        } else {
            return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Delete appears only for an existing account that is not deleted, and restore only for a
        // deleted one, so a new account shows neither.
        menu.findItem(R.id.delete).setVisible(accountId >= 0 && !deleted)
        menu.findItem(R.id.restore).setVisible(deleted)
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Items are ARGB colour ints; each row tints the drawable of its color_image view with the
     * item's colour. Recycled views are reused, and a layout is inflated only when none is given.
     */
    private class ColorSpinnerAdapter(context: Context) : ArrayAdapter<Int>(context, 0) {
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            if (view == null)
                view = View.inflate(parent.context, R.layout.activity_edit_account_dp_color_item, null)

            val colorImage = view!!.findViewById(R.id.color_image) as ImageView
            val drawable = colorImage.drawable
            val color = getItem(position)
            drawable.setColorFilter(color!!, PorterDuff.Mode.SRC_ATOP)
            return view
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            if (view == null)
                view = View.inflate(parent.context, R.layout.activity_edit_account_color_item, null)

            val colorImage = view!!.findViewById(R.id.color_image) as ImageView
            val drawable = colorImage.drawable
            val color = getItem(position)
            drawable.setColorFilter(color!!, PorterDuff.Mode.SRC_ATOP)
            return view
        }
    }

    /**
     * Items pair an account type name with its description. The closed spinner shows only the
     * name, and the dropdown adds the description.
     */
    private class AccountTypeAdapter(context: Context) : ArrayAdapter<Pair<String, String>>(context, 0) {
        /**
         * Shared by both view methods: reuses or inflates the given layout and sets the name text.
         */
        private fun createView(position: Int, convertView: View?, parent: ViewGroup, layoutId : Int): View {
            var view = convertView
            if (view == null) view = View.inflate(parent.context, layoutId, null)
            val item = getItem(position)

            val nameView = view!!.findViewById(R.id.name) as TextView
            nameView.text = item.first

            return view
        }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = createView(position, convertView, parent, R.layout.activity_edit_account_type_dp)
            val item = getItem(position)

            val descriptionView = view.findViewById(R.id.description) as TextView
            // A blank description hides its view; visibility is set in both branches because rows
            // are recycled.
            if (item.second.isNullOrBlank()) {
                descriptionView.visibility = View.GONE
            } else {
                descriptionView.visibility = View.VISIBLE
                descriptionView.text = item.second
            }
            return view
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            return createView(position, convertView, parent, R.layout.activity_edit_account_type)
        }
    }
}
