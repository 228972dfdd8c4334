/*
 * Screen for entering a new expense, income or transfer, with a toolbar spinner that switches
 * between these types and also opens group input. onCreate reads the launch extras into the id
 * fields and typeIndex, builds the toolbar spinner, then loads data; onDataLoaded and every
 * spinner change run updateViewsForType, which picks the category and accounts and recolors the
 * toolbar. A pattern chosen from the menu dialog overwrites the ids, amounts, rate, tags and
 * comment, then reruns that update. onSaveClick checks the input, fills a transaction builder and
 * subscribes to it; on success the screen returns RESULT_OK and closes. The nested Builder creates
 * the launching Intent with the same extra keys that readExtras reads.
 */
package com.fenladex.money.ui.activity

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Toast
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.DataUtils
import com.fenladex.money.data.dao.CurrencyRate
import com.fenladex.money.data.dao.TransactionPattern
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.fragment.ChoosePatternFragment
import java.util.Calendar

class NewTransactionActivity(tag: String = "NewTransactionActivity") : AbstractEditTransactionActivity(tag) {

    /**
     * A value of -1 means no id was given. The id comes from an intent extra or a pattern, and
     * selectAccounts then falls back to the preference or the first account.
     */
    private var sourceAccountId: Long = -1

    /**
     * The same -1 rule applies here; selectCategory uses this id before the lastCategoryId
     * preference.
     */
    private var categoryId: Long = -1

    /**
     * This is only used when categoryId matches a category; an id that is not found leaves no
     * subcategory selected.
     */
    private var subcategoryId: Long = -1

    /**
     * Only applyPattern sets this, from a transfer pattern; every other pattern resets it to -1.
     */
    private var destAccountId: Long = -1

    private var typeSpinner: Spinner? = null

    /**
     * The spinner position to start on, taken from EXTRA_TYPE; the default 0 is expense. Only
     * initActionBar reads it.
     */
    private var typeIndex: Int = 0

    /**
     * The color the toolbar currently shows, kept as the starting color of the next fade.
     */
    private var toolbarDrawable: ColorDrawable? = null

    /**
     * Keeps onResume from opening the calculator more than once for this instance.
     */
    private var shouldOpenCalculator = true

    /**
     * Shows or hides the category and destination containers for the selected type, picks its
     * category and accounts, then refreshes the labels, rate row and toolbar color.
     */
    private fun updateViewsForType() {
        // Positions 0, 1 and 2 are expense, income and transfer, the same numbers onSaveClick
        // passes to withType. Position 3 opens group input and never reaches here.
        when (typeSpinner!!.selectedItemPosition) {
            0 -> {
                categoryContainer.visibility = View.VISIBLE
                destContainer.visibility = View.GONE
                // Because this reruns on each type switch, an explicit categoryId is kept whenever
                // it exists in the new type's list.
                selectCategory(0)
                selectAccounts()
                // Expense and income never carry a rate, so any rate left from a transfer or
                // pattern is dropped.
                setCurrencyRate(null)
            }
            1 -> {
                categoryContainer.visibility = View.VISIBLE
                destContainer.visibility = View.GONE
                selectCategory(1)
                selectAccounts()
                setCurrencyRate(null)
            }
            2 -> {
                categoryContainer.visibility = View.GONE
                destContainer.visibility = View.VISIBLE
                // The rate is left alone here, so a rate set by applyPattern survives the switch
                // to transfer.
                selectAccounts()
            }
        }
        updateAmountLabels()
        updateRateVisibility()
        updateToolbarColor()
    }

    /**
     * Picks the source account in this order: the explicit id, then the default account
     * preference, then the first account. An id that is not found falls back to the first account.
     * accounts must not be empty.
     */
    private fun selectAccounts() {
        if (sourceAccountId >= 0) {
            val account = accounts.firstOrNull { it.id == sourceAccountId }
            setSourceAccount(account ?: accounts[0])
        } else {
            val defaultAccountId = MoneyApp.getInstance().appPreferences.lastAccountId
            if (defaultAccountId >= 0) {
                val account = accounts.firstOrNull { it.id == defaultAccountId }
                setSourceAccount(account ?: accounts[0])
            } else {
                setSourceAccount(accounts[0])
            }
        }
        // choose dest account
        if (destAccountId >= 0) {
            // A destination id from a pattern that is not found falls back to the first account.
            val account = accounts.firstOrNull { it.id == destAccountId }
            setDestAccount(account ?: accounts[0])
        } else {
            // With a single account this yields the source account itself, and onSaveClick
            // then rejects the transfer.
            val account = accounts.firstOrNull { it.id != getSourceAccount()?.id }
            setDestAccount(account ?: accounts[0])
        }
    }

    private fun showPatternChooser() {
        // The dialog's callback hands back the picked pattern, which then replaces the current
        // form values.
        ChoosePatternFragment.create { pattern: TransactionPattern ->
            applyPattern(pattern)
        }.show(fragmentManager, "dialog")
    }

    /**
     * The amount is always replaced for transfers, but for expense and income only when none has
     * been typed yet.
     */
    private fun applyPattern(pattern: TransactionPattern) {
        sourceAccountId = pattern.sourceAccountId
        // A null id becomes -1, so selectCategory falls back to the preference or the first
        // category.
        categoryId = if (pattern.categoryId == null) -1 else pattern.categoryId.toLong()
        subcategoryId = if (pattern.subcategoryId == null) -1 else pattern.subcategoryId.toLong()
        if (pattern.type == 2) {
            setAmount(pattern.amount)
            // A transfer pattern must carry destAccountId and destAmount; if either is null, these
            // calls throw.
            destAccountId = pattern.destAccountId!!.toLong()

            val sourceAmount = pattern.amount
            val destAmount = pattern.destAmount!!.toDouble()

            // Picks the direction that makes the rate at least 1: source 100 and dest 25 give rate
            // 4 with the dest account's currency as the rate's source. Equal amounts need no rate,
            // so any earlier one is dropped.
            if (sourceAmount > destAmount) {
                setCurrencyRate(CurrencyRate())
                getCurrencyRate()!!.sourceCurrencyCode = pattern.destAccount.currencyCode
                getCurrencyRate()!!.destCurrencyCode = pattern.sourceAccount.currencyCode
                getCurrencyRate()!!.rate = sourceAmount / destAmount
            } else if (destAmount > sourceAmount) {
                setCurrencyRate(CurrencyRate())
                getCurrencyRate()!!.sourceCurrencyCode = pattern.sourceAccount.currencyCode
                getCurrencyRate()!!.destCurrencyCode = pattern.destAccount.currencyCode
                getCurrencyRate()!!.rate = destAmount / sourceAmount
            } else {
                setCurrencyRate(null)
            }
        } else {
            // An amount the user has already typed is kept; only 0.0 is replaced.
            if (getAmount() == 0.0) {
                setAmount(pattern.amount)
            }
            setCurrencyRate(null)
            // Resetting to -1 lets selectAccounts pick the first account that differs from the
            // source.
            destAccountId = -1
        }

        // The pattern's tags replace the current ones rather than being added to them.
        tagsContainer.removeAllViews()
        for (tag in pattern.tags) {
            addTagView(tag.tag.name)
        }
        // A null comment leaves any text already typed.
        if (pattern.comment != null) {
            commentView.text = pattern.comment
        }

        // Selecting the position the spinner already shows does not fire onItemSelected, so the
        // update is called directly; otherwise the listener runs it through onTypeChanged.
        if (typeSpinner!!.selectedItemPosition == pattern.type) {
            updateViewsForType()
        } else {
            typeSpinner!!.setSelection(pattern.type)
        }
    }

    private fun onTransactionSaved() {
        Toast.makeText(this, R.string.transaction_was_saved, Toast.LENGTH_SHORT).show()
        // This reports success to the activity that started this screen, as the Builder's start
        // uses startActivityForResult.
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_new_transaction, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.show_patterns -> {
                showPatternChooser()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    public override fun onCategoryClick() {
        val requestCode = RequestCodes.SELECT_CATEGORY_REQUEST_CODE
        // The picker gets 0 for expense and 1 for any other position.
        SelectCategoryActivity.start(this, requestCode, if (typeSpinner!!.selectedItemPosition == 0) 0 else 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCodes.GROUP_INPUT_REQUEST_CODE) {
            // OK means the group input screen finished the job, so this screen closes with OK as
            // well.
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK)
                finish()
            } else {
                // Any other result moves the spinner back to expense, so group input does not stay
                // selected; this fires onItemSelected and updates the views.
                typeSpinner!!.setSelection(0)
            }
        } else {
            // Other request codes, such as category selection, are handled by the base class.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate and setupToolbar, because initActionBar selects the spinner
        // item from typeIndex.
        readExtras()
        super.onCreate(savedInstanceState)
        setupToolbar()
        // The first view update happens in onDataLoaded, once the account and category lists
        // exist.
        loadData()
    }

    override fun setupToolbar() {
        super.setupToolbar()
        // The type spinner sits where the up arrow would be.
        supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        initActionBar()
        // Set before updateToolbarColor so the first transition starts from the primary color.
        toolbarDrawable = ColorDrawable(resources.getColor(R.color.color_primary))
        updateToolbarColor()
    }

    override fun onDataLoaded() {
        // selectAccounts and selectCategory read the loaded lists, so the first full update waits
        // for this callback.
        updateViewsForType()
    }

    /**
     * Marks the method for API 21 because statusBarColor is set here; that call runs only behind
     * the isSdk21OrLater check.
     */
    @TargetApi(value = 21)
    private fun updateToolbarColor() {
        // Position 2, and any other position, uses the transfer color.
        val color = when (typeSpinner!!.selectedItemPosition) {
            0 -> resources.getColor(R.color.toolbar_expense_color)
            1 -> resources.getColor(R.color.toolbar_income_color)
            else -> resources.getColor(R.color.toolbar_transfer_color)
        }
        val newDrawable = ColorDrawable(color)
        if (DataUtils.INSTANCE.isSdk21OrLater()) {
            // The status bar switches at once to a darker shade, while the toolbar fades.
            window.statusBarColor = LabelFormatter.darkenColor(newDrawable.color)
        }
        // The fade runs from the previous color to the new one; storing newDrawable makes it the
        // start of the next fade.
        val drawable = TransitionDrawable(arrayOf<Drawable?>(toolbarDrawable, newDrawable))
        toolbarDrawable = newDrawable
        toolbar!!.setBackgroundDrawable(drawable)
        drawable.startTransition(RequestCodes.TRANSITION_DURATION)
    }

    private fun readExtras() {
        // Keys that are absent leave the defaults of -1 and 0.
        val extras = intent.extras
        if (extras != null) {
            if (extras.containsKey(RequestCodes.EXTRA_SOURCE_ACCOUNT_ID)) {
                sourceAccountId = extras.getLong(RequestCodes.EXTRA_SOURCE_ACCOUNT_ID)
            }
            if (extras.containsKey(RequestCodes.EXTRA_CATEGORY_ID)) {
                categoryId = extras.getLong(RequestCodes.EXTRA_CATEGORY_ID)
            }
            if (extras.containsKey(RequestCodes.EXTRA_SUBCATEGORY_ID)) {
                subcategoryId = extras.getLong(RequestCodes.EXTRA_SUBCATEGORY_ID)
            }
            if (extras.containsKey(RequestCodes.EXTRA_TYPE)) {
                typeIndex = extras.getInt(RequestCodes.EXTRA_TYPE)
            }
        }
    }

    private fun initActionBar() {
        // The order of these four labels fixes the positions 0 to 3 that every `when` in this
        // class relies on.
        val spinnerAdapter = ArrayAdapter<Any>(
                supportActionBar!!.themedContext,
                R.layout.activity_edit_transaction_type_view,
                android.R.id.text1,
                arrayOf(getString(R.string.expense_label),
                        getString(R.string.income_label),
                        getString(R.string.transfer_label), getString(R.string.group_input_label))
        )
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1)
        val container = View.inflate(supportActionBar!!.themedContext, R.layout.view_toolbar_spinner, null)
        typeSpinner = container.findViewById(R.id.spinner) as Spinner
        typeSpinner!!.adapter = spinnerAdapter
        // This starts on the type passed in EXTRA_TYPE.
        typeSpinner!!.setSelection(typeIndex)
        typeSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // the last item opens the group input screen
                if (position == 3) {
                    openGroupInput()
                } else {
                    onTypeChanged()
                }
            }
        }
        // The spinner is added to the toolbar itself, not set as the action bar's title.
        toolbar!!.addView(container)
    }

    private fun openGroupInput() {
        // Since position 3 skips updateViewsForType, categoryContainer still shows the type chosen
        // before group input. The current account, category and amount are passed on only for
        // expense or income with a positive amount; otherwise group input starts empty.
        if (getAmount() > 0 && categoryContainer.visibility == View.VISIBLE) {
            val account = getSourceAccount()!!
            GroupInputTransactionActivity.start(this,
                    RequestCodes.GROUP_INPUT_REQUEST_CODE,
                    account.id,
                    category?.id,
                    subcategory?.id,
                    category?.type,
                    getAmount())
            return
        }
        GroupInputTransactionActivity.start(this, RequestCodes.GROUP_INPUT_REQUEST_CODE)
    }

    private fun onTypeChanged() {
        updateViewsForType()
    }

    /**
     * The category is chosen in this order: categoryId with its subcategory, then the
     * lastCategoryId preference with no subcategory, then the first category. An empty list gives
     * null. For example, categoryId 5 found with subcategoryId -1 selects category 5 and no
     * subcategory.
     */
    private fun selectCategory(type: Int) {
        // Type 0 reads expense categories, and any other value reads income categories.
        val categories = if (type == 0) expenseCategories else incomeCategories

        if (categoryId >= 0) {
            val category = categories.firstOrNull { it.id == categoryId }
            if (category != null) {
                val subcategory = category.subcategories.firstOrNull { it.id == subcategoryId }
                setCategory(category, subcategory)
            } else {
                setCategory(if (categories.isEmpty()) null else categories[0], null)
            }
        } else {
            val defaultCategoryId = MoneyApp.getInstance().appPreferences.lastCategoryId

            if (defaultCategoryId >= 0) {
                val defaultCategory = categories.firstOrNull { it.id == defaultCategoryId }
                if (defaultCategory != null) {
                    setCategory(defaultCategory, null)
                } else {
                    setCategory(if (categories.isEmpty()) null else categories[0], null)
                }
            } else {
                setCategory(if (categories.isEmpty()) null else categories[0], null)
            }
        }
    }

    override fun onSaveClick() {
        hideErrors()
        // Zero and negative amounts stop the save before a builder is created.
        if (getAmount() <= 0) {
            getAmountError()!!.setText(R.string.amount_must_be_more_than_zero)
            getAmountError()!!.visibility = View.VISIBLE
            return
        }
        val transactionBuilder = dataProvider.transactionManager.newBuilder()
        val sourceAccount = getSourceAccount()!!

        transactionBuilder.withSourceAccountId(sourceAccount.id!!)
        val now = Calendar.getInstance()
        // a date after today
        if (!org.apache.commons.lang3.time.DateUtils.isSameDay(calendar, now) && calendar.after(now)) {
            transactionBuilder.withStatus(1)
        }
        transactionBuilder.withDate(calendar.time)
        transactionBuilder.withAmount(getAmount())

        val comment = commentView.text
        // A blank comment is left out rather than saved as whitespace.
        if (!comment.isNullOrBlank()) {
            transactionBuilder.withComment(comment.toString())
        }
        for (tag in tagNames) {
            transactionBuilder.addTagName(tag)
        }
        when (typeSpinner!!.selectedItemPosition) {
            0 -> {
                transactionBuilder.withType(0)
                transactionBuilder.withCategoryId(category!!.id).withSubcategoryId(subcategory?.id)
            }
            1 -> {
                transactionBuilder.withType(1)
                transactionBuilder.withCategoryId(category!!.id).withSubcategoryId(subcategory?.id)
            }
            else -> {
                transactionBuilder.withType(2)
                val destAccount = getDestAccount()!!
                // A transfer to the same account stops here. The builder was partly filled but is
                // never observed, so nothing is saved.
                if (destAccount.id == sourceAccount.id) {
                    getDestAccountError()!!.setText(R.string.accounts_must_be_different)
                    getDestAccountError()!!.visibility = View.VISIBLE
                    return
                }
                transactionBuilder.withDestAccountId(destAccount.id)
                if (getCurrencyRate() != null) {
                    // With a rate, the destination amount is the amount converted into the
                    // destination account's currency, and the rate itself is stored too.
                    val convertedAmount = getCurrencyRate()!!.convertTo(getAmount(), destAccount.currencyCode)
                    transactionBuilder.withDestAmount(convertedAmount)
                    transactionBuilder.withCurrencyRate(getCurrencyRate())
                } else {
                    // Without a rate, both accounts receive the same amount.
                    transactionBuilder.withDestAmount(getAmount())
                }
            }
        }

        // Both callbacks hide this loading state, so it never stays up after the save ends.
        showLoading(getString(R.string.waiting))
        transactionBuilder.observe().subscribe({
            hideProgress()
            onTransactionSaved()
        }, {
            hideProgress()
            // On failure the screen stays open with the form intact, so the user can retry.
            showError(it.message)
        })
    }

    /**
     * Creates the Intent that opens this screen. Fields left null are not added, so readExtras
     * keeps its defaults for them.
     */
    class Builder {
        private var sourceAccountId: Long? = null
        private var categoryId: Long? = null
        private var subcategoryId: Long? = null
        private var type: Int? = null

        fun withSourceAccount(id: Long): Builder {
            sourceAccountId = id
            return this
        }

        fun withCategory(id: Long): Builder {
            categoryId = id
            return this
        }

        fun withSubcategory(id: Long): Builder {
            subcategoryId = id
            return this
        }

        fun withType(transactionType: Int): Builder {
            type = transactionType
            return this
        }

        fun create(context: Context): Intent {
            val intent = Intent(context, NewTransactionActivity::class.java)
            // The id is stored as a long, matching the getLong read in readExtras. The type is
            // stored as an int, matching getInt.
            sourceAccountId?.let { intent.putExtra(RequestCodes.EXTRA_SOURCE_ACCOUNT_ID, it) }
            categoryId?.let { intent.putExtra(RequestCodes.EXTRA_CATEGORY_ID, it) }
            subcategoryId?.let { intent.putExtra(RequestCodes.EXTRA_SUBCATEGORY_ID, it) }
            // The type uses the same spinner positions: 0 expense, 1 income, 2 transfer.
            type?.let { intent.putExtra(RequestCodes.EXTRA_TYPE, it) }
            return intent
        }

        fun start(activity: Activity, requestCode: Int) {
            // This is started for a result so the caller receives the RESULT_OK that
            // onTranscationSaved or group input sets.
            activity.startActivityForResult(create(activity), requestCode)
        }
    }

    override fun onResume() {
        super.onResume()
        val prefs = MoneyApp.getInstance().appPreferences
        // The flag is cleared only after the calculator opens, so a resume while locked tries
        // again on the next resume.
        if (shouldOpenCalculator && isUnlocked() && prefs.isOpenAmount) {
            openCalculator()
            shouldOpenCalculator = false
        }
    }
}
