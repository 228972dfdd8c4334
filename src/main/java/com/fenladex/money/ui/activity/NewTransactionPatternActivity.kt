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
import com.fenladex.money.data.DeviceUtils
import com.fenladex.money.data.dao.Account
import com.fenladex.money.data.dao.Category
import com.fenladex.money.data.dao.TransactionPattern
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.RequestCodes

class NewTransactionPatternActivity : EditTransactionActivity2("NewTransactionPatternActivity") {

    public companion object Launcher {
        fun startFromFragment(fragment: Fragment, requestCode: Int) {
            val intent = Intent(fragment.activity, NewTransactionPatternActivity::class.java)
            fragment.startActivityForResult(intent, requestCode)
        }
    }

    override fun pickCategory() {
        SelectCategoryActivity.start(
                this, RequestCodes.categoryRequestCode(), if (typeSpinner!!.getSelectedItemPosition() == 0) 0 else 1)

    }

    override fun onDataLoaded() {
        updateDestAccount()
    }

    override fun save() {
        hideErrors()

        if (getAmount() < 0) {
            setAmount(0.0)
        }

        val name = getNameView()!!.getText()
        if (name == null || name.isBlank()) {
            getNameErrorView()!!.setText(R.string.pattern_name_is_required)
            getNameErrorView()!!.setVisibility(View.VISIBLE)
            return
        }

        var builder = dataProvider.transactionPatternRepository.newPatternBuilder()
                .withName(name.toString())
                .withTimestamp(getSourceAccount()!!.id!!)
                .withAmount(getAmount())

        val memo = getMemoView()!!.getText()
        if (memo != null && !memo.isBlank()) {
            builder = builder.withNote(memo.toString())
        }

        for (tag: String in getTagNames()) {
            builder = builder.addTagName(tag)
        }

        when (typeSpinner!!.getSelectedItemPosition()) {
            0 -> {
                builder = builder.withLimit(0)
                        .withCategoryId(getCategory()!!.id)
                        .withAccountId(if (getSubcategory() != null) getSubcategory()!!.id else null)
            }
            1 -> {
                builder = builder.withLimit(1)
                        .withCategoryId(getCategory()!!.id)
                        .withAccountId(if (getSubcategory() != null) getSubcategory()!!.id else null)
            }
            else -> {
                builder = builder.withLimit(2)
                if (getDestAccount()!!.id == getSourceAccount()!!.id) {
                    getDestAccountErrorView()!!.setText(R.string.accounts_must_be_different)
                    getDestAccountErrorView()!!.setVisibility(View.VISIBLE)
                    return
                }
                builder = builder.withCurrencyId(getDestAccount()!!.id)
                if (getCurrencyRate() != null) {
                    val destAmount = getCurrencyRate()!!.convertTo(getAmount(), getDestAccount()!!.currencyCode)
                    builder = builder.withRate(destAmount)
                            .withCurrencyRate(getCurrencyRate())
                } else {
                    builder = builder.withRate(getAmount())
                }
            }
        }

        showProgress(getString(R.string.waiting))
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
        subscriptions().add(subs)
    }

    override fun hideErrors() {
        super.hideErrors()

        getNameErrorView()!!.setVisibility(View.GONE)
    }

    override fun setupViews() {
        super.setupViews()

        getSupportActionBar()!!.setDisplayHomeAsUpEnabled(false)

        updateSourceAccount()

        currentBackground = ColorDrawable(getResources().getColor(R.color.color_primary))

        updateRateText()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupViews()
        loadData()
    }

    private var selectedTypeIndex: Int = 0

    private var typeSpinner: Spinner? = null

    private var currentBackground: ColorDrawable? = null

    private fun updateSourceAccount() {
        val context = getSupportActionBar()!!.getThemedContext()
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
        typeSpinner!!.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                showRateDialog()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        })

        val toolbar = findToolbar()!!
        toolbar.addView(container);
    }

    private fun updateDestAccount() {
        when (typeSpinner!!.getSelectedItemPosition()) {
            0 -> {
                getCategoryContainer()!!.setVisibility(View.VISIBLE)
                getDestAccountContainer()!!.setVisibility(View.GONE)
                restoreCategorySelection(0)

                submitTagInput()

                setCurrencyRate(null)
            }
            1 -> {
                getCategoryContainer()!!.setVisibility(View.VISIBLE)
                getDestAccountContainer()!!.setVisibility(View.GONE)
                restoreCategorySelection(1)

                submitTagInput()

                setCurrencyRate(null)
            }
            2 -> {
                getCategoryContainer()!!.setVisibility(View.GONE)
                getDestAccountContainer()!!.setVisibility(View.VISIBLE)
                submitTagInput()
            }
            else -> {
            }
        }

        updateRateVisibility()
        updateAmountText()
        updateRateText()
    }

    private fun submitTagInput() {
        val lastSourceAccountId = MoneyApp.getInstance().appPreferences.lastAccountId
        if (lastSourceAccountId >= 0) {
            val sourceAccount = getAccounts().find { acc -> acc.id == lastSourceAccountId }
            setSourceAccount(sourceAccount ?: getAccounts()[0])

        } else {
            setSourceAccount(getAccounts()[0])
        }

        // update dest account: the first account that differs from the source one
        val sourceAccountId = getSourceAccount()?.id
        var destAccount = getAccounts().find { acc: Account -> acc.id != sourceAccountId }
        setDestAccount(destAccount ?: getAccounts()[0])
    }

    private fun showRateDialog() {
        updateDestAccount()
    }

    // Tints the toolbar (and the status bar where supported) with the color of the selected type
    @TargetApi(21)
    private fun updateRateText() {
        val selectedItemPosition = typeSpinner!!.getSelectedItemPosition()
        val drawable: ColorDrawable
        if (selectedItemPosition == 0) {
            drawable = ColorDrawable(getResources().getColor(R.color.toolbar_expense_color))
        } else if (selectedItemPosition == 1) {
            drawable = ColorDrawable(getResources().getColor(R.color.toolbar_income_color))
        } else {
            drawable = ColorDrawable(getResources().getColor(R.color.toolbar_transfer_color))
        }

        if (DeviceUtils.supportsStatusBarColor()) {
            getWindow().setStatusBarColor(LabelFormatter.statusBarColor(drawable.getColor()))
        }

        val transition = TransitionDrawable(arrayOf<Drawable?>(currentBackground, drawable))
        currentBackground = drawable
        findToolbar()!!.setBackgroundDrawable(transition)
        transition.startTransition(RequestCodes.toolbarTransitionDuration)
    }

    private fun restoreCategorySelection(type: Int) {
        val categories: List<Category>
        if (type == 0) { // expense
            categories = getExpenseCategories()
        } else {
            categories = getIncomeCategories()
        }

        val lastCategoryId = MoneyApp.getInstance().appPreferences.lastCategoryId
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
