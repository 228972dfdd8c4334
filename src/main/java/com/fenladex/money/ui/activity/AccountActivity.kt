/*
 * Shows a single account: the toolbar is tinted with the account's color, the current and previous
 * period summaries are filled in, and the account's transactions are listed as tappable rows.
 * onCreate reads the account id, name and color from the intent extras, binds the views, then
 * calls loadData. loadData zips three repository observables into one positional list, which
 * bindAccountData splits apart. The edit account, transaction, filtered list and calculator
 * screens are started for result. When one returns RESULT_OK, this activity sets its own result to
 * RESULT_OK and reloads, so its caller also learns that data changed.
 */
package com.fenladex.money.ui.activity

import android.annotation.TargetApi
import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.DataUtils
import com.fenladex.money.data.model.AccountPeriodData
import com.fenladex.money.data.dao.Account
import com.fenladex.money.data.dao.Transaction
import com.fenladex.money.data.filter.AccountFilter
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.StrikethroughTagHandler
import com.fenladex.money.ui.dateformat.DateStyle

import rx.Observable
import rx.functions.Action0
import rx.functions.Action1
import rx.functions.Func3

class AccountActivity : ProgressActivity("AccountActivity") {
    /**
     * Stays 0 when the id extra is absent. It is the key for every repository query and decides
     * the sign of transfer rows.
     */
    private var accountId: Long = 0
    /**
     * Starts as the intent extra and is replaced by the loaded account's name after each load. It
     * feeds the title and the filtered list heading.
     */
    private var accountName: String? = null
    private var accountColor: String? = null
    /**
     * Copied from the loaded account. When true, updateTitle renders the name through the
     * deleted-title format with strikethrough.
     */
    private var deleted: Boolean = false
    /**
     * Current-period balance from the last successful load, 0.0 before any load. It is handed to
     * the calculator as its starting value.
     */
    private var totalBalance: Double = 0.toDouble()

    private var totalView: TextView? = null
    private var currentPeriodView: TextView? = null
    private var currentStartBalanceView: TextView? = null
    private var currentExpenseView: TextView? = null
    private var currentIncomeView: TextView? = null
    private var currentTransferView: TextView? = null
    private var balanceProgress: ProgressBar? = null
    private var previousPeriodView: TextView? = null
    private var previousStartBalanceView: TextView? = null
    private var previousExpenseView: TextView? = null
    private var previousIncomeView: TextView? = null
    private var previousTransferView: TextView? = null
    private var previousBalanceProgress: ProgressBar? = null
    private var transactionsContainer: LinearLayout? = null

    /**
     * Created in onCreate from the preferred date style id and used to format each row's date.
     */
    private var dateFormatter: DateStyle? = null

    /**
     * Extras are read before anything else so that accountColor and accountName are set by the
     * time the toolbar is tinted and the title is set below.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        loadExtras()

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_account)
        setupToolbar()
        // Needs setupToolbar to have run first, because applyToolbarColor writes to the toolbar.
        applyToolbarColor(accountColor!!)
        updateTitle()
        bindViews()

        val prefs = MoneyApp.getInstance().appPreferences;
        // Must be set before loadData(), because addTransactionRow dereferences dateFormatter for
        // every row.
        dateFormatter = DateStyle.Companion!!.create(prefs.dateStyleId, this)

        totalView = findViewById(R.id.total) as TextView
        currentPeriodView = findViewById(R.id.current_period) as TextView
        currentStartBalanceView = findViewById(R.id.current_start_balance) as TextView
        currentExpenseView = findViewById(R.id.current_expense) as TextView
        currentIncomeView = findViewById(R.id.current_income) as TextView
        currentTransferView = findViewById(R.id.current_transfer) as TextView
        balanceProgress = findViewById(R.id.balance_progress) as ProgressBar

        previousPeriodView = findViewById(R.id.previous_period) as TextView
        previousStartBalanceView = findViewById(R.id.previous_start_balance) as TextView
        previousExpenseView = findViewById(R.id.previous_expense) as TextView
        previousIncomeView = findViewById(R.id.previous_income) as TextView
        previousTransferView = findViewById(R.id.previous_transfer) as TextView
        previousBalanceProgress = findViewById(R.id.previous_balance_progress) as ProgressBar

        transactionsContainer = findViewById(R.id.transactions_container) as LinearLayout
        findViewById<View>(R.id.all_transactions).setOnClickListener { openFilteredTransactions() }
        findViewById<View>(R.id.create_transaction_btn).setOnClickListener { openNewTransaction() }
        findViewById<View>(R.id.change_balance_btn).setOnClickListener { openCalculator() }

        // Runs last, because binding the loaded data writes into all of the views looked up above.
        loadData()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_account, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Only the edit item is handled here; any other item falls through to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.edit) {
            openEditAccount()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Dispatches on the request code. Every branch that changes data first sets this activity's
     * result to RESULT_OK, so the screen that opened it can refresh as well.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode === RequestCodes.editAccountRequest()) {
            if (resultCode === Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK)
                //если удалили, то закрываемся
                if (data != null && data.getBooleanExtra(RequestCodes.deletedExtra, false)) {
                    finish()
                } else {
                    //проверяем цвета
                    if (data != null) {
                        // The color extra is optional; the toolbar is recolored only when the
                        // editor sends a new one.
                        val newAccountColor = data.getStringExtra(RequestCodes.accountColorKey())
                        if (newAccountColor != null) {
                            applyToolbarColor(newAccountColor)
                        }
                    }
                    //выполняем загрузку данных по счету
                    loadData()
                }
            }
        } else if (requestCode === RequestCodes.transactionRequest()) {
            if (resultCode === Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK)
                loadData()
            }
        } else if (requestCode === RequestCodes.filteredTransactionsRequest()) {
            if (resultCode === Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK)
                loadData()
            }
        } else if (requestCode === RequestCodes.calculatorRequest) {
            // The calculator returns the new target balance. If the amount extra is missing, 0.0
            // is passed on.
            if (resultCode === Activity.RESULT_OK && data != null) {
                applyBalanceChange(data.getDoubleExtra(RequestCodes.amountKey(), 0.0))
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Each key is read only when present, so a missing extra leaves the default: 0 for the id and
     * null for the name and color.
     */
    private fun loadExtras() {
        val extras = intent.extras
        if (extras != null) {
            if (extras.containsKey(RequestCodes.accountIdKey())) {
                accountId = extras.getLong(RequestCodes.accountIdKey())
            }
            if (extras.containsKey(RequestCodes.accountNameKey())) {
                accountName = extras.getString(RequestCodes.accountNameKey())
            }
            if (extras.containsKey(RequestCodes.accountColorKey())) {
                accountColor = extras.getString(RequestCodes.accountColorKey())
            }
        }
    }

    /**
     * Hands the target balance for this account to the repository. On completion it marks the
     * result OK and reloads the screen. On failure it leaves the progress state and shows the
     * throwable's message.
     */
    private fun applyBalanceChange(newBalance: Double) {
        showProgress()

        val subscription = dataProvider.accountRepository.adjustBalance(accountId, newBalance).subscribe(Action1<Unit?> { }, object : Action1<Throwable> {
            override fun call(throwable: Throwable) {
                showContent();
                showError(throwable.message)
            }
        }, object : Action0 {
            override fun call() {
                setResult(Activity.RESULT_OK)
                loadData()
                showContent()
            }
        })

        // Kept in the inherited subscriptions collection along with the load subscriptions.
        subscriptions.add(subscription)
    }

    private fun openEditAccount() {
        EditAccountActivity.start(this, RequestCodes.editAccountRequest(), accountId)
    }

    private fun openCalculator() {
        // The calculator opens with the balance from the last bind. It reads 0.0 if no load has
        // finished yet.
        CalculatorActivity.start(this, RequestCodes.calculatorRequest, totalBalance)
    }

    private fun openFilteredTransactions() {
        // Restricts the list to this account. The heading is built from the account_pattern string
        // and the current account name.
        val filter = AccountFilter(accountId)
        FilteredTransactionsActivity.start(this, RequestCodes.filteredTransactionsRequest(),
                filter, getString(R.string.account_pattern, accountName), null, null)
    }

    private fun openNewTransaction() {
        // The new transaction opens with this account preselected as its source.
        NewTransactionActivity.Builder().withSourceAccount(accountId)
                .start(this, RequestCodes.transactionRequest())
    }

    private fun openEditTransaction(transactionId: Long) {
        EditTransactionActivity.start(this, RequestCodes.transactionRequest(), transactionId)
    }

    /**
     * Shows progress and then requests the period summaries, the account record and the account's
     * transactions together.
     */
    private fun loadData() {
        showProgress()

        val balanceObservable = dataProvider.accountRepository.getAccountPeriodData(accountId, false)
        val accountObservable = dataProvider.accountRepository.getAccount(accountId)
        val transactionsObservable = dataProvider.transactionManager.newQueryBuilder()
                .withAccountId(accountId)
                .observe()

        // zip emits only once every source has produced an item and pairs them in order. The list
        // positions 0, 1 and 2 must stay in the order bindAccountData reads them.
        val dataObservable = Observable.zip(balanceObservable, accountObservable, transactionsObservable,
                Func3<List<AccountPeriodData>, Account, List<Transaction>, List<Any>> { periodData, account, transactions ->
                    listOf(periodData, account, transactions)
                });
        val subscription = dataObservable.subscribe(object : Action1<List<Any>> {
            override fun call(result: List<Any>) {
                bindAccountData(result)
            }
        }, object : Action1<Throwable> {
            override fun call(throwable: Throwable) {
                showContent()
                showError(throwable.message)
            }
        }, object : Action0 {
            override fun call() {
                showContent()
            }
        })

        subscriptions.add(subscription)
    }

    /**
     * For a deleted account the name is HTML-encoded before it goes into the format, so characters
     * such as < or & in it are shown as text and not parsed as markup. The tag handler then
     * renders the strikethrough.
     */
    private fun updateTitle() {
        if (deleted) {
            val format = RequestCodes.deletedTitleFormat()
            val name = String.format(format, TextUtils.htmlEncode(accountName))
            setTitle(Html.fromHtml(name, null, StrikethroughTagHandler()))
        } else {
            title = accountName
        }
    }

    /**
     * Expects position 0 to hold at least two period entries: index 0 is the current period and
     * index 1 the previous one. Position 1 holds the Account and position 2 the transactions.
     */
    private fun bindAccountData(result: List<Any>) {
        @SuppressWarnings("unchecked")
        val periodData = result.get(0) as List<AccountPeriodData>

        bindCurrentPeriod(periodData.get(0))
        bindPreviousPeriod(periodData.get(1))

        val account = result.get(1) as Account
        // Refreshed on every load, so a rename or deletion made in the editor shows in the title
        // after the reload.
        deleted = account.deleted
        accountName = account.name
        updateTitle()

        @SuppressWarnings("unchecked")
        val transactions = result.get(2) as List<Transaction>
        showTransactions(transactions)
    }

    /**
     * Besides filling the labels, stores the period balance in totalBalance for later use by the
     * calculator. Every amount is formatted in the period's currency code.
     */
    private fun bindCurrentPeriod(periodData: AccountPeriodData) {
        totalBalance = periodData.balance
        totalView!!.text = LabelFormatter.formatAmount(totalBalance, periodData.currencyCode)
        currentPeriodView!!.text = DateUtils.formatDateRange(this,
                periodData.startDate.time, periodData.endDate.time,
                DateUtils.FORMAT_SHOW_DATE)

        //текущий период
        currentStartBalanceView!!.text = LabelFormatter.formatAmount(periodData.startBalance, periodData.currencyCode)
        currentIncomeView!!.text = LabelFormatter.formatAmount(periodData.income, periodData.currencyCode)
        currentExpenseView!!.text = LabelFormatter.formatAmount(periodData.expense, periodData.currencyCode)
        currentTransferView!!.text = LabelFormatter.formatAmount(periodData.transfer, periodData.currencyCode)

        // With both values at zero, the ratio below would be 0/0 (NaN), so the bar is hidden
        // instead.
        if (periodData.expense == 0.0 && periodData.income == 0.0) {
            balanceProgress!!.visibility = View.GONE
        } else {
            //показываем прогресс только если есть цифры
            balanceProgress!!.visibility = View.VISIBLE
            balanceProgress!!.max = 100
            // The bar shows expense as a share of income plus expense. For example, expense 30 and
            // income 70 give 30 / 100 * 100 = 30, so the bar shows 30 of 100.
            val percents = periodData.expense / (periodData.income + periodData.expense) * 100
            balanceProgress!!.progress = Math.round(percents).toInt()
        }
    }

    /**
     * Mirrors bindCurrentPeriod for the previous-period views, except that it leaves totalBalance
     * alone.
     */
    private fun bindPreviousPeriod(periodData: AccountPeriodData) {
        previousPeriodView!!.text = DateUtils.formatDateRange(this,
                periodData.startDate.time, periodData.endDate.time,
                DateUtils.FORMAT_SHOW_DATE)

        //предыдущий период
        previousStartBalanceView!!.text = LabelFormatter.formatAmount(periodData.startBalance, periodData.currencyCode)
        previousIncomeView!!.text = LabelFormatter.formatAmount(periodData.income, periodData.currencyCode)
        previousExpenseView!!.text = LabelFormatter.formatAmount(periodData.expense, periodData.currencyCode)
        previousTransferView!!.text = LabelFormatter.formatAmount(periodData.transfer, periodData.currencyCode)

        // Same zero guard and ratio as for the current period. For example, expense 50 and income
        // 150 give progress 25.
        if (periodData.expense == 0.0 && periodData.income == 0.0) {
            previousBalanceProgress!!.visibility = View.GONE
        } else {
            //показываем прогресс только если есть цифры
            previousBalanceProgress!!.visibility = View.VISIBLE
            previousBalanceProgress!!.max = 100
            val percents = periodData.expense / (periodData.income + periodData.expense) * 100
            previousBalanceProgress!!.progress = Math.round(percents).toInt()
        }
    }

    /**
     * Clears the old rows first so a reload does not duplicate them. An empty list gets a single
     * no-data placeholder instead.
     */
    private fun showTransactions(transactions: List<Transaction>) {
        transactionsContainer!!.removeAllViews()
        for (transaction in transactions) {
            addTransactionRow(transaction)
        }

        if (transactions.isEmpty()) {
            val rootView = View.inflate(this, R.layout.view_no_data, null)
            transactionsContainer!!.addView(rootView)
        }
    }

    /**
     * Builds one row. Tapping it opens the transaction editor for its id, and the editor's result
     * is handled by the transaction branch of onActivityResult.
     */
    private fun addTransactionRow(transaction: Transaction) {
        val rootView = View.inflate(this, R.layout.activity_account_transaction, null)
        val transactionView = rootView.findViewById<View>(R.id.transaction)
        transactionView.setOnClickListener { openEditTransaction(transaction.id!!) }

        val commentView = rootView.findViewById(R.id.comment) as TextView
        // Null or blank comments hide the view entirely, so they take no space in the row.
        if (!transaction.comment.isNullOrBlank()) {
            commentView.text = transaction.comment
            commentView.visibility = View.VISIBLE
        } else {
            commentView.visibility = View.GONE
        }

        val dateView = rootView.findViewById(R.id.date) as TextView
        dateView.text = dateFormatter!!.format(transaction.date)

        //теги
        val tagsContainer = rootView.findViewById(R.id.tags_container) as LinearLayout
        tagsContainer.removeAllViews()
        for (tag in transaction.tags) {
            // Inflating with tagsContainer as the parent attaches the new view and returns the
            // container, so the new tag label is fetched as the last child.
            View.inflate(this, R.layout.fragment_transactions_tag, tagsContainer)
            val tagView = tagsContainer.getChildAt(tagsContainer.childCount - 1) as TextView
            tagView.text = tag.tag.name
        }

        val descriptionView = rootView.findViewById(R.id.source_account) as TextView
        descriptionView.text = transaction.sourceAccount.name

        val amountView = rootView.findViewById(R.id.amount) as TextView

        // Type 0 is shown as an expense, with the amount negated in the source account's currency.
        // Type 1 is an income, with the amount positive. Any other value is treated as a transfer.
        if (transaction.type.toInt() == 0) { //expense
            descriptionView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expense_transaction, 0)
            (rootView.findViewById(R.id.dest_name) as TextView).text = transaction.categoryDisplayName
            amountView.text = LabelFormatter.formatAmount(-transaction.
                    amount, transaction.sourceAccount.currencyCode)
            amountView.setTextColor(resources.getColor(R.color.toolbar_expense_color))
        } else if (transaction.type.toInt() == 1) { //income
            descriptionView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_income_transaction, 0)
            (rootView.findViewById(R.id.dest_name) as TextView).text = transaction.categoryDisplayName
            amountView.text = LabelFormatter.formatAmount(transaction.amount, transaction.sourceAccount.currencyCode)
            amountView.setTextColor(resources.getColor(R.color.toolbar_income_color))
        } else { //transfer
            descriptionView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_transfer_transaction, 0)
            (rootView.findViewById(R.id.dest_name) as TextView).text = transaction.destAccount.name
            // The sign depends on which side this account is on. For example, with amount 100 and
            // destAmount 90, the source account's screen shows -100 in the source currency and the
            // destination account's screen shows 90 in the destination currency.
            if (accountId == transaction.sourceAccountId) { //на другой счет
                amountView.text = LabelFormatter.formatAmount(-transaction.amount,
                        transaction.sourceAccount.currencyCode)
            } else { //на текущий счет
                amountView.text = LabelFormatter.formatAmount(transaction.destAmount!!,
                        transaction.destAccount.currencyCode)
            }
            // Transfers use a fixed black text, unlike the expense and income colors.
            amountView.setTextColor(Color.BLACK)
        }

        transactionsContainer!!.addView(rootView)
    }

    /**
     * Falls back to color_primary when Color.parseColor rejects the string. parseColor accepts
     * #RRGGBB, #AARRGGBB and a set of color names. The status bar is only tinted on API 21 and
     * later, using a darker shade of the same color.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun applyToolbarColor(color: String) {
        var resultColor = resources.getColor(R.color.color_primary)
        try {
            resultColor = Color.parseColor(color)
        } catch (ex: Exception) {
        }

        toolbar!!.setBackgroundColor(resultColor)

        //StatusBar color
        // окрашиваем статус бар в более тёмный цвет
        if (DataUtils.INSTANCE.isSdk21OrLater()) {

            window.statusBarColor = LabelFormatter.darkenColor(resultColor)
        }
    }

    companion object {
        /**
         * Puts the id, name and color under the keys that loadExtras reads. Because it starts
         * through the fragment, the result is delivered to that fragment.
         */
        fun start(fragment: Fragment, requestCode: Int, accountId: Long, accountName: String, accountColor: String) {
            val intent = Intent(fragment.getActivity(), AccountActivity::class.java)
            intent.putExtra(RequestCodes.accountIdKey(), accountId)
            intent.putExtra(RequestCodes.accountNameKey(), accountName)
            intent.putExtra(RequestCodes.accountColorKey(), accountColor)

            fragment.startActivityForResult(intent, requestCode)
        }
    }
}
