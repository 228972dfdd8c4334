package com.fenladex.money.ui.activity

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import com.fenladex.money.R
import com.fenladex.money.data.dao.Account
import com.fenladex.money.ui.widget.AccountsAdapter

/**
 * Chooses how the accounts are sorted: by type and name (0), by name (1) or in a custom order (2)
 * that the user drags into place. Save stores the kind in the preferences and, for the custom
 * order, each account's position; the account lists read both. Returns RESULT_OK when saved.
 */
class SortingAccountsActivity : SortingActivity<Account>("SortingAccountsActivity") {

    override val adapter = AccountsAdapter(this)

    override fun titleId() = R.string.accounts_title

    override fun sortTypeNames() = arrayOf(getString(R.string.sorting_type_and_name), getString(R.string.sorting_name),
            getString(R.string.sorting_custom))

    override fun storedSortType() = app.appPreferences.accountSortType

    override fun storeSortType(sortType: Int) {
        app.appPreferences.accountSortType = sortType
    }

    /** The accounts in their stored custom order. */
    override fun loadItems() = dataProvider.accountRepository.getAccounts().map { accounts -> accounts.sortedBy { it.customOrder } }

    override fun idOf(item: Account) = item.id

    override fun saveOrders(orders: Map<Long, Int>) = dataProvider.accountRepository.reorderAccounts(orders)

    companion object {
        fun start(activity: Activity, requestCode: Int) {
            activity.startActivityForResult(Intent(activity, SortingAccountsActivity::class.java), requestCode)
        }

        /** The result goes to the fragment's onActivityResult. */
        fun start(fragment: Fragment, requestCode: Int) {
            fragment.startActivityForResult(Intent(fragment.activity, SortingAccountsActivity::class.java), requestCode)
        }
    }
}
