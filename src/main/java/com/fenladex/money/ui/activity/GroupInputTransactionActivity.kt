/*
 * Collects several category and amount rows into one draft that shares a single source account,
 * date, time, comment and tags, then saves every row as its own transaction. Accounts and expense
 * and income categories load together through one zipped observable, and row views are only built
 * once they arrive, because each row is drawn from its matching category. A row is added by
 * picking a category, opening the calculator with a reference from ItemRegistry, and matching that
 * reference when the result returns. The draft items are the source of truth: each keeps its own
 * view, and the draft is serialized on save and restored on recreation. onCreate must call
 * restoreState before setupViews, because setupViews applies the restored comment.
 */
package com.fenladex.money.ui.activity

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.util.ArrayMap
import android.text.format.DateFormat
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast

import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.draft.DraftItem
import com.fenladex.money.data.draft.TransactionDraft
import com.fenladex.money.data.dao.Account
import com.fenladex.money.data.dao.Category
import com.fenladex.money.data.dao.ISyncObject
import com.fenladex.money.data.dao.Subcategory
import com.fenladex.money.data.dao.Tag
import com.fenladex.money.data.dao.Transaction
import com.fenladex.money.data.repository.loadIcon
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.ObjectHolder
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.fragment.ChooseCategoryFragment

import org.apache.commons.lang3.time.DateUtils

import rx.Observable
import rx.functions.Action1
import rx.functions.Func3

import java.util.Calendar
import java.util.Date

/** Activity that supports group input of transaction. Each item is kept in row and can be removed*/
class GroupInputTransactionActivity : ProgressActivity("GroupInputTransactionActivity") {
    /**
     * Maps calculator references to the chosen category pair while the calculator is open;
     * onCreate swaps in the retained instance after a configuration change.
     */
    private var itemRegistry: GroupInputTransactionActivity.ItemRegistry = GroupInputTransactionActivity.ItemRegistry()
    /**
     * Source of truth for the rows; every DraftItem also holds the view that shows it, once one
     * has been created.
     */
    private val draft: TransactionDraft = TransactionDraft()
    private val expenseCategories: MutableList<Category> = ArrayList()
    private val incomeCategories: MutableList<Category> = ArrayList()
    private val accounts: MutableList<Account> = ArrayList()
    /**
     * One date and time shared by all rows; the pickers edit it in place and onSaveInstanceState
     * stores it as epoch milliseconds.
     */
    private val calendar: Calendar = Calendar.getInstance()
    private lateinit var saveButton: Button
    private lateinit var dateView: TextView
    private lateinit var timeView: TextView
    private lateinit var commentView: TextView
    private lateinit var tagsContainer: LinearLayout
    private lateinit var tagEdit: AutoCompleteTextView
    private lateinit var expenseView: TextView
    private lateinit var incomeView: TextView
    private lateinit var itemsContainer: LinearLayout
    private lateinit var noDataView: View
    // Source account
    private lateinit var sourceAccountName: TextView
    private lateinit var sourceAccountIcon: ImageView
    /**
     * Account id from the intent or the saved bundle; setAccounts reads it once and then clears
     * it, so later list reloads fall back to the last used account.
     */
    private var selectedAccountId: Long? = null
    /**
     * The pending category, subcategory, type and amount come only from the launch intent;
     * restoreState turns them into a first row once and then clears them.
     */
    private var pendingCategoryId: Long? = null
    private var pendingSubcategoryId: Long? = null
    private var pendingType: Int? = null
    private var pendingAmount: Double? = null
    /**
     * Comment restored from the bundle and held until setupViews writes it into commentView, after
     * which it is cleared.
     */
    private var comment: String? = null
    /**
     * Tag names restored from the bundle; they are queued until the tag suggestions load, and
     * setTagSuggestions then turns them into tag views.
     */
    private val pendingTags: MutableList<String> = ArrayList()
    private var account: Account? = null
    private var placeholderBitmap: Bitmap? = null
    /**
     * Category icon bitmaps keyed by icon URL; an entry with a null value means the load is still
     * running or has failed, and onDestroy recycles every loaded bitmap.
     */
    private val iconCache = ArrayMap<String, ObjectHolder>()

    // Intent launcher for  "Group Input Transaction"
    companion object {
        // Each extra is put only when its argument is non-null, so readIntentExtras can use
        // containsKey to tell a missing value from a given one.
        fun start(activity: Activity, requestCode: Int, accountId: Long? = null, categoryId: Long? = null, subcategoryId: Long? = null, type: Int? = null, amount: Double? = null) {
            val intent = Intent(activity, GroupInputTransactionActivity::class.java)
            // attach some extra information
            if (accountId != null) {
                intent.putExtra(RequestCodes.ACCOUNT_ID, accountId)
            }
            if (categoryId != null) {
                intent.putExtra(RequestCodes.CATEGORY_ID, categoryId)
            }
            if (subcategoryId != null) {
                intent.putExtra(RequestCodes.SUBCATEGORY_ID, subcategoryId)
            }
            if (type != null) {
                intent.putExtra(RequestCodes.TYPE, type)
            }
            if (amount != null) {
                intent.putExtra(RequestCodes.AMOUNT, amount)
            }
            activity.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Extras are read only on a fresh launch; on recreation the bundle holds the current state,
     * and reading the intent again would add the initial row a second time.
     */
    override fun onCreate(bundle: Bundle?) {
        // First of all we should initialize fields from extra
        if (bundle == null) {
            readIntentExtras()
        }
        super.onCreate(bundle)
        // Re-created while the calculator is open, the screen keeps the item that waits for its amount.
        (lastCustomNonConfigurationInstance as? ItemRegistry)?.let { itemRegistry = it }
        setContentView(R.layout.activity_group_input_transaction)
        bindViews()
        setupToolbar()
        restoreState(bundle)
        setupViews()
        loadReferenceData()
    }

    /**
     * Holders whose value is still null (a load in progress or failed) have no bitmap to recycle.
     * The placeholder is checked for isRecycled before it is recycled.
     */
    override fun onDestroy() {
        // Recycle all loaded bitmaps
        iconCache.forEach { (_, v) ->
            if (v.value != null) {
                v.getAs(Bitmap::class.java).recycle()
            }
        }
        placeholderBitmap?.apply {
            if (!isRecycled) {
                recycle()
            }
        }
        super.onDestroy()
    }

    override fun onRetainCustomNonConfigurationInstance(): Any = itemRegistry

    override fun onSaveInstanceState(bundle: Bundle?) {
        // The draft, date and account are stored on every save. The comment is stored only when it
        // is not blank, and the tags only when some exist, so restoreState finds just the keys
        // that carry data.
        bundle?.putString(RequestCodes.ITEMS, draft.serialize())
        bundle?.putLong(RequestCodes.TIME, calendar.time.time)
        account?.apply {
            bundle?.putLong(RequestCodes.ACCOUNT_ID, id!!)
        }

        // Store input data
        commentView.text?.apply {
            if (!isBlank()) {
                bundle?.putString(RequestCodes.COMMENT, toString())
            }
        }
        val tags = collectTagNames()
        if (tags.isNotEmpty()) {
            bundle?.putStringArrayList(RequestCodes.TAGS, ArrayList(tags))
        }
        super.onSaveInstanceState(bundle)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCodes.CALCULATOR_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Calculated amount for the registered item
                val amount = Math.abs(data.getDoubleExtra(RequestCodes.amountKey(), 0.0))
                val groupRef = data.getStringExtra(RequestCodes.idKey())
                // take removes the reference, so each calculator result adds at most one row. An
                // unknown or already used reference ends the call without a change.
                val pair = itemRegistry.take(groupRef) ?: return
                addItem(pair, amount)
            }
        } else if (requestCode == RequestCodes.ACCOUNT_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Selected account
                val accountId = data.getLongExtra(RequestCodes.accountIdExtra(), -1)
                val accounts: MutableList<Account> = this.accounts
                val len = accounts.size
                var result: Account? = null
                var i = 0
                while (i < len) {
                    val element = accounts[i]
                    if (element.id == accountId) {
                        result = element
                        break
                    }
                    i += 1
                }
                if (result != null) {
                    selectAccount(result)
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Only keys present in the extras overwrite the fields, which otherwise stay null.
     */
    private fun readIntentExtras() {
        intent.extras?.apply {
            if (containsKey(RequestCodes.ACCOUNT_ID)) {
                selectedAccountId = getLong(RequestCodes.ACCOUNT_ID)
            }
            if (containsKey(RequestCodes.CATEGORY_ID)) {
                pendingCategoryId = getLong(RequestCodes.CATEGORY_ID)
            }
            if (containsKey(RequestCodes.SUBCATEGORY_ID)) {
                pendingSubcategoryId = getLong(RequestCodes.SUBCATEGORY_ID)
            }
            if (containsKey(RequestCodes.TYPE)) {
                pendingType = getInt(RequestCodes.TYPE)
            }
            if (containsKey(RequestCodes.AMOUNT)) {
                pendingAmount = getDouble(RequestCodes.AMOUNT)
            }
        }
    }

    private fun restoreState(bundle: Bundle?) {
        // Only runs when the activity is recreated. With a bundle but no ITEMS key the draft is
        // cleared, and state only ever saves ITEMS, so the draft holds exactly the saved rows.
        bundle?.apply {
            if (containsKey(RequestCodes.TIME)) {
                calendar.time = Date(getLong(RequestCodes.TIME))
            }
            if (containsKey(RequestCodes.ITEMS)) {
                val flat = getString(RequestCodes.ITEMS)
                draft.restore(flat)
            } else {
                draft.items.clear()
            }
            if (containsKey(RequestCodes.ACCOUNT_ID)) {
                selectedAccountId = getLong(RequestCodes.ACCOUNT_ID)
            }
            if (containsKey(RequestCodes.COMMENT)) {
                comment = getString(RequestCodes.COMMENT)
            }
            if (containsKey(RequestCodes.TAGS)) {
                pendingTags += getStringArrayList(RequestCodes.TAGS)!!
            }
        }
        val cid = pendingCategoryId
        val amount = pendingAmount
        val pendingType = pendingType
        // The initial row needs a category, an amount and a type; the subcategory may stay null.
        // Clearing the pending fields right after keeps the row from being added again.
        if (cid != null && amount != null && pendingType != null) {
            draft.items.add(DraftItem(cid, pendingSubcategoryId, pendingType, amount))
            this.pendingCategoryId = null
            this.pendingSubcategoryId = null
            this.pendingType = null
            pendingAmount = null
        }
    }

    private fun setupViews() {
        // Keep reference to it
        saveButton = findViewById<Button>(R.id.save_btn) as Button
        // The tag still typed in the field is committed first, so it is included when
        // saveTransaction collects the tag names.
        saveButton.setOnClickListener {
            // If the tag is not saved yet we should add it
            addTagFromInput()
            // Start true save procedure
            saveTransaction()
        }

        // Date
        dateView = findViewById<TextView>(R.id.date) as TextView
        findViewById<View>(R.id.date_container).setOnClickListener { showDatePicker() }
        timeView = findViewById<TextView>(R.id.time) as TextView
        findViewById<View>(R.id.time_container).setOnClickListener { showTimePicker() }
        updateDateTimeViews()
        tagsContainer = findViewById<LinearLayout>(R.id.tags_container) as LinearLayout
        tagEdit = findViewById<AutoCompleteTextView>(R.id.tag_edit) as AutoCompleteTextView
        // A tag is committed on the keyboard's Done action or on the Enter key-down event;
        // returning true consumes the event.
        tagEdit.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE || event != null && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER) {
                addTagFromInput()
                true
            } else {
                false
            }
        }
        tagEdit.setOnItemClickListener { parent, view, position, id ->
            addTagFromInput()
        }
        // The tag list feeds the autocomplete adapter; pending restored tags are only shown once
        // this list arrives.
        subscriptions.add(dataProvider.tagRepository.getTags().subscribe(object : Action1<List<Tag>> {
            override fun call(list: List<Tag>) {
                setTagSuggestions(list)
            }
        }, object : Action1<Throwable> {
            override fun call(throwable: Throwable) {
                showError(throwable.message)
            }
        }))
        // Comment
        commentView = findViewById<TextView>(R.id.comment) as TextView
        // The comment is applied once so that later calls cannot overwrite what the user has typed
        // since.
        if (comment != null) {
            // Apply comment
            commentView.text = comment
            comment = null
        }
        // Attach listener to "add item" button
        findViewById<View>(R.id.add_item_btn).setOnClickListener {
            showCategoryPicker()
        }
        // Source account
        sourceAccountName = findViewById<TextView>(R.id.source_account_name) as TextView
        findViewById<View>(R.id.source_account_container).setOnClickListener {
            SelectAccountActivity.start(this, RequestCodes.ACCOUNT_REQUEST_CODE)
        }
        sourceAccountIcon = findViewById<ImageView>(R.id.source_account_icon) as ImageView
        // Items container and bound empty view
        itemsContainer = findViewById<LinearLayout>(R.id.items_container) as LinearLayout
        noDataView = findViewById<View>(R.id.no_data)
        // Stats
        expenseView = findViewById<TextView>(R.id.expense) as TextView
        incomeView = findViewById<TextView>(R.id.income) as TextView
        // Called before any account is loaded, so both totals start hidden.
        updateTotals()
    }

    /**
     * Category type 0 is loaded as expense and type 1 as income, which matches how
     * findCategoryPair and bindItemView read DraftItem.type.
     */
    private fun loadReferenceData() {
        showProgress()
        subscriptions.add(Observable.zip(
                dataProvider.accountRepository.getAccounts(),
                dataProvider.categoryRepository.getCategories(0),
                dataProvider.categoryRepository.getCategories(1),
                SyncListsCombiner.instance
        ).subscribe(object : Action1<List<List<ISyncObject>>> {
            // The list indexes follow the argument order in SyncListsCombiner. The account is set
            // before populateItemViews, so new rows are formatted with its currency;
            // refreshItemViews inside setAccounts finds no views yet and only updates totals.
            override fun call(listList: List<List<ISyncObject>>) {
                showContent()
                setAccounts(listList[0] as List<Account>)
                setExpenseCategories(listList[1] as List<Category>)
                setIncomeCategories(listList[2] as List<Category>)
                populateItemViews()
            }
        }, object : Action1<Throwable> {
            override fun call(throwable: Throwable) {
                showContent()
                showError(throwable.message)
            }
        }))
    }

    /**
     * Every TextView child of the container is treated as a tag, and its text is its name.
     */
    private fun collectTagNames(): List<String> {
        return (0 until tagsContainer.childCount)
                .map { tagsContainer.getChildAt(it) }
                .filterIsInstance<TextView>()
                .map { it.text.toString() }
    }

    private fun showDatePicker() {
        val datePickerDialog = DatePickerDialog(this, object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(datePicker: DatePicker, year: Int, month: Int, day: Int) {
                // Setting only year, month and day keeps the hour and minute that were already
                // chosen.
                calendar.set(year, month, day)
                updateDateTimeViews()
            }
        }, calendar[Calendar.YEAR], calendar[Calendar.MONTH], calendar[Calendar.DAY_OF_MONTH])
        datePickerDialog.show()
    }

    private fun showTimePicker() {
        val timePickerDialog = TimePickerDialog(this, object : TimePickerDialog.OnTimeSetListener {
            override fun onTimeSet(timePicker: TimePicker, hourOfDay: Int, minute: Int) {
                calendar[Calendar.HOUR_OF_DAY] = hourOfDay
                calendar[Calendar.MINUTE] = minute
                updateDateTimeViews()
            }
        }, calendar[Calendar.HOUR_OF_DAY], calendar[Calendar.MINUTE], DateFormat.is24HourFormat(this))
        timePickerDialog.show()
    }

    /**
     * Besides the labels, this switches the save button to "plan" when the date is later than now
     * and on another day. For example, 23:00 today still reads "save", while 00:05 tomorrow reads
     * "plan". saveTransaction uses the same test to set the status.
     */
    private fun updateDateTimeViews() {
        dateView.text = DateFormat.getDateFormat(this).format(calendar.time)
        timeView.text = DateFormat.getTimeFormat(this).format(calendar.time)
        val now = Calendar.getInstance()
        if (!DateUtils.isSameDay(calendar, now) && calendar.after(now)) {
            saveButton.setText(R.string.plan)
        } else {
            saveButton.setText(R.string.save)
        }
    }

    private fun setTagSuggestions(tags: List<Tag>) {
        val adapter = ArrayAdapter<Tag>(this, android.R.layout.simple_list_item_1, tags)
        tagEdit.setAdapter(adapter)
        // Look through tags queue
        while (pendingTags.isNotEmpty()) {
            addTagView(pendingTags.removeAt(0))
        }
    }

    private fun setExpenseCategories(categories: List<Category>) {
        expenseCategories.clear()
        expenseCategories += categories
    }

    private fun setIncomeCategories(categories: List<Category>) {
        incomeCategories.clear()
        incomeCategories += categories
    }

    /**
     * Expects a non-empty list, since the fallback takes accounts[0]. Order of preference: the id
     * from the intent or the bundle, then the last account id from the app preferences, then the
     * first account.
     */
    private fun setAccounts(accounts: List<Account>) {
        this.accounts.clear()
        this.accounts += accounts
        val id: Long?
        if (selectedAccountId != null) {
            id = selectedAccountId
            selectedAccountId = null
        } else {
            id = MoneyApp.getInstance().appPreferences.lastAccountId
        }
        selectAccount(this.accounts.firstOrNull { it.id == id } ?: this.accounts[0])
    }

    /**
     * Changing the account changes the currency, so every existing row and both totals are
     * reformatted.
     */
    private fun selectAccount(account: Account) {
        this.account = account
        updateAccountHeader()
        // Set active account and force update to each item view
        refreshItemViews()
    }

    private fun updateAccountHeader() {
        sourceAccountName.text = account?.name ?: ""
        // Dark gray is kept when the account color is null or cannot be parsed.
        var color = Color.DKGRAY
        try {
            color = Color.parseColor(account?.color)
        } catch (e: Exception) {
            // Keep the default color
        }
        val drawable: Drawable
        // Type 1 shows a savings icon, 2 a bank account icon, 3 a card icon, and 0 or any other
        // value a wallet icon; the account color then tints it.
        drawable = when (account?.type) {
            1 -> BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.ic_savings))
            2 -> BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.ic_bank_account))
            3 -> BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.ic_card))
            0 -> BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.ic_wallet))
            else // Wallet
            -> BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.ic_wallet))
        }
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        sourceAccountIcon.setImageDrawable(drawable)
    }

    private fun showCategoryPicker() {
        // Show dialog
        ChooseCategoryFragment.newInstance(true, { pair: Pair<Category, Subcategory?> ->
            openCalculator(pair)
        }).show(fragmentManager, "dialog")
    }

    /**
     * The pair is stored under a new reference that goes to the calculator and comes back in its
     * result, because the pair itself is not sent.
     */
    private fun openCalculator(pair: Pair<Category, Subcategory?>) {
        val groupRef = itemRegistry.register(pair)
        CalculatorActivity.start(this, RequestCodes.CALCULATOR_REQUEST_CODE, 0.0, null, groupRef)
    }

    private fun addItem(pair: Pair<Category, Subcategory?>, amount: Double) {
        // The row takes its type from the category, not from the picker, and expects the category
        // to have an id.
        val item = DraftItem(pair.first.id!!, pair.second?.id, pair.first.type, amount)
        draft.items.add(item)
        addItemView(pair, amount, item)
        updateTotals()
    }

    // Update all item views
    private fun refreshItemViews() {
        // Only rows that already have a view are rebound; rows whose category cannot be found are
        // left alone.
        draft.items.forEach { item ->
            // Let's find pair
            val pair = findCategoryPair(item)
            if (pair != null) {
                if (item.view != null) {
                    val view = item.view!!
                    // Update views
                    bindItemView(view, pair, item.amount)
                }
            }
        }
        updateTotals()
    }

    private fun findCategoryPair(item: DraftItem): Pair<Category, Subcategory?>? {
        // Type 0 searches the expense categories and any other type searches the income ones. If
        // the category matches but no subcategory id equals item.subcategoryId, the category is
        // returned with a null subcategory. A null result means the category is not in the loaded
        // lists.
        for (category in if (item.type == 0) expenseCategories else incomeCategories) {
            if (category.id == item.categoryId) {
                for (subcategory in category.subcategories) {
                    if (subcategory.id == item.subcategoryId) {
                        return Pair<Category, Subcategory?>(category, subcategory)
                    }
                }
                // Didn't found subcategory
                return Pair<Category, Subcategory?>(category, null)
            }
        }
        return null
    }

    private fun populateItemViews() {
        // Scan through draft items
        draft.items.forEach { item ->
            // Let's find pair
            val pair = findCategoryPair(item)
            if (pair != null) {
                addItemView(pair, item.amount, item)
            }
        }
        updateTotals()
        updateEmptyState()
    }

    /**
     * The remove button keeps a reference to this item, and item.view is set so that removeItem
     * can take the view out of the container.
     */
    private fun addItemView(pair: Pair<Category, Subcategory?>, amount: Double, item: DraftItem) {
        val view = View.inflate(this@GroupInputTransactionActivity, R.layout.activity_group_input_transaction_change, null)
        view.findViewById<View>(R.id.remove_btn).setOnClickListener {
            confirmRemoveItem(item, pair.first.name)
        }

        // Bind item data
        bindItemView(view, pair, amount)
        itemsContainer.addView(view)
        item.view = view
        updateTotals()
        updateEmptyState()
    }

    private fun bindItemView(view: View, pair: Pair<Category, Subcategory?>, amount: Double) {
        val category = pair.first
        val subcategory = pair.second
        // Fill
        view.findViewById<TextView>(R.id.name).text = category.name
        // The amount is only written once an account is known, because its currency code is needed
        // for formatting; expenses and incomes get different colors.
        account?.apply {
            val textAmount = LabelFormatter.formatAmount(amount, currencyCode)
            view.findViewById<TextView>(R.id.amount).let {
                it.text = textAmount
                it.setTextColor(if (category.type == 0) resources.getColor(R.color.toolbar_expense_color) else resources.getColor(R.color.toolbar_income_color))
            }
        }

        // subcategory
        view.findViewById<TextView>(R.id.subcategory_name).let {
            if (subcategory != null) {
                it.visibility = View.VISIBLE
                it.text = subcategory.name
            } else {
                it.visibility = View.GONE
            }
        }
        // Bind icon
        bindCategoryIcon(view, category)
    }

    /**
     * There are three states. With no cache entry the load starts here. With an entry but no
     * bitmap yet, the gray placeholder is shown. With a loaded bitmap, that bitmap is shown tinted
     * gray. A category without an icon always gets the placeholder.
     */
    private fun bindCategoryIcon(view: View, category: Category) {
        val imageView = view.findViewById<ImageView>(R.id.icon)
        val icon = category.icon
        if (icon != null) {
            val iconHolder = iconCache[icon]
            if (iconHolder == null) {
                // Load it asynchronously
                loadIcon(icon, view, category)
            } else {
                val drawable = BitmapDrawable(resources, if (iconHolder.value != null) iconHolder.getAs(Bitmap::class.java) else getPlaceholderBitmap())
                // Tint icon gray
                drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)
                imageView.setImageDrawable(drawable)
            }
        } else {
            val drawable = BitmapDrawable(resources, getPlaceholderBitmap())
            drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)
            imageView.setImageDrawable(drawable)
        }
    }

    /**
     * Decoded once and shared by every row, then recycled in onDestroy.
     */
    private fun getPlaceholderBitmap(): Bitmap? {
        if (placeholderBitmap == null) {
            placeholderBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_mock_category)
        }
        return placeholderBitmap
    }

    /**
     * The empty holder goes into the cache before the request starts, so rebinding while the load
     * runs shows the placeholder and does not start a second load. On success only this view is
     * rebound; other rows with the same URL keep the placeholder until they are bound again. On
     * failure the holder stays empty.
     */
    private fun loadIcon(url: String, view: View, category: Category) {
        val holder = ObjectHolder()
        iconCache.put(url, holder)
        subscriptions.add(dataProvider.loadIcon(url).subscribe(object : Action1<Bitmap> {
            override fun call(bitmap: Bitmap) {
                holder.value = bitmap
                // Rebind icon for the view
                bindCategoryIcon(view, category)
            }
        }, object : Action1<Throwable> {
            override fun call(throwable: Throwable) {
                showError(throwable.message)
            }
        }))
    }

    private fun addTagFromInput() {
        tagEdit.text?.apply {
            if (!isBlank()) {
                // Leading and trailing characters up to and including the space are trimmed, so "
                // food " becomes "food". A tag that is already shown ends the call early and
                // leaves the input field as it is.
                val tag = toString().trim { it <= ' ' }
                // Does we have this tag in tagsList already
                val count: Int = tagsContainer.childCount
                for (i in 0 until count) {
                    val v = tagsContainer.getChildAt(i)
                    if (v is TextView && v.text == tag) {
                        return
                    }
                }
                addTagView(tag)
            }
        }
    }

    private fun addTagView(tag: CharSequence) {
        // Inflating with the container as root attaches the tag view and returns the container, so
        // the new view is fetched as its last child.
        View.inflate(this, R.layout.activity_edit_transaction_tag, tagsContainer)
        val v = tagsContainer.getChildAt(tagsContainer.childCount - 1) as TextView
        v.apply {
            text = tag
            // Tapping a tag removes it; collectTagNames then no longer sees it.
            setOnClickListener {
                tagsContainer.removeView(this)
            }
        }
        tagEdit.setText("")
    }

    private fun removeItem(item: DraftItem) {
        // Only an item that is still in the draft is removed, so a repeated confirm does nothing.
        if (draft.items.remove(item)) {
            itemsContainer.removeView(item.view)
            updateTotals()
            updateEmptyState()
        }
    }

    private fun confirmRemoveItem(item: DraftItem, name: String) {
        android.app.AlertDialog.Builder(this)
                .setTitle(R.string.continue_question)
                .setMessage(getString(R.string.item_will_be_deleted, name))
                .setPositiveButton(android.R.string.yes, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        removeItem(item)
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show()
    }

    private fun updateEmptyState() {
        // Emptiness is judged by the views in the container, not by the draft, so rows without a
        // view do not count.
        noDataView.visibility = if (itemsContainer.childCount > 0) View.GONE else View.VISIBLE
    }

    private fun updateTotals() {
        // Update total values
        account?.apply {
            val totalOutcome = draft.expenseTotal()
            if (totalOutcome > 0) {
                expenseView.visibility = View.VISIBLE
                val text = LabelFormatter.formatAmount(totalOutcome, currencyCode)
                expenseView.text = getString(R.string.expense_pattern, text)
            } else {
                expenseView.visibility = View.GONE
            }
            val totalIncome = draft.incomeTotal()
            if (totalIncome > 0) {
                incomeView.visibility = View.VISIBLE
                val text = LabelFormatter.formatAmount(totalIncome, currencyCode)
                incomeView.text = getString(R.string.income_pattern, text)
            } else {
                incomeView.visibility = View.GONE
            }
        } ?: run {
            expenseView.visibility = View.GONE
            incomeView.visibility = View.GONE
        }
    }

    private fun saveTransaction() {
        // With no rows the screen closes without setting a result.
        if (draft.items.isEmpty()) {
            finish()
            return
        }

        val builder = dataProvider.transactionManager.newBuilder()
        // Expects loadReferenceData to have selected an account first.
        builder.withSourceAccountId(account!!.id!!)
        val now = Calendar.getInstance()
        // A date after now that also fails DateUtils.isSameDay against now is stored with status 1. Keep this
        // test the same as the one in updateDateTimeViews.
        if (!DateUtils.isSameDay(calendar, now) && calendar.after(now)) {
            // Future date: save as planned
            builder.withStatus(1)
        }
        builder.withDate(calendar.time)
        commentView.text?.apply {
            if (!isBlank()) {
                builder.withComment(toString())
            }
        }
        collectTagNames().forEach { tagName ->
            builder.addTagName(tagName)
        }

        showProgressDialog(getString(R.string.waiting))
        // Let's fill builder with item
        val observables = ArrayList<Observable<Transaction>>()
        // Each row gets a copy of the shared builder, with its account, status, date, comment and
        // tags, plus its own category, subcategory and amount. Type 1 stays income and any other
        // type is saved as 0.
        draft.items.forEach { item ->
            val b = builder.copy()
            b.withCategoryId(item.categoryId)
            b.withSubcategoryId(item.subcategoryId)
            b.withType(if (item.type == 1) 1 else 0)
            b.withAmount(item.amount)
            observables.add(b.observe())
        }
        // The success callback runs for each transaction that is emitted, so the first one already
        // hides the progress and finishes the screen with RESULT_OK.
        Observable.merge(observables).subscribe(
                object : Action1<Transaction> {
                    override fun call(transaction: Transaction) {
                        hideProgress()
                        showSavedAndFinish()
                    }
                },
                object : Action1<Throwable> {
                    override fun call(throwable: Throwable) {
                        hideProgress()
                        showError(throwable.message)
                    }
                }
        )
    }

    private fun showSavedAndFinish() {
        Toast.makeText(this, R.string.transaction_was_saved, Toast.LENGTH_SHORT).show()
        setResult(Activity.RESULT_OK)
        finish()
    }

    /** Merge three lists together */
    private class SyncListsCombiner : Func3<List<Account>, List<Category>, List<Category>, List<List<ISyncObject>>> {
        override fun call(accounts: List<Account>, expenseCategories: List<Category>, incomeCategories: List<Category>)
                : List<List<ISyncObject>> {
            return listOf<List<ISyncObject>>(accounts, expenseCategories, incomeCategories)
        }

        companion object {
            val instance = SyncListsCombiner()
        }
    }

    /**
     * References are consecutive numbers as strings, starting at "1" for each registry. Because
     * the instance is retained across configuration changes, a reference given to the calculator
     * still resolves afterwards.
     */
    class ItemRegistry {
        private val registry: MutableMap<String, Pair<Category, Subcategory?>> = HashMap()
        private var nextRef = 0

        fun register(pair: Pair<Category, Subcategory?>): String {
            val ref = (++nextRef).toString()
            registry[ref] = pair
            return ref
        }

        /**
         * Removing on lookup means a reference yields its pair once; later calls with the same
         * reference return null.
         */
        fun take(ref: String): Pair<Category, Subcategory?>? {
            return registry.remove(ref)
        }
    }
}
