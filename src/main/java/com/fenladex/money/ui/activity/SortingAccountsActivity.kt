package com.fenladex.money.ui.activity

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import com.fenladex.money.R
import com.fenladex.money.data.dao.Account
import com.fenladex.money.ui.widget.AccountsAdapter
import com.woxthebox.draglistview.DragListView

/**
 * Chooses how the accounts are sorted: by type and name (0), by name (1) or in a custom order (2)
 * that the user drags into place. Save stores the kind in the preferences and, for the custom
 * order, each account's position; the account lists read both. Returns RESULT_OK when saved.
 */
class SortingAccountsActivity : ProgressActivity("SortingAccountsActivity") {

    private lateinit var sortTypeSpinner: Spinner
    private lateinit var accountList: DragListView
    private lateinit var adapter: AccountsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sorting)
        setupToolbar()
        setTitle(R.string.accounts_title)
        bindViews()

        sortTypeSpinner = findViewById<Spinner>(R.id.sort_type)
        val sortTypes = arrayOf(getString(R.string.sorting_type_and_name), getString(R.string.sorting_name),
                getString(R.string.sorting_custom))
        val typeAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, sortTypes)
        typeAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1)
        sortTypeSpinner.adapter = typeAdapter
        sortTypeSpinner.setSelection(app.appPreferences.accountSortType.coerceIn(0, CUSTOM_SORT))
        sortTypeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                updateListVisibility()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        adapter = AccountsAdapter(this)
        accountList = findViewById<DragListView>(R.id.list)
        accountList.setLayoutManager(LinearLayoutManager(this))
        accountList.setAdapter(adapter, true)
        accountList.setCanDragHorizontally(false)

        findViewById<View>(R.id.save_btn).setOnClickListener { save() }

        updateListVisibility()
        loadAccounts()
    }

    /** The list of the custom order is shown only while the custom order is chosen. */
    private fun updateListVisibility() {
        accountList.visibility = if (sortTypeSpinner.selectedItemPosition == CUSTOM_SORT) View.VISIBLE else View.GONE
    }

    private fun loadAccounts() {
        showProgress()
        val subscription = dataProvider.accountRepository.getAccounts()
                .subscribe({ accounts -> showAccounts(accounts) }, {
                    showContent()
                    showError(it.message)
                })
        subscriptions.add(subscription)
    }

    /** Shows the accounts in their stored custom order. */
    private fun showAccounts(accounts: List<Account>) {
        showContent()
        adapter.itemList = accounts.sortedBy { it.customOrder }.toMutableList()
    }

    private fun save() {
        val sortType = sortTypeSpinner.selectedItemPosition
        if (sortType != CUSTOM_SORT) {
            app.appPreferences.accountSortType = sortType
            finishWithOk()
            return
        }
        // Each account's position in the list becomes its order.
        val orders = HashMap<Long, Int>()
        adapter.itemList.forEachIndexed { position, account -> orders[account.id] = position }
        showProgressDialog(getString(R.string.waiting))
        val subscription = dataProvider.accountRepository.reorderAccounts(orders)
                .subscribe({ }, {
                    hideProgress()
                    showError(it.message)
                }) {
                    hideProgress()
                    app.appPreferences.accountSortType = CUSTOM_SORT
                    finishWithOk()
                }
        subscriptions.add(subscription)
    }

    private fun finishWithOk() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    companion object {
        /** The sort kind of the custom order, as the preferences store it. */
        private const val CUSTOM_SORT = 2

        fun start(activity: Activity, requestCode: Int) {
            activity.startActivityForResult(Intent(activity, SortingAccountsActivity::class.java), requestCode)
        }

        /** The result goes to the fragment's onActivityResult. */
        fun start(fragment: Fragment, requestCode: Int) {
            fragment.startActivityForResult(Intent(fragment.activity, SortingAccountsActivity::class.java), requestCode)
        }
    }
}
