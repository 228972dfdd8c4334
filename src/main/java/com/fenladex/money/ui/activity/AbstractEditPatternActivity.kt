/*
 * Builds the shared form behind the transaction pattern editors. onCreate binds the views, and
 * loadData fetches the accounts and two category lists in one zipped Rx call before handing off to
 * the subclass through onDataLoaded. Picking an amount, an account or a category launches another
 * activity, and the result returns through onActivityResult into the protected state fields; each
 * setter then refreshes its views. When two accounts have different currency codes, the rate row
 * appears and a rate is fetched, with a 1.0 placeholder shown until the reply arrives. Tags live
 * as TextView children of tagsContainer, and every Rx subscription is added to subscriptions.
 */
package com.fenladex.money.ui.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.util.ArrayMap
import android.text.Html
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.fenladex.money.R
import com.fenladex.money.data.dao.Account
import com.fenladex.money.data.dao.Category
import com.fenladex.money.data.dao.CurrencyRate
import com.fenladex.money.data.dao.ISyncObject
import com.fenladex.money.data.dao.Subcategory
import com.fenladex.money.data.dao.Tag
import com.fenladex.money.data.repository.loadIcon
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.ObjectHolder
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.StrikethroughTagHandler
import com.fenladex.money.ui.fragment.ChooseRateDialog

/**
 * Shared account, category, tag and rate editing for the transaction pattern screens.
 * Subclasses supply pickCategory, onDataLoaded and save.
 */
abstract class AbstractEditPatternActivity(tag: String) : ProgressActivity(tag) {
    /**
     * View references stay null until bindFormViews runs, and the methods below dereference them
     * with !!, so none of them may be called before onCreate has bound the layout.
     */
    private var sourceAccountName: TextView? = null
    private var sourceAccountIcon: ImageView? = null
    private var rateContainer: View? = null
    protected var categoryContainer: View? = null
        private set
    protected var destAccountContainer: View? = null
        private set
    protected var rateProgressBar: View? = null
        private set
    private var rateView: TextView? = null
    protected var nameView: TextView? = null
        private set
    protected var nameErrorView: TextView? = null
        private set
    protected var tagsContainer: LinearLayout? = null
        private set
    private var tagEdit: AutoCompleteTextView? = null
    private var saveButton: Button? = null
    /**
     * Tag names queued to become tag views; showTagSuggestions drains them in insertion order once
     * the tag list has arrived.
     */
    private val pendingTags = mutableListOf<String>()
    private var commentView: TextView? = null
    private var amountErrorView: TextView? = null

    private var amountView: TextView? = null
    protected var sourceAccount: Account? = null
        private set

    private var destAccountName: TextView? = null
    private var destAccountIcon: ImageView? = null
    private var destAccountError: TextView? = null
    protected var destAccount: Account? = null
        private set

    private var categoryIcon: ImageView? = null
    private var categoryName: TextView? = null
    private val tagHandler = StrikethroughTagHandler()
    protected var category: Category? = null
        private set
    private var subcategoryContainer: View? = null
    private var subcategoryName: TextView? = null
    protected var subcategory: Subcategory? = null
        private set

    /**
     * The expense list holds the result of getCategoriesFiltered(0) and the income list holds
     * filter 1; applyPickedCategory finds the picked ids in these lists.
     */
    private val expenseCategories = mutableListOf<Category>()
    private val incomeCategories = mutableListOf<Category>()
    /**
     * Filled by loadData; account results from SelectAccountActivity are found here by id.
     */
    private val accounts = mutableListOf<Account>()

    /**
     * The calculator result is stored as its absolute value, so a negative entry such as -12.5
     * becomes 12.5; setAmount stores whatever it is given.
     */
    protected var amount: Double = 0.0
        private set

    /**
     * Null when no rate applies (same currency or no destination); otherwise the rate for the
     * current source and destination pair, possibly the 1.0 placeholder from createRate.
     */
    protected var currencyRate: CurrencyRate? = null
        private set

    private var mockCategoryIcon: Bitmap? = null
    /**
     * Keyed by icon name. A holder is inserted before its load starts, so a repeated
     * updateCategoryViews does not start a second load, and a holder whose value is still null
     * shows the mock icon.
     */
    private val iconCache = ArrayMap<String, ObjectHolder>()
    /**
     * A null account or an unparsable color string makes the parse throw, and the catch keeps
     * DKGRAY. Type 0, 1, 2 and 3 each pick a drawable, and any other or null type falls back to
     * ic_wallet. SRC_ATOP tints only the opaque pixels, so the icon keeps its shape.
     */
    private fun updateSourceAccount() {
        sourceAccountName!!.text = sourceAccount?.name ?: ""
        var color = Color.DKGRAY
        try {
            color = Color.parseColor(sourceAccount!!.color)
        } catch (ignored: Exception) {
        }

        val icon: Drawable
        when (sourceAccount?.type) {
            0 -> icon = BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.ic_wallet))
            3 -> icon = BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.ic_card))
            2 -> icon = BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.ic_bank_account))
            1 -> icon = BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.ic_savings))
            else -> icon = BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.ic_wallet))
        }
        icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        sourceAccountIcon!!.setImageDrawable(icon)
    }

    /**
     * Mirrors updateSourceAccount for the destination account, with the same color fallback and
     * the same type-to-drawable choice.
     */
    private fun updateDestAccount() {
        destAccountName!!.text = destAccount?.name ?: ""
        var color = Color.DKGRAY
        try {
            color = Color.parseColor(destAccount!!.color)
        } catch (ignored: Exception) {
        }

        val icon: Drawable
        when (destAccount?.type) {
            0 -> icon = BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.ic_wallet))
            3 -> icon = BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.ic_card))
            2 -> icon = BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.ic_bank_account))
            1 -> icon = BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.ic_savings))
            else -> icon = BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.ic_wallet))
        }
        icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        destAccountIcon!!.setImageDrawable(icon)
    }

    /**
     * Blank input is ignored, and surrounding whitespace is trimmed, so "  food " becomes "food".
     * If a tag view already shows the same text, nothing is added and the edit field keeps its
     * text, because only addTagView clears it.
     */
    private fun submitTagInput() {
        val editable = tagEdit!!.text
        if (editable != null && !editable.isBlank()) {
            val newTag = editable.toString().trim { it <= ' ' }
            val existingTags = (0..tagsContainer!!.childCount - 1)
                    .map { tagsContainer!!.getChildAt(it) }
                    .filterIsInstance<TextView>()
                    .map { it.text }
            if (existingTags.any { it == newTag }) return

            addTagView(newTag)
        }
    }

    /**
     * Passes the current amount so the calculator opens with it; the result returns under
     * CALCULATOR_REQUEST_CODE.
     */
    protected fun openCalculator() {
        CalculatorActivity.start(this, RequestCodes.CALCULATOR_REQUEST_CODE, amount)
    }

    /**
     * Needs a non-null currencyRate. On confirm, a new CurrencyRate object replaces the old one
     * instead of being changed in place, then both the rate and amount texts are redrawn.
     */
    private fun showRateDialog() {
        val dialog: ChooseRateDialog = ChooseRateDialog.newInstance(currencyRate!!.sourceCurrencyCode, currencyRate!!.destCurrencyCode, currencyRate!!.rate)
        dialog.setOnConfirmListener { sourceCurrency, destCurrency, value ->
            currencyRate = CurrencyRate()
            currencyRate!!.sourceCurrencyCode = sourceCurrency
            currencyRate!!.destCurrencyCode = destCurrency
            currencyRate!!.rate = value
            updateRateText()
            updateAmountText()
        }
        dialog.show(fragmentManager, "dialog")
    }

    /**
     * When the pair is unchanged, the current rate is kept and only the texts are redrawn, which
     * also keeps a rate preset through setCurrencyRate. Otherwise a 1.0 placeholder for the new
     * pair is stored at once, so the reply callbacks can check with same() that their pair is
     * still current. If the user switches from a EUR target to a GBP target, the late EUR reply is
     * dropped.
     */
    private fun fetchRate(sourceCurrency: String, destCurrency: String) {
        if (currencyRate == null || !currencyRate!!.same(sourceCurrency, destCurrency)) {
            createRate(sourceCurrency, destCurrency)
            rateProgressBar!!.visibility = View.VISIBLE
            rateView!!.visibility = View.GONE
            val subscription = dataProvider.currencyRateRepository
                    .getRate(sourceCurrency, destCurrency)
                    .subscribe({ rate ->
                        // A reply for a pair that is no longer current is ignored.
                        if (currencyRate == null || !currencyRate!!.same(sourceCurrency, destCurrency)) return@subscribe
                        rateProgressBar!!.visibility = View.GONE
                        rateView!!.visibility = View.VISIBLE
                        // A null reply means no stored rate, so a fresh 1.0 placeholder for this
                        // pair replaces the current one.
                        if (rate == null) {
                            createRate(sourceCurrency, destCurrency)
                        } else {
                            currencyRate = rate
                        }
                        updateRateText()
                        updateAmountText()
                    }, { e ->
                        if (currencyRate == null || !currencyRate!!.same(sourceCurrency, destCurrency)) return@subscribe
                        rateProgressBar!!.visibility = View.GONE
                        // On error currencyRate keeps the 1.0 placeholder, shown so it can be edited.
                        rateView!!.visibility = View.VISIBLE
                        updateRateText()
                        toast(e.message)
                    })
            subscriptions.add(subscription)
        } else {
            updateRateText()
            updateAmountText()
        }
    }

    /**
     * Inflating with tagsContainer as parent attaches the layout to it, so the new tag is the last
     * child; the layout root must be a TextView for the cast. Tapping a tag removes it.
     */
    protected fun addTagView(newTag: CharSequence) {
        View.inflate(this, R.layout.activity_edit_transaction_tag, tagsContainer)
        val tag = tagsContainer!!.getChildAt(tagsContainer!!.childCount - 1) as TextView
        tag.text = newTag
        tag.setOnClickListener { tagsContainer!!.removeView(tag) }
        tagEdit!!.setText("")
    }

    /**
     * ArrayAdapter shows each Tag through its toString. Choosing a suggestion fires the item click
     * listener, which submits the text like the Done key does.
     */
    private fun showTagSuggestions(tags: List<Tag>) {
        val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, tags)
        tagEdit!!.setAdapter(adapter)
        while (!pendingTags.isEmpty()) {
            addTagView(pendingTags.removeAt(0))
        }
    }

    /**
     * Shows one unit of the source currency against the rate in the destination currency. A rate
     * of 0.9 formats 1.0 in the source code and 0.9 in the destination code into rate_pattern.
     */
    private fun updateRateText() {
        val sourceCurrency = LabelFormatter.formatAmount(1.0, currencyRate!!.sourceCurrencyCode)
        val destCurrency = LabelFormatter.formatAmount(currencyRate!!.rate, currencyRate!!.destCurrencyCode)
        rateView!!.text = getString(R.string.rate_pattern, sourceCurrency, destCurrency)
    }

    /**
     * Category views change only when category is non-null. A deleted category's name is wrapped
     * with DELETED_PATTERN and rendered through Html with the strikethrough handler. On a cache
     * miss the icon load starts and the current image stays until the load callback calls this
     * method again. Icons are tinted gray, and the subcategory row is hidden when there is no
     * subcategory.
     */
    private fun updateCategoryViews() {
        if (category != null) {
            var title: CharSequence = category!!.name
            if (category!!.deleted) {
                val deletedText = String.format(RequestCodes.DELETED_PATTERN, title)
                title = Html.fromHtml(deletedText, null, tagHandler)
            }
            categoryName!!.text = title
            val iconName = category!!.getIcon()
            if (iconName != null) {
                val holder = iconCache[iconName]
                if (holder == null) {
                    loadCategoryIcon(iconName)
                } else {
                    val icon = if (holder.value != null) holder.getAs(Bitmap::class.java) else getMockCategoryIcon()
                    val d = BitmapDrawable(resources, icon)
                    d.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)
                    categoryIcon!!.setImageDrawable(d)
                }
            } else {
                val d = BitmapDrawable(resources, getMockCategoryIcon())
                d.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)
                categoryIcon!!.setImageDrawable(d)
            }
        }
        if (subcategory != null) {
            subcategoryContainer!!.visibility = View.VISIBLE
            subcategoryName!!.text = subcategory!!.name
        } else {
            subcategoryContainer!!.visibility = View.GONE
        }
    }

    /**
     * Decoded on first use and reused, so a missing icon name or a still-loading icon costs a
     * single decode.
     */
    private fun getMockCategoryIcon(): Bitmap? {
        if (mockCategoryIcon == null) {
            mockCategoryIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_mock_category)
        }

        return mockCategoryIcon
    }

    /**
     * Placeholder rate of 1.0 for the pair, which also marks which pair is being fetched.
     */
    private fun createRate(sourceCurrency: String, destCurrency: String) {
        currencyRate = CurrencyRate()
        currencyRate!!.rate = 1.0
        currencyRate!!.sourceCurrencyCode = sourceCurrency
        currencyRate!!.destCurrencyCode = destCurrency
    }

    /**
     * Called once from onCreate after the layout is set. It wires each row to its picker, starts
     * the tag suggestion load, and has the save button submit any typed tag first, so tagNames
     * includes it before save runs.
     */
    protected fun bindFormViews() {
        sourceAccountName = findViewById(R.id.source_account_name)
        findViewById<View>(R.id.source_account_container).setOnClickListener {
            SelectAccountActivity.start(this@AbstractEditPatternActivity, RequestCodes.SOURCE_ACCOUNT_REQUEST_CODE)
        }
        sourceAccountIcon = findViewById(R.id.source_account_icon)
        destAccountContainer = findViewById(R.id.dest_account_container)
        destAccountContainer!!.setOnClickListener {
            SelectAccountActivity.start(this@AbstractEditPatternActivity, RequestCodes.DEST_ACCOUNT_REQUEST_CODE)
        }
        destAccountName = findViewById(R.id.dest_account_name)
        destAccountIcon = findViewById(R.id.dest_account_icon)
        tagsContainer = findViewById(R.id.tags_container)
        tagEdit = findViewById(R.id.tag_edit)
        // Returning true consumes the Done action or the Enter key press, so the key event is not
        // handled further after the tag is submitted.
        tagEdit!!.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || event != null
                    && event.action == KeyEvent.ACTION_DOWN
                    && event.keyCode == KeyEvent.KEYCODE_ENTER) {
                submitTagInput()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
        tagEdit!!.setOnItemClickListener { parent, view, position, id -> submitTagInput() }
        val subscription = dataProvider.tagRepository
                .getTags()
                .subscribe({ showTagSuggestions(it) }, { toast(it.message) })
        subscriptions.add(subscription)

        rateView = findViewById(R.id.rate)
        rateProgressBar = findViewById(R.id.rate_progress_bar)
        rateContainer = findViewById(R.id.rate_container)
        rateContainer!!.setOnClickListener { showRateDialog() }
        categoryContainer = findViewById(R.id.category_container)
        categoryContainer!!.setOnClickListener { pickCategory() }
        categoryIcon = findViewById(R.id.category_icon)
        categoryName = findViewById(R.id.category_name)
        subcategoryContainer = findViewById(R.id.subcategory_container)
        subcategoryName = findViewById(R.id.subcategory_name)
        nameView = findViewById(R.id.name)
        nameErrorView = findViewById(R.id.name_error)

        saveButton = findViewById(R.id.save_btn)
        saveButton!!.setOnClickListener {
            submitTagInput()
            save()
        }

        commentView = findViewById(R.id.comment)

        amountErrorView = findViewById(R.id.amount_error)
        destAccountError = findViewById(R.id.dest_account_error)
        amountView = findViewById(R.id.amount)
        findViewById<View>(R.id.amount_container).setOnClickListener { openCalculator() }
    }

    /**
     * Invoked from the category row click; the subclass decides how the category is chosen.
     */
    abstract fun pickCategory()

    /**
     * zip emits once all three sources have emitted. The combined list keeps the order accounts,
     * expense categories, income categories, and the unchecked casts below depend on that order.
     * Both branches call showContent, and onDataLoaded runs only after all three lists are
     * refilled.
     */
    protected fun loadData() {
        showProgress()
        val subscription = rx.Observable.zip(
                dataProvider.accountRepository.getAccounts(),
                dataProvider.categoryRepository.getCategoriesFiltered(0),
                dataProvider.categoryRepository.getCategoriesFiltered(1),
                TripleListCombiner)
                .subscribe({ objects ->
                    showContent()
                    accounts.clear()
                    accounts.addAll(objects[0] as List<Account>)
                    expenseCategories.clear()
                    expenseCategories.addAll(objects[1] as List<Category>)
                    incomeCategories.clear()
                    incomeCategories.addAll(objects[2] as List<Category>)
                    onDataLoaded()
                }, {
                    showContent()
                    toast(it.message)
                })
        subscriptions.add(subscription)
    }

    protected abstract fun onDataLoaded()

    /**
     * Reads the current tag views in display order, so removed tags are gone and submitted ones
     * are present.
     */
    protected val tagNames: List<String>
        get() {
            val tags = mutableListOf<String>()
            (0..tagsContainer!!.childCount - 1)
                    .map { tagsContainer!!.getChildAt(it) }
                    .filterIsInstance<TextView>()
                    .forEach { tags.add(it.text.toString()) }
            return tags
        }

    protected abstract fun save()

    /**
     * Each branch ignores canceled or empty results. An account id missing from the extras
     * defaults to -1, and an id not found in accounts leaves the current selection untouched.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCodes.CALCULATOR_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                amount = Math.abs(data.getDoubleExtra(RequestCodes.amountKey(), 0.0))
                updateAmountText()
            }
        } else if (requestCode == RequestCodes.SOURCE_ACCOUNT_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val accountId = data.getLongExtra(RequestCodes.accountIdExtra(), -1L)
                val sourceAcc = accounts.find { it.id == accountId }
                if (sourceAcc != null) setSourceAccount(sourceAcc)
            }
        } else if (requestCode == RequestCodes.DEST_ACCOUNT_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val accountId = data.getLongExtra(RequestCodes.accountIdExtra(), -1L)
                val destAcc = accounts.find { it.id == accountId }
                if (destAcc != null) setDestAccount(destAcc)
            }
        } else if (requestCode == RequestCodes.categoryRequestCode()) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val categoriesChanged = data.getBooleanExtra(RequestCodes.categoriesChangedExtra, false)
                // A changed category set is reloaded into both lists before the picked id is
                // resolved, so a category created inside the picker can be found.
                if (categoriesChanged) {
                    val expense = dataProvider.categoryRepository.getCategoriesFiltered(0)
                    val income = dataProvider.categoryRepository.getCategoriesFiltered(1)
                    showProgress()
                    val subscription = rx.Observable.zip(expense, income, PairListCombiner)
                            .subscribe({
                                showContent()
                                expenseCategories.clear()
                                expenseCategories.addAll(it.first)
                                incomeCategories.clear()
                                incomeCategories.addAll(it.second)
                                applyPickedCategory(data)
                            }, {
                                showContent()
                                toast(it.message)
                            })
                    subscriptions.add(subscription)
                } else {
                    applyPickedCategory(data)
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Open so subclasses can hide their own error views as well; updateAmountText and
     * setDestAccount call it.
     */
    protected open fun hideErrors() {
        amountErrorView!!.visibility = View.GONE
        destAccountError!!.visibility = View.GONE
    }

    /**
     * Type 0 selects the expense list, and any other value, including a missing -1, selects the
     * income list. An unknown category id yields null, which is stored as is. A subcategory is
     * looked up only when its id is at least 0 and the category was found.
     */
    private fun applyPickedCategory(data: Intent) {
        val categoryId = data.getLongExtra(RequestCodes.categoryIdExtra, -1L)
        val type = data.getIntExtra(RequestCodes.categoryTypeExtra, -1)
        val categories = (if (type == 0) expenseCategories else incomeCategories)
        val cat: Category? = categories.find { it.id == categoryId }
        val subcategoryId = data.getLongExtra(RequestCodes.subcategoryIdExtra, -1)
        var subcat: Subcategory? = null
        if (subcategoryId >= 0 && cat != null) {
            subcat = cat.getSubcategories().find { it.id == subcategoryId }
        }
        setCategoryAndSubcategory(cat, subcat)
    }

    /**
     * The empty holder goes into the cache before subscribing, and the callback then redraws the
     * category views with the loaded value. On error the holder stays empty, so the mock icon
     * keeps showing.
     */
    private fun loadCategoryIcon(iconName: String) {
        val holder = ObjectHolder()
        iconCache[iconName] = holder
        val subscription = dataProvider.loadIcon(iconName)
                .subscribe({
                    holder.value = it
                    updateCategoryViews()
                }, {
                    toast(it.message)
                })
        subscriptions.add(subscription)
    }

    /**
     * Does nothing until a source account is set. With a rate, the amount converted by convertTo
     * is shown next to the source amount through rate_pattern; in that case destAccount must be
     * set, since its currency code is read. Showing an amount also hides the error views.
     */
    protected fun updateAmountText() {
        val account = sourceAccount
        if (account != null) {
            val sourceAmount = LabelFormatter.formatAmount(amount, account.currencyCode)
            if (currencyRate != null) {
                val acc = destAccount
                val destinationAmount = currencyRate!!.convertTo(amount, acc!!.currencyCode)
                val destAmount = LabelFormatter.formatAmount(destinationAmount, acc.currencyCode)
                amountView!!.text = getString(R.string.rate_pattern, sourceAmount, destAmount)
            } else {
                amountView!!.text = sourceAmount
            }
            hideErrors()
        }
    }

    // The rate row is only shown for a transfer between accounts in different currencies
    protected fun updateRateVisibility() {
        // A hidden destination row leaves the rate row hidden without clearing currencyRate.
        if (destAccountContainer!!.visibility == View.GONE) {
            rateContainer!!.visibility = View.GONE
            return
        }

        val sourceAccount = sourceAccount
        val destAccount = destAccount
        if (sourceAccount == null || destAccount == null) {
            rateContainer!!.visibility = View.GONE
            return
        }

        val sourceCurrency = sourceAccount.currencyCode
        val destCurrency = destAccount.currencyCode
        // With the same currency on both sides no conversion applies, so the rate is dropped and
        // the amount is redrawn as a single value.
        if (sourceCurrency == destCurrency) {
            rateContainer!!.visibility = View.GONE
            currencyRate = null
            updateAmountText()
        } else {
            rateContainer!!.visibility = View.VISIBLE
            fetchRate(sourceCurrency, destCurrency)
        }
    }

    /**
     * Stores the value as given, without taking the absolute value or redrawing; the caller must
     * call updateAmountText afterwards.
     */
    protected fun setAmount(amount: Double) {
        this.amount = amount
    }

    /**
     * The rate visibility runs last because it may clear or fetch the rate and then redraw the
     * amount again with the new state.
     */
    protected fun setSourceAccount(sourceAccount: Account) {
        this.sourceAccount = sourceAccount
        updateSourceAccount()
        updateAmountText()
        updateRateVisibility()
    }

    protected fun setCategoryAndSubcategory(category: Category?, subcategory: Subcategory?) {
        this.category = category
        this.subcategory = subcategory
        updateCategoryViews()
    }

    /**
     * Does not redraw. Presetting a rate for the pair of the chosen accounts makes the later
     * fetchRate keep it instead of fetching.
     */
    protected fun setCurrencyRate(currencyRate: CurrencyRate?) {
        this.currencyRate = currencyRate
    }

    /**
     * Clears errors before redrawing, then re-evaluates the rate row for the new pair.
     */
    protected fun setDestAccount(destAccount: Account) {
        this.destAccount = destAccount
        updateDestAccount()
        hideErrors()
        updateAmountText()
        updateRateVisibility()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the view lookups. bindFormViews runs after bindViews.
        setContentView(R.layout.activity_edit_transaction_pattern)
        bindViews()
        bindFormViews()
    }

    /**
     * Recycles only icons whose load finished, and the mock icon once, before the base class is
     * torn down. The cast expects loadIcon to deliver a Bitmap.
     */
    override fun onDestroy() {
        for ((_, value) in iconCache) {
            if (value.value != null) {
                val bitmap = value.getAs(Bitmap::class.java)
                bitmap!!.recycle()
            }
        }

        if (mockCategoryIcon != null && !mockCategoryIcon!!.isRecycled) {
            mockCategoryIcon!!.recycle()
        }

        super.onDestroy()
    }

    /**
     * Returns the live list, not a copy, so changes made through it affect the lookups in
     * applyPickedCategory.
     */
    protected fun getExpenseCategories(): MutableList<Category> {
        return expenseCategories
    }

    protected fun getIncomeCategories(): MutableList<Category> {
        return incomeCategories
    }

    /**
     * Also the live list, searched by id when an account result returns.
     */
    protected fun getAccounts(): MutableList<Account> {
        return accounts
    }

    protected fun getDestAccountError(): TextView? {
        return destAccountError
    }

    protected fun getCommentView(): TextView? {
        return commentView
    }

    protected fun getRateView(): TextView? {
        return rateView
    }

    /**
     * Emits the lists in the index order that loadData reads back.
     */
    private object TripleListCombiner : rx.functions.Func3<List<Account>, List<Category>, List<Category>, List<List<ISyncObject>>> {
        override fun call(accounts: List<Account>, expenseCategories: List<Category>, incomeCategories: List<Category>): List<List<ISyncObject>> {
            return listOf(accounts, expenseCategories, incomeCategories)
        }
    }

    /**
     * The pair's first element holds the expense categories and its second holds the income
     * categories.
     */
    private object PairListCombiner : rx.functions.Func2<List<Category>, List<Category>, Pair<List<Category>, List<Category>>> {
        override fun call(expenseCategories: List<Category>, incomeCategories: List<Category>): Pair<List<Category>, List<Category>> {
            return Pair(expenseCategories, incomeCategories)
        }
    }
}
