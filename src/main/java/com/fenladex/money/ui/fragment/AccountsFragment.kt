/*
 * Lists the user's accounts in a RecyclerView. Accounts with a non-zero balance go under an active
 * subhead and the rest under an inactive subhead, and a row with a create button always comes
 * last. reloadAccounts queries the account repository using the showDeleted flag, and showAccounts
 * rebuilds the adapter's FlaggedValue list. In that list, code picks the row layout and binding,
 * and value holds the row's data. Menu items toggle deleted accounts or open sorting, rows open
 * account screens, and an OK result from any of those screens triggers a reload. accountList is
 * assigned in onViewCreated and dereferenced with !! afterwards, so rows can only be built once
 * the view exists.
 */
package com.fenladex.money.ui.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.fenladex.money.R
import com.fenladex.money.data.dao.Account
import com.fenladex.money.ui.FlaggedValue
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.StrikethroughTagHandler
import com.fenladex.money.ui.activity.AccountActivity
import com.fenladex.money.ui.activity.BaseActivity
import com.fenladex.money.ui.activity.EditAccountActivity
import com.fenladex.money.ui.activity.SortingAccountsActivity

class AccountsFragment : MainActivityFragment() {
    /**
     * Null until onViewCreated assigns it.
     */
    private var accountList: RecyclerView? = null
    /**
     * Passed as the first argument to getAccounts, and also decides which of the two
     * deleted-account menu items is visible.
     */
    private var showDeleted: Boolean = false
    /**
     * Holds the most recently loaded list, written on every showAccounts call.
     */
    private var accounts: List<Account>? = null
    /**
     * One handler instance is reused for every deleted account name passed to Html.fromHtml.
     */
    private val deletedTagHandler = StrikethroughTagHandler()

    /**
     * Flat row model where each FlaggedValue's code is the view type and its value is an Account
     * for item rows, a String for subheads, or null for the create row.
     */
    private inner class ListAdapter : RecyclerView.Adapter<ItemViewHolder>() {
        private val items = ArrayList<FlaggedValue>()

        fun getItems(): ArrayList<FlaggedValue> {
            return items
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val layouId: Int
            if (viewType == itemViewType) {
                layouId = R.layout.fragment_accounts_item
            } else if (viewType == newViewType) {
                layouId = R.layout.fragment_accounts_new
            } else if (viewType == subheadViewType) {
                layouId = R.layout.fragment_accounts_subhead
            } else {
                layouId = 0
            }
            val view = LayoutInflater.from(activity).inflate(layouId, parent, false)
            return ItemViewHolder(view)
        }

        // The casts rely on each code being paired with the matching value type, which
        // showAccounts keeps when it fills the list.
        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            val viewType = getItemViewType(position)
            if (viewType == itemViewType) {
                holder.bindAccount(items[position].value as Account)
            } else if (viewType == newViewType) {
                holder.bindCreateButton()
            } else if (viewType == subheadViewType) {
                holder.bindSubhead(items[position].value as String)
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        // The companion constants drive both layout choice and binding.
        override fun getItemViewType(position: Int): Int {
            return items[position].code
        }
    }

    private inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindCreateButton() {
            itemView.findViewById<View>(R.id.create_account_btn)

                    .setOnClickListener { openNewAccountScreen() }
        }

        /**
         * A deleted account's name is HTML-encoded before it goes into the format string, so
         * characters like < in the name are not read as markup when Html.fromHtml renders it.
         */
        fun bindAccount(account: Account) {
            val nameTv = itemView.findViewById(R.id.name) as TextView
            if (account.deleted) {
                val s = String.format(RequestCodes.deletedAccountFormat(), TextUtils.htmlEncode(account.name))
                nameTv.text = Html.fromHtml(s, null, deletedTagHandler)
            } else {
                nameTv.text = account.name
            }

            val balanceTv = itemView.findViewById(R.id.balance) as TextView
            val progressView = itemView.findViewById<View>(R.id.balance_progress)
            val balance = account.balance
            // A null balance is treated as not yet known, so a progress indicator is shown in
            // place of the amount.
            if (balance == null) {
                progressView.visibility = View.VISIBLE
                balanceTv.visibility = View.GONE
            } else {
                progressView.visibility = View.GONE
                balanceTv.visibility = View.VISIBLE
                balanceTv.text = LabelFormatter.formatAmount(balance, account.currencyCode)
            }

            // Dark gray is used when the stored color string cannot be parsed, because parseColor
            // throws on a bad format and the exception is swallowed.
            var color = Color.DKGRAY
            try {
                color = Color.parseColor(account.color)
            } catch (ignored: Exception) {
            }

            val drawable: Drawable
            // Type codes 0 to 3 select an icon, and any other code gets the wallet icon, like 0.
            when (account.type) {
                0 -> drawable = BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.ic_wallet))
                1 -> drawable = BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.ic_savings))
                2 -> drawable = BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.ic_bank_account))
                3 ->
                    drawable = BitmapDrawable(resources, BitmapFactory.decodeResource(resources,
                            R.drawable.ic_card))
                else -> drawable = BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.ic_wallet))
            }
            // SRC_ATOP paints the account color over the icon's opaque pixels and keeps its
            // transparent areas, so the icon shape stays.
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)

            val imageView = itemView.findViewById(R.id.account_icon) as ImageView
            imageView.setImageDrawable(drawable)

            // Despite the method name, tapping the row opens AccountActivity for this account.
            itemView.findViewById<View>(R.id.account).setOnClickListener { openAccountEditor(account) }
        }

        fun bindSubhead(s: String) {
            (itemView.findViewById(R.id.name) as TextView).text = s
        }
    }

    private fun openAccountActivity(id: Long, name: String, color: String) {
        AccountActivity.start(this, RequestCodes.requestAccount(), id, name, color)
    }

    private fun openAccountEditor(account: Account) {
        // Requires a saved account whose id is set. A null id throws here.
        openAccountActivity(account.id!!, account.name, account.color)
    }

    private fun showAccounts(accounts: List<Account>) {
        this.accounts = accounts

        // Accounts with a non-zero balance are listed as active, the rest as inactive
        val activeAccounts = ArrayList<Account>()
        val inactiveAccounts = ArrayList<Account>()
        for (account in accounts) {
            val balance: Double? = account.balance
            // A balance of null or 0.0 counts as inactive, while 12.5 or -3.0 counts as active.
            if (balance != null && balance != 0.0) {
                activeAccounts.add(account)
            } else {
                inactiveAccounts.add(account)
            }
        }

        val adapter = accountList!!.adapter as ListAdapter
        // The list is cleared and refilled in place, then notifyDataSetChanged redraws it. For
        // example, balances 5.0 and null produce five rows: active subhead, first account,
        // inactive subhead, second account, create row.
        adapter.getItems().clear()

        // A subhead is added only when its group has at least one account.
        if (!activeAccounts.isEmpty()) {
            adapter.getItems().add(FlaggedValue(subheadViewType, getString(R.string.active)))
            for (account in activeAccounts) {
                adapter.getItems().add(FlaggedValue(itemViewType, account))
            }
        }

        if (!inactiveAccounts.isEmpty()) {
            adapter.getItems().add(FlaggedValue(subheadViewType, getString(R.string.inactive)))
            for (account in inactiveAccounts) {
                adapter.getItems().add(FlaggedValue(itemViewType, account))
            }
        }

        // The create row is added even when there are no accounts, so the list always has at least
        // one row.
        adapter.getItems().add(FlaggedValue(newViewType, null))
        adapter.notifyDataSetChanged()
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_accounts, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        accountList = view.findViewById(R.id.list) as RecyclerView
        accountList!!.layoutManager = LinearLayoutManager(activity)
        accountList!!.adapter = ListAdapter()

        val progressView = view.findViewById<View>(R.id.progress_bar)
        // The progress bar and list are given to setViews before the first reload calls
        // showProgress.
        setViews(progressView, accountList!!)

        reloadAccounts()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Exactly one of the two toggles is visible at a time.
        menu.findItem(R.id.show_deleted).isVisible = !showDeleted
        menu.findItem(R.id.hide_deleted).isVisible = showDeleted
        super.onPrepareOptionsMenu(menu)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_accounts, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == R.id.show_deleted) {
            showDeletedAccounts()
            return true
        }

        if (id == R.id.hide_deleted) {
            hideDeletedAccounts()
            return true
        }

        if (id == R.id.show_sorting) {
            openSortingAccounts()
            return true
        }

        return super.onOptionsItemSelected(item)

    }

    private fun openSortingAccounts() {
        SortingAccountsActivity.start(this, RequestCodes.requestSortingAccounts())
    }

    private fun hideDeletedAccounts() {
        Toast.makeText(activity, R.string.deleted_accounts_was_hidden, Toast.LENGTH_SHORT).show()
        // The flag changes before reloadAccounts so the new query uses it. Invalidating the menu
        // then makes onPrepareOptionsMenu swap the visible toggle.
        showDeleted = false
        reloadAccounts()
        (activity as BaseActivity).supportActionBar?.invalidateOptionsMenu()
    }

    private fun showDeletedAccounts() {
        Toast.makeText(activity, R.string.deleted_accounts_was_shown, Toast.LENGTH_SHORT).show()
        // Mirrors hideDeletedAccounts with the flag set the other way.
        showDeleted = true
        reloadAccounts()
        (activity as BaseActivity).supportActionBar?.invalidateOptionsMenu()
    }

    /**
     * The progress view shows until a result arrives. onNext passes the list to showAccounts,
     * onError restores the content and shows the error message, and onComplete restores the
     * content.
     */
    private fun reloadAccounts() {
        showProgress()
        val subscription = dataManager.accountRepository.getAccounts(showDeleted, true)
                .subscribe({ accounts -> this@AccountsFragment.showAccounts(accounts) }, { throwable ->
                    showContent()
                    showMessage(throwable.message)
                }) { showContent() }
        // Keeps the subscription in the subscriptions collection alongside the fragment's other
        // subscriptions.
        subscriptions.add(subscription)
    }

    private fun openNewAccountScreen() {
        EditAccountActivity.start(this, RequestCodes.requestNewAccount())
    }

    override fun refresh() {
        reloadAccounts()
    }

    /**
     * For each known request code, only RESULT_OK triggers a reload, and any other result is
     * ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCodes.requestAccount()) {
            if (resultCode == Activity.RESULT_OK) {
                reloadAccounts()
            }
        } else if (requestCode == RequestCodes.requestAccountEdit()) {
            if (resultCode == Activity.RESULT_OK) {
                reloadAccounts()
            }
        } else if (requestCode == RequestCodes.requestSortingAccounts()) {
            if (resultCode == Activity.RESULT_OK) {
                reloadAccounts()
            }
        } else if (requestCode == RequestCodes.requestNewAccount()) {
            if (resultCode == Activity.RESULT_OK) {
                reloadAccounts()
                // Open the account that has just been created
                val id = data!!.getLongExtra(RequestCodes.accountIdExtra(), 0)
                val name = data.getStringExtra(RequestCodes.nameExtra())
                val color = data.getStringExtra(RequestCodes.accountColorKey())
                openAccountActivity(id, name, color)
            }
        }
    }

    companion object {
        /**
         * These codes are the values stored in FlaggedValue.code and returned from
         * getItemViewType.
         */
        private val itemViewType = 0
        private var newViewType = 1
        private var subheadViewType = 2

        /**
         * Returns a new instance with showDeleted false, so deleted accounts start hidden.
         */
        fun createFragment(): AccountsFragment {
            return AccountsFragment()
        }
    }
}
