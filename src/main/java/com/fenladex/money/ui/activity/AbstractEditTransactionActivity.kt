/*
 * Backs a transaction edit screen whose subclasses supply the save logic and category picker,
 * while this base handles source and destination accounts, currency rate, amount, date and time,
 * category and tags. The form is wired by bindFormViews after the layout is set, and loadData then
 * fills the account and category lists before handing off to onDataLoaded. Choices come back from
 * picker screens through onActivityResult and pass through setters that redraw the matching views
 * and recompute dependent labels. Amount labels, rate visibility and rate fetching all read the
 * same sourceAccount, destAccount, amount and currencyRate fields, so a change to any of them is
 * followed by updateAmountLabels and, for accounts, updateRateVisibility.
 */
package com.fenladex.money.ui.activity

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.support.v4.util.ArrayMap
import android.text.Html
import android.text.format.DateFormat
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
import com.fenladex.money.data.dao.Subcategory
import com.fenladex.money.data.dao.Tag
import com.fenladex.money.data.repository.loadIcon
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.ObjectHolder
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.StrikethroughTagHandler
import com.fenladex.money.ui.fragment.ChooseRateDialog

import java.util.Calendar

import rx.Observable

/**
 * The tag is handed straight to ProgressActivity; the constructor does nothing else.
 */
abstract class AbstractEditTransactionActivity(tag: String) : ProgressActivity(tag) {
    private lateinit var sourceNameView: TextView;
    protected lateinit var rateView: TextView
        private set
    private lateinit var amountErrorView: TextView;
    private lateinit var destAccountErrorView: TextView;
    private lateinit var amountView: TextView;
    private lateinit var dateView: TextView;
    private lateinit var timeView: TextView;

    private lateinit var sourceIcon: ImageView;
    protected lateinit var destContainer: View
        private set
    private lateinit var destNameView: TextView;
    private lateinit var destIcon: ImageView;

    /**
     * Holds the chosen transaction date and time; it starts at the moment of creation and only the
     * pickers change its fields.
     */
    protected val calendar = Calendar.getInstance();

    protected lateinit var categoryContainer: View
        private set
    private var categoryIcon: ImageView? = null;
    private var categoryNameView: TextView? = null;
    private lateinit var subcategoryContainer: View;
    private var subcategoryNameView: TextView? = null;

    protected var category: Category? = null
        private set
    protected var subcategory: Subcategory? = null
        private set

    protected lateinit var commentView: TextView
        private set

    /**
     * Filled by loadData and refreshed after category edits; selectCategoryFromIntent looks ids up
     * here, so a category missing from these lists cannot be selected.
     */
    protected val expenseCategories = mutableListOf<Category>();
    protected val incomeCategories = mutableListOf<Category>();

    private var defaultIconBitmap: Bitmap? = null;

    private val tagHandler = StrikethroughTagHandler();
    private lateinit var rateContainer: View;
    protected val accounts = mutableListOf<Account>();
    private var sourceAccount: Account? = null;
    private var destAccount: Account? = null;

    /**
     * Queued tag names are turned into views, in insertion order, once the suggestion list has
     * loaded.
     */
    private val pendingTags = mutableListOf<String>();
    protected lateinit var tagsContainer: LinearLayout
        private set
    private lateinit var tagEdit: AutoCompleteTextView;

    private var currencyRate: CurrencyRate? = null;
    /**
     * Stored as the absolute value of the calculator result when it arrives through
     * onActivityResult.
     */
    private var amount = 0.0;
    private lateinit var saveButton: Button;
    protected lateinit var rateProgressBar: View
        private set

    /**
     * Maps an icon name to its holder; the entry is put in before loading starts, so an empty
     * holder means the icon is pending or failed to load.
     */
    private val bitmapCache = ArrayMap<String, ObjectHolder>();

    /**
     * Sets the name and a tinted icon for the source account; with no account the name is blank.
     */
    private fun updateSourceAccountView() {
        sourceNameView.text = sourceAccount?.name ?: "";
        val color = try {
            // A null account or an unparseable color throws here and is caught, so the icon falls
            // back to dark grey.
            Color.parseColor(sourceAccount!!.color);
        } catch (_: Exception) {
            Color.DKGRAY;
        };
        // Each of the four known type codes picks its own drawable; any other value, including a
        // null account, gets the wallet icon.
        val drawable = when (sourceAccount?.type) {
            0 -> BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.ic_wallet));
            3 -> BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.ic_card));
            2 -> BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.ic_bank_account));
            1 -> BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.ic_savings));
            else -> BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.ic_wallet));
        };
        // SRC_ATOP paints the account color over the opaque pixels of the icon only, keeping its
        // shape.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        sourceIcon.setImageDrawable(drawable);
    }

    /**
     * Mirrors updateSourceAccountView for the destination account, using the same color fallback
     * and type-to-drawable mapping.
     */
    private fun updateDestAccountView() {
        destNameView.text = destAccount?.name ?: "";
        val color = try {
            Color.parseColor(destAccount!!.color)!!
        } catch (_: Exception) {
            Color.DKGRAY
        };
        val drawable: BitmapDrawable? = when (destAccount?.type) {
            0 -> BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.ic_wallet));
            3 -> BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.ic_card));
            2 -> BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.ic_bank_account));
            1 -> BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.ic_savings));
            else -> BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.ic_wallet));
        };
        drawable!!.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        destIcon.setImageDrawable(drawable);
    }

    abstract fun onCategoryClick();

    /**
     * Reads the text of each TextView child of the tag row in display order, skipping any child
     * that is not a TextView.
     */
    protected val tagNames: List<String>
        get() = (0 until tagsContainer.childCount)
                .map { tagsContainer.getChildAt(it); }
                .filterIsInstance<TextView>()
                .map { it.text.toString() };

    /**
     * Turns whatever is typed in the tag box into a tag view; null or blank input is ignored.
     */
    private fun commitTagInput() {
        val tag = tagEdit.text;
        if (tag != null) {
            if (!tag.isBlank()) {
                // Trimming drops leading and trailing characters at or below space, so "  food "
                // becomes "food".
                val s = tag.toString().trim { it <= ' ' };
                // The new tag is added only when no current tag view's text equals it.
                if ((0 until tagsContainer.childCount)
                        .map { tagsContainer.getChildAt(it); }
                        .filterIsInstance<TextView>()
                        .map { it.text }
                        .none { it == s }) {
                    addTagView(s);
                }
            }
        }
    }

    /**
     * Makes currencyRate describe source to dest, then refreshes the rate and amount labels.
     */
    private fun fetchRate(source: String, dest: String) {
        // If the current rate already covers this pair, the labels are redrawn from it and no
        // request is made.
        currencyRate?.takeIf { it.same(source, dest) }?.apply {
            updateRateText();
            updateAmountLabels();
            return;
        }
        // A local 1.0 rate is put in place first, so the labels have a value while loading and the
        // reply check below can match this pair.
        createLocalRate(source, dest);
        rateProgressBar.visibility = View.VISIBLE;
        rateView.visibility = View.GONE;
        val subscription = dataProvider.currencyRateRepository
                .getRate(source, dest)
                .subscribe({
                    // A reply for a pair that is no longer current is ignored.
                    if (currencyRate == null || !currencyRate!!.same(source, dest)) return@subscribe
                    rateProgressBar.visibility = View.GONE;
                    rateView.visibility = View.VISIBLE;
                    // A null reply means no stored rate, so the local 1.0 rate for this pair is
                    // kept in place.
                    if (it == null) {
                        createLocalRate(source, dest);
                    } else {
                        this.setCurrencyRate(it);
                    }
                    updateRateText();
                    updateAmountLabels();
                }, {
                    // On failure the local 1.0 rate stays in place, the rate line is shown again
                    // and the error message is displayed.
                    if (currencyRate == null || !currencyRate!!.same(source, dest)) return@subscribe
                    rateProgressBar.visibility = View.GONE;
                    rateView.visibility = View.VISIBLE;
                    updateRateText();
                    showError(it.message)
                })
        subscriptions.add(subscription);
    }

    /**
     * The suggestions list the loaded tags and feed the tag box's autocomplete.
     */
    private fun setTagSuggestions(tags: List<Tag>) {
        val adapter = ArrayAdapter<Tag>(this, android.R.layout.simple_list_item_1, tags);
        tagEdit.setAdapter(adapter);
        while (pendingTags.isNotEmpty()) {
            addTagView(pendingTags.removeAt(0));
        }
    }

    /**
     * Opens the rate chooser prefilled from the current rate; it expects currencyRate and its rate
     * to be set, which holds while the rate row is visible.
     */
    private fun showRateDialog() {
        val currencyRate = currencyRate!!;
        val dialog = ChooseRateDialog.newInstance(currencyRate.sourceCurrencyCode, currencyRate.destCurrencyCode, currencyRate.rate!!);
        // A confirmed choice replaces currencyRate with a new object, so later fetchRate calls
        // compare against the chosen pair.
        dialog.setOnConfirmListener { sourceCurrency, destCurrency, rate ->
            val newRate = CurrencyRate();
            setCurrencyRate(newRate);
            newRate.sourceCurrencyCode = sourceCurrency;
            newRate.destCurrencyCode = destCurrency;
            newRate.rate = rate;
            updateRateText();
            updateAmountLabels();
        };
        dialog.show(fragmentManager, "dialog");
    }

    /**
     * Renders the rate as one unit of the source currency against the rate in the destination
     * currency, e.g. 1.0 and 0.9 formatted with their codes.
     */
    private fun updateRateText() {
        val rate1Text = LabelFormatter.formatAmount(1.0, currencyRate!!.sourceCurrencyCode);
        val rate2Text = LabelFormatter.formatAmount(currencyRate!!.rate!!, currencyRate!!.destCurrencyCode);
        rateView.text = getString(R.string.rate_pattern, rate1Text, rate2Text);
    }

    /**
     * The picker starts at the stored date; picking a day keeps the time of day and refreshes the
     * labels and the save button text.
     */
    private fun showDatePicker() {
        DatePickerDialog(
                this,
                { _, year, monthOfYear, dayOfMonth ->
                    calendar[year, monthOfYear] = dayOfMonth;
                    updateDateTimeViews();
                }, calendar[Calendar.YEAR], calendar[Calendar.MONTH], calendar[Calendar.DAY_OF_MONTH]
        ).show();
    }

    /**
     * The picker starts at the stored time and follows the device's 24-hour setting; the date part
     * of the calendar is left unchanged.
     */
    private fun showTimePicker() {
        TimePickerDialog(
                this,
                { _, hourOfDay, minute ->
                    calendar[Calendar.HOUR_OF_DAY] = hourOfDay;
                    calendar[Calendar.MINUTE] = minute;
                    updateDateTimeViews();
                },
                calendar[Calendar.HOUR_OF_DAY],
                calendar[Calendar.MINUTE],
                DateFormat.is24HourFormat(this)
        ).show();
    }

    /**
     * Redraws the category name and icon and shows or hides the subcategory row; with no category
     * the category views are left as they were.
     */
    private fun updateCategoryViews() {
        category?.apply {
            // A deleted category's name is passed through a format string and rendered as HTML
            // with the strikethrough tag handler.
            categoryNameView!!.text = if (deleted) {
                Html.fromHtml(String.format(RequestCodes.deletedCategoryFormat(), name), null, tagHandler)
            } else {
                name;
            };
            if (icon != null) {
                val holder = bitmapCache[icon!!];
                // With no cache entry the icon load is started, and its callback calls this method
                // again to draw the result.
                if (holder == null) {
                    loadCategoryIcon(icon!!);
                } else {
                    // A holder that exists but holds nothing yet gets the default icon, so a
                    // pending or failed load still shows something.
                    val bitmap: Bitmap? = if (holder.value == null) {
                        defaultIcon;
                    } else {
                        holder.getAs(Bitmap::class.java);
                    }
                    val drawable = BitmapDrawable(resources, bitmap);
                    drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
                    categoryIcon!!.setImageDrawable(drawable);
                }
            } else {
                val drawable = BitmapDrawable(resources, defaultIcon);
                drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
                categoryIcon!!.setImageDrawable(drawable);
            }
        };
        // The subcategory row is shown only when a subcategory is set, and hidden otherwise.
        subcategory?.apply {
            subcategoryContainer.visibility = View.VISIBLE;
            subcategoryNameView!!.text = name;
        } ?: run {
            subcategoryContainer.visibility = View.GONE;
        }
    }

    /**
     * Decodes the default category icon on first use and reuses it afterwards; onDestroy recycles
     * it.
     */
    private val defaultIcon: Bitmap?
        get() {
            if (defaultIconBitmap == null) {
                defaultIconBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_mock_category);
            }
            return defaultIconBitmap;
        }

    /**
     * Creates a one-to-one rate for the pair, used while a real rate is loading or when none is
     * stored.
     */
    private fun createLocalRate(source: String, dest: String) {
        currencyRate = CurrencyRate().apply {
            rate = 1.0;
            sourceCurrencyCode = source;
            destCurrencyCode = dest;
        };
    }

    /**
     * Picks the category and subcategory named by the picker's result extras and applies them with
     * setCategory.
     */
    private fun selectCategoryFromIntent(data: Intent) {
        val categoryId = data.getLongExtra(RequestCodes.categoryIdExtra, -1);
        // A type extra of 0 selects the expense list; any other value, including a missing extra
        // read as -1, selects the income list.
        val categories = if (data.getIntExtra(RequestCodes.categoryTypeExtra, -1)
                == 0) {
            expenseCategories;
        } else {
            incomeCategories;
        };
        // An id not found in the chosen list gives a null category, which clears the selection.
        val category = categories.find { it.id == categoryId };
        val subcategoryId = data.getLongExtra(RequestCodes.subcategoryIdExtra, -1);
        // A negative or missing subcategory id means no subcategory; a null category also gives a
        // null subcategory.
        val subcategory = if (subcategoryId < 0) {
            null;
        } else {
            category?.subcategories?.find { it.id == subcategoryId };
        };
        this.setCategory(category, subcategory);
    }

    /**
     * The holder is cached before the request, so later redraws find it and do not start a second
     * load of the same icon.
     */
    private fun loadCategoryIcon(icon: String) {
        val holder = ObjectHolder();
        bitmapCache.put(icon, holder);
        val subscription = dataProvider
                .loadIcon(icon)
                .subscribe(
                        {
                            // The loaded bitmap is stored in the holder and the category views are
                            // redrawn to show it.
                            holder.value = it;
                            updateCategoryViews();
                        },
                        { showError(it.message); }
                );
        subscriptions.add(subscription);
    }

    protected fun getAmountError(): TextView {
        return amountErrorView;
    }

    protected fun getDestAccountError(): TextView {
        return destAccountErrorView;
    }

    /**
     * Finds every form view and attaches its listeners; it must run after the layout is set, as
     * onCreate does.
     */
    protected fun bindFormViews() {
        sourceNameView = findViewById(R.id.source_account_name) as TextView;
        findViewById<View>(R.id.source_account_container).setOnClickListener { SelectAccountActivity.start(this, RequestCodes.sourceAccountRequest); };

        sourceIcon = findViewById(R.id.source_account_icon) as ImageView;

        destContainer = findViewById(R.id.dest_account_container);
        destContainer.setOnClickListener { SelectAccountActivity.start(this, RequestCodes.destAccountRequest); };

        destNameView = findViewById(R.id.dest_account_name) as TextView;

        destIcon = findViewById(R.id.dest_account_icon) as ImageView;

        tagsContainer = findViewById(R.id.tags_container) as LinearLayout;
        tagEdit = findViewById(R.id.tag_edit) as AutoCompleteTextView;
        // Both the IME Done action and a hardware Enter key press commit the typed tag, and the
        // event is then marked handled.
        tagEdit.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER)) {
                commitTagInput();
                return@setOnEditorActionListener true;
            }
            false;
        };
        // Picking an autocomplete suggestion commits it as a tag right away.
        tagEdit.setOnItemClickListener { _, _, _, _ -> commitTagInput() }
        val subscription = dataProvider.tagRepository
                .getTags()
                .subscribe(
                        { setTagSuggestions(it) },
                        { showError(it.message); }
                )
        subscriptions.add(subscription);

        rateView = findViewById(R.id.rate) as TextView;
        rateProgressBar = findViewById(R.id.rate_progress_bar);
        rateContainer = findViewById(R.id.rate_container);
        rateContainer.setOnClickListener { showRateDialog(); };

        categoryContainer = findViewById(R.id.category_container);
        categoryContainer.setOnClickListener { onCategoryClick(); };

        categoryIcon = findViewById(R.id.category_icon) as ImageView?;
        categoryNameView = findViewById(R.id.category_name) as TextView?;

        subcategoryContainer = findViewById(R.id.subcategory_container);
        subcategoryNameView = findViewById(R.id.subcategory_name) as TextView?;

        saveButton = findViewById(R.id.save_btn) as Button;
        // Any text still in the tag box is committed before saving so it is part of tagNames.
        saveButton.setOnClickListener {
            commitTagInput();
            onSaveClick();
        };

        commentView = findViewById(R.id.comment) as TextView;

        amountErrorView = findViewById(R.id.amount_error) as TextView;
        destAccountErrorView = findViewById(R.id.dest_account_error) as TextView;
        amountView = findViewById(R.id.amount) as TextView;
        findViewById<View>(R.id.amount_container).setOnClickListener { openCalculator() };

        dateView = findViewById(R.id.date) as TextView;
        findViewById<View>(R.id.date_container).setOnClickListener { showDatePicker(); };

        timeView = findViewById(R.id.time) as TextView;
        findViewById<View>(R.id.time_container).setOnClickListener { showTimePicker(); };

        // Fills the date and time labels and sets the save button text from the current calendar
        // value.
        updateDateTimeViews();
    }

    /**
     * Loads accounts, expense categories and income categories together; zip waits for all three
     * before the content is shown.
     */
    protected fun loadData() {
        showProgress();
        val subscription = Observable
                .zip(
                        dataProvider.accountRepository.getAccounts(),
                        dataProvider.categoryRepository.getCategoriesFiltered(0),
                        dataProvider.categoryRepository.getCategoriesFiltered(1),
                        { l1, l2, l3 -> listOf(l1, l2, l3); }
                )
                .subscribe(
                        {
                            // Indices follow the zip order: 0 is accounts, 1 the type 0
                            // categories, 2 the type 1 categories; onDataLoaded runs only after
                            // all three lists are filled.
                            showContent();
                            accounts.clear();
                            accounts.addAll(it[0] as List<Account>);
                            expenseCategories.clear();
                            expenseCategories.addAll(it[1] as List<Category>);
                            incomeCategories.clear();
                            incomeCategories.addAll(it[2] as List<Category>);
                            onDataLoaded();
                        }, {
                    // Progress is hidden on failure too, so the form stays usable alongside the
                    // error message.
                    showContent();
                    showError(it.message);
                }
                )
        subscriptions.add(subscription);
    }

    protected abstract fun onDataLoaded();

    protected abstract fun onSaveClick();

    /**
     * Shows the rate row only when the destination row is visible and both accounts use different
     * currencies.
     */
    protected fun updateRateVisibility() {
        if (destContainer.visibility == View.GONE) {
            rateContainer.visibility = View.GONE;
        } else {
            val sourceAccount = sourceAccount;
            val destAccount = destAccount;
            if (sourceAccount != null && destAccount != null) {
                val source = sourceAccount.currencyCode;
                val dest = destAccount.currencyCode;
                // Matching currencies clear the rate, so updateAmountLabels prints a single
                // amount.
                if (source == dest) {
                    rateContainer.visibility = View.GONE;
                    setCurrencyRate(null);
                    updateAmountLabels();
                } else {
                    rateContainer.visibility = View.VISIBLE;
                    // Differing currencies show the rate row and start or reuse a rate for the
                    // pair.
                    fetchRate(source, dest);
                }
            } else {
                rateContainer.visibility = View.GONE;
            }
        }
    }

    protected fun getSourceAccount(): Account? {
        return sourceAccount;
    }

    protected fun getDestAccount(): Account? {
        return destAccount;
    }

    protected fun getCurrencyRate(): CurrencyRate? {
        return currencyRate;
    }

    /**
     * Open so subclasses can hide further error views; it runs after each relabelling of the
     * amount and each destination change.
     */
    protected open fun hideErrors() {
        amountErrorView.visibility = View.GONE;
        destAccountErrorView.visibility = View.GONE;
    }

    /**
     * Writes the date and time in the device's formats and picks the save button text.
     */
    protected fun updateDateTimeViews() {
        dateView.text = DateFormat.getDateFormat(this).format(calendar.time);
        timeView.text = DateFormat.getTimeFormat(this).format(calendar.time);
        val now = Calendar.getInstance();
        // A date after the current day is saved as a planned transaction
        if (org.apache.commons.lang3.time.DateUtils.isSameDay(calendar, now) || !calendar.after(now)) {
            saveButton.setText(R.string.save);
        } else {
            saveButton.setText(R.string.plan);
        }
    }

    /**
     * The calculator opens with the current amount; its result returns through onActivityResult
     * under amountRequest.
     */
    protected fun openCalculator() {
        CalculatorActivity.start(this, RequestCodes.amountRequest, amount)
    }

    /**
     * Does nothing until a source account is set, because the amount is formatted in its currency.
     */
    protected fun updateAmountLabels() {
        sourceAccount?.let {
            val sourceText = LabelFormatter.formatAmount(amount, it.currencyCode);
            // With a rate, the amount shows in both currencies, e.g. 10 at a 0.9 rate gives 10 in
            // the source and the converted figure in the destination currency; this reads
            // destAccount, which is set whenever updateRateVisibility has created a rate.
            if (currencyRate != null) {
                val destText = LabelFormatter.formatAmount(
                        currencyRate!!.convertTo(amount, destAccount!!.currencyCode),
                        destAccount!!.currencyCode
                );
                amountView.text = getString(R.string.rate_pattern, sourceText, destText);
            } else {
                amountView.text = sourceText;
            }
            hideErrors();
        };
    }

    protected fun getAmount(): Double {
        return amount;
    }

    /**
     * Only stores the value; callers must call updateAmountLabels to refresh the label.
     */
    protected fun setAmount(amount: Double) {
        this.amount = amount;
    }

    /**
     * The labels are updated before the rate check, so a reused rate is then redrawn by fetchRate.
     */
    protected fun setSourceAccount(account: Account) {
        sourceAccount = account;
        updateSourceAccountView();
        updateAmountLabels();
        updateRateVisibility();
    }

    protected fun setCategory(category: Category?, subcategory: Subcategory?) {
        this.category = category;
        this.subcategory = subcategory;
        updateCategoryViews();
    }

    protected fun setCurrencyRate(currencyRate: CurrencyRate?) {
        this.currencyRate = currencyRate;
    }

    /**
     * Inflating with the container as root appends the new view to it, so the last child is the
     * tag view just added; tapping a tag removes it, and the tag box is cleared.
     */
    protected fun addTagView(tag: CharSequence) {
        View.inflate(this, R.layout.activity_edit_transaction_tag, tagsContainer);
        val tagView = tagsContainer.getChildAt(tagsContainer.childCount - 1) as TextView
        tagView.text = tag;
        tagView.setOnClickListener {
            tagsContainer.removeView(tagView);
        };
        tagEdit.setText("");
    }

    protected fun setDestAccount(account: Account) {
        destAccount = account;
        updateDestAccountView();
        hideErrors();
        updateAmountLabels();
        updateRateVisibility();
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCodes.amountRequest) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The amount is stored as an absolute value, so a negative calculator result
                // becomes positive.
                amount = Math.abs(data.getDoubleExtra(RequestCodes.amountKey(), 0.0));
                updateAmountLabels();
            }
        } else if (requestCode == RequestCodes.sourceAccountRequest) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val accountId = data.getLongExtra(RequestCodes.accountIdExtra(), -1);
                // The returned id is looked up in the loaded accounts; an id not in the list
                // leaves the selection unchanged.
                accounts.find { it.id == accountId }?.apply {
                    setSourceAccount(this);
                };
            }
        } else if (requestCode == RequestCodes.destAccountRequest) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val accountId = data.getLongExtra(RequestCodes.accountIdExtra(), -1);
                accounts.find { it.id == accountId }?.apply {
                    setDestAccount(this);
                };
            }
        } else if (requestCode == RequestCodes.SELECT_CATEGORY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // If the picker reports that categories were edited, both lists are reloaded first
                // so the returned ids can be resolved against current data.
                if (data.getBooleanExtra(RequestCodes.categoriesChangedExtra, false)) {
                    val expenseObservable = dataProvider.categoryRepository.getCategoriesFiltered(0);
                    val incomeObservable = dataProvider.categoryRepository.getCategoriesFiltered(1);
                    showProgress();
                    val subscription = Observable
                            .zip(
                                    expenseObservable,
                                    incomeObservable,
                                    { expense, income -> Pair(expense, income); }
                            )
                            .subscribe(
                                    {
                                        showContent();
                                        expenseCategories.clear();
                                        expenseCategories.addAll(it.first);
                                        incomeCategories.clear();
                                        incomeCategories.addAll(it.second);
                                        selectCategoryFromIntent(data);
                                    },
                                    {
                                        showContent();
                                        showError(it.message);
                                    }
                            );
                    subscriptions.add(subscription);
                } else {
                    selectCategoryFromIntent(data);
                }
            }
        } else {
            // Request codes not handled here go to the parent activity.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The layout must be set before bindViews and bindFormViews look up their views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_transaction);
        bindViews()
        bindFormViews();
    }

    /**
     * Cached icon bitmaps and the default icon are recycled to free their pixel memory before the
     * activity is torn down.
     */
    override fun onDestroy() {
        for (holder in bitmapCache.values) {
            if (holder.value != null) {
                holder.getAs(Bitmap::class.java).recycle();
            }
        }
        // The isRecycled check keeps the default icon from being recycled twice.
        defaultIconBitmap?.apply {
            if (!isRecycled) {
                recycle();
            }
        };
        super.onDestroy()
    }
}
