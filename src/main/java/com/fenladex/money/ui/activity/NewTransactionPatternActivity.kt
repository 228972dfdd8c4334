/*
 * Builds a new transaction pattern from a form whose type is chosen in a toolbar spinner: position
 * 0 is expense, 1 is income and 2 is transfer. Every spinner change reruns updateViewsForType,
 * which swaps the category and destination-account sections, preselects account and category from
 * app preferences and recolors the toolbar. onCreate calls setupToolbar before loadData because
 * the spinner made in initActionBar is read by onDataLoaded, pickCategory and save. save checks
 * the form, fills a repository builder from the base class's fields and subscribes to it,
 * finishing with RESULT_OK on success or showing the error message.
 */
package com.fenladex.money.ui.activity

import android.annotation.TargetApi
import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Toast
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.DataUtils
import com.fenladex.money.data.dao.Account
import com.fenladex.money.data.dao.Category
import com.fenladex.money.data.dao.TransactionPattern
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.RequestCodes

class NewTransactionPatternActivity : AbstractEditPatternActivity("NewTransactionPatternActivity") {

    public companion object Launcher {
        /**
         * The result goes to the fragment's onActivityResult with the given request code, and it
         * is RESULT_OK only after a successful save.
         */
        fun startFromFragment(fragment: Fragment, requestCode: Int) {
            val intent = Intent(fragment.activity, NewTransactionPatternActivity::class.java)
            fragment.startActivityForResult(intent, requestCode)
        }
    }

    override fun pickCategory() {
        // Position 0 (expense) asks for kind 0; every other position, transfer included, asks for
        // kind 1.
        SelectCategoryActivity.start(
                this, RequestCodes.categoryRequestCode(), if (typeSpinner!!.getSelectedItemPosition() == 0) 0 else 1)

    }

    override fun onDataLoaded() {
        // Called once data is loaded, so the account and category lists read by updateViewsForType
        // are filled.
        updateViewsForType()
    }

    override fun save() {
        hideErrors()

        // A negative amount is clamped to zero rather than rejected, so -5.0 is saved as 0.0.
        if (amount < 0) {
            setAmount(0.0)
        }

        val name = nameView!!.getText()
        // A name of only spaces counts as blank; the early return means nothing reaches the
        // repository.
        if (name == null || name.isBlank()) {
            nameErrorView!!.setText(R.string.pattern_name_is_required)
            nameErrorView!!.setVisibility(View.VISIBLE)
            return
        }

        // Throws if no source account is set or its id is null; selectAccounts normally sets one.
        var builder = dataProvider.transactionPatternRepository.newPatternBuilder()
                .withName(name.toString())
                .withSourceAccountId(sourceAccount!!.id!!)
                .withAmount(amount)

        val comment = getCommentView()!!.getText()
        if (comment != null && !comment.isBlank()) {
            builder = builder.withComment(comment.toString())
        }

        for (tag: String in tagNames) {
            builder = builder.addTagName(tag)
        }

        // Expense and income differ only in the type value, and any position other than 0 or 1 is
        // built as a transfer.
        when (typeSpinner!!.getSelectedItemPosition()) {
            0 -> {
                builder = builder.withType(0)
                        .withCategoryId(category!!.id)
                        .withSubcategoryId(if (subcategory != null) subcategory!!.id else null)
            }
            1 -> {
                builder = builder.withType(1)
                        .withCategoryId(category!!.id)
                        .withSubcategoryId(if (subcategory != null) subcategory!!.id else null)
            }
            else -> {
                builder = builder.withType(2)
                // With only one account, selectAccounts makes the destination equal the source, so
                // a transfer always stops here until another account exists.
                if (destAccount!!.id == sourceAccount!!.id) {
                    getDestAccountError()!!.setText(R.string.accounts_must_be_different)
                    getDestAccountError()!!.setVisibility(View.VISIBLE)
                    return
                }
                builder = builder.withDestAccountId(destAccount!!.id)
                // With a rate set, the destination amount is converted into the destination
                // account's currency; without one, the same amount is used on both sides.
                if (currencyRate != null) {
                    val destAmount = currencyRate!!.convertTo(amount, destAccount!!.currencyCode)
                    builder = builder.withDestAmount(destAmount)
                            .withCurrencyRate(currencyRate)
                } else {
                    builder = builder.withDestAmount(amount)
                }
            }
        }

        // Both callbacks hide this dialog, so it stays up until the save stream succeeds or fails.
        showProgressDialog(getString(R.string.waiting))
        val subs = builder.observe().subscribe({ pattern: TransactionPattern ->
                    hideProgress()
                    Toast.makeText(this, R.string.pattern_was_saved, Toast.LENGTH_SHORT).show()
                    setResult(Activity.RESULT_OK)
                    finish()
                },
                { th: Throwable ->
                    hideProgress()
                    showError(th.message)
                })
        // The subscription is kept in the base class's subscriptions rather than dropped.
        subscriptions.add(subs)
    }

    override fun hideErrors() {
        // The base class clears its own error views first; this adds the name error, which only
        // this screen has.
        super.hideErrors()

        nameErrorView!!.setVisibility(View.GONE)
    }

    override fun setupToolbar() {
        super.setupToolbar()

        getSupportActionBar()!!.setDisplayHomeAsUpEnabled(false)

        initActionBar()

        // Starting color for the first toolbar transition; it must be set before
        // updateToolbarColor, which fades from it.
        currentBackground = ColorDrawable(getResources().getColor(R.color.color_primary))

        updateToolbarColor()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Order matters: setupToolbar creates typeSpinner, which loadData's onDataLoaded reads.
        setupToolbar()
        loadData()
    }

    /**
     * Only read as the spinner's first selection and never reassigned, so the form always opens as
     * an expense.
     */
    private var selectedTypeIndex: Int = 0

    private var typeSpinner: Spinner? = null

    private var currentBackground: ColorDrawable? = null

    private fun initActionBar() {
        val context = getSupportActionBar()!!.getThemedContext()
        // The array order fixes the positions 0, 1 and 2 that every type check in this class
        // relies on.
        val adapter = ArrayAdapter(context,
                R.layout.activity_edit_transaction_type_view,
                android.R.id.text1,
                arrayOf(getString(R.string.expense_label),
                        getString(R.string.income_label),
                        getString(R.string.transfer_label)))

        adapter.setDropDownViewResource(android.R.layout.simple_list_item_1)

        val container = View.inflate(getSupportActionBar()!!.getThemedContext(),
                R.layout.view_toolbar_spinner, null);
        typeSpinner = container.findViewById(R.id.spinner) as Spinner
        typeSpinner!!.setAdapter(adapter)
        typeSpinner!!.setSelection(selectedTypeIndex);
        // Each selection, including reselection by the framework, reruns the whole type-dependent
        // setup.
        typeSpinner!!.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                onTypeChanged()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        })

        val toolbar = toolbar!!
        toolbar.addView(container);
    }

    private fun updateViewsForType() {
        when (typeSpinner!!.getSelectedItemPosition()) {
            0 -> {
                categoryContainer!!.setVisibility(View.VISIBLE)
                destAccountContainer!!.setVisibility(View.GONE)
                restoreCategorySelection(0)

                selectAccounts()

                // Expense and income drop any currency rate; the transfer branch keeps it.
                setCurrencyRate(null)
            }
            1 -> {
                categoryContainer!!.setVisibility(View.VISIBLE)
                destAccountContainer!!.setVisibility(View.GONE)
                restoreCategorySelection(1)

                selectAccounts()

                setCurrencyRate(null)
            }
            2 -> {
                categoryContainer!!.setVisibility(View.GONE)
                destAccountContainer!!.setVisibility(View.VISIBLE)
                selectAccounts()
            }
            else -> {
            }
        }

        // Runs for every position, so rate visibility, amount text and color always follow the
        // current type.
        updateRateVisibility()
        updateAmountText()
        updateToolbarColor()
    }

    private fun selectAccounts() {
        // A negative id means nothing was remembered; an id not found in the list falls back to
        // the first account, and an empty list throws.
        val lastSourceAccountId = MoneyApp.getInstance().appPreferences.lastAccountId
        if (lastSourceAccountId >= 0) {
            val sourceAccount = getAccounts().find { acc -> acc.id == lastSourceAccountId }
            setSourceAccount(sourceAccount ?: getAccounts()[0])

        } else {
            setSourceAccount(getAccounts()[0])
        }

        // update dest account: the first account that differs from the source one
        val sourceAccountId = sourceAccount?.id
        // This reads the sourceAccount property set just above, not the local in the if branch,
        // which is out of scope here.
        var destAccount = getAccounts().find { acc: Account -> acc.id != sourceAccountId }
        setDestAccount(destAccount ?: getAccounts()[0])
    }

    private fun onTypeChanged() {
        updateViewsForType()
    }

    // Tints the toolbar (and the status bar where supported) with the color of the selected type
    @TargetApi(21)
    private fun updateToolbarColor() {
        // Any position other than 0 or 1 gets the transfer color.
        val selectedItemPosition = typeSpinner!!.getSelectedItemPosition()
        val drawable: ColorDrawable
        if (selectedItemPosition == 0) {
            drawable = ColorDrawable(getResources().getColor(R.color.toolbar_expense_color))
        } else if (selectedItemPosition == 1) {
            drawable = ColorDrawable(getResources().getColor(R.color.toolbar_income_color))
        } else {
            drawable = ColorDrawable(getResources().getColor(R.color.toolbar_transfer_color))
        }

        if (DataUtils.INSTANCE.isSdk21OrLater()) {
            // The status bar gets a darker shade of the toolbar color, only on API 21 and later.
            getWindow().setStatusBarColor(LabelFormatter.darkenColor(drawable.getColor()))
        }

        // The toolbar fades from the old color to the new, and storing the new one makes the next
        // change start from it.
        val transition = TransitionDrawable(arrayOf<Drawable?>(currentBackground, drawable))
        currentBackground = drawable
        toolbar!!.setBackgroundDrawable(transition)
        transition.startTransition(RequestCodes.toolbarTransitionDuration)
    }

    private fun restoreCategorySelection(type: Int) {
        val categories: List<Category>
        // Any type other than 0 uses the income list.
        if (type == 0) { // expense
            categories = getExpenseCategories()
        } else {
            categories = getIncomeCategories()
        }

        val lastCategoryId = MoneyApp.getInstance().appPreferences.lastCategoryId
        // The same remembered id is searched in whichever list applies; if it is missing or unset,
        // the first category is used, or null for an empty list, and the subcategory is always
        // cleared.
        if (lastCategoryId >= 0) {
            val category = categories.find { it.id == lastCategoryId }
            if (category != null) {
                setCategoryAndSubcategory(category, null)
            } else {
                setCategoryAndSubcategory(if (categories.size > 0) categories[0] else null, null)
            }

        } else {
            setCategoryAndSubcategory(if (categories.size > 0) categories[0] else null, null)
        }
    }
}
