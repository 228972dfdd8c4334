/*
 * Lists the user's accounts and hands the tapped account's id back to whichever activity launched
 * this one for a result. onCreate installs an AccountListAdapter on the RecyclerView and then
 * calls loadAccounts, which subscribes to the account repository and passes the list to
 * setAccounts to refill the adapter. Each row is drawn by AccountViewHolder.bind, whose click
 * handler calls selectAccount to set RESULT_OK with the id extra and finish. The adapter must be
 * installed before loading starts, since setAccounts casts the RecyclerView's adapter to
 * AccountListAdapter.
 */
package com.fenladex.money.ui.activity

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.fenladex.money.R
import com.fenladex.money.data.dao.Account
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.RequestCodes

import rx.functions.Action1

class SelectAccountActivity : ProgressActivity("SelectAccountActivity") {
    private var recyclerView: RecyclerView? = null

    companion object {
        /**
         * The caller receives the chosen id in onActivityResult under the given requestCode.
         */
        fun start(activity: Activity, requestCode: Int) {
            val intent = Intent(activity, SelectAccountActivity::class.java)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    inner class AccountViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(account: Account) {
            (itemView.findViewById(R.id.name) as TextView).text = account.name

            val balanceView = itemView.findViewById(R.id.balance) as TextView
            val balance = account.balance
            // A null balance hides the amount view. VISIBLE is set again in the other branch so a
            // row shown earlier without a balance still displays one.
            if (balance == null) {
                balanceView.visibility = View.GONE
            } else {
                balanceView.visibility = View.VISIBLE
                balanceView.text = LabelFormatter.formatAmount(balance.toDouble(), account.currencyCode)

                val color: Int
                // Only strictly negative balances get the expense color, so -5 is colored as
                // expense while 0 and 12 get the income color.
                if (balance < 0) {
                    color = resources.getColor(R.color.toolbar_expense_color)
                } else {
                    color = resources.getColor(R.color.toolbar_income_color)
                }
                balanceView.setTextColor(color)
            }
            val iconId: Int
            // Any type value outside 0 to 3 falls back to the same icon as type 0.
            when (account.type) {
                0 -> iconId = R.drawable.ic_wallet
                1 -> iconId = R.drawable.ic_savings
                2 -> iconId = R.drawable.ic_bank_account
                3 -> iconId = R.drawable.ic_card
                else -> iconId = R.drawable.ic_wallet
            }

            // DKGRAY stays as the tint when parseColor throws on a malformed or missing color
            // string.
            var color: Int = Color.DKGRAY
            try {
                color = Color.parseColor(account.color)
            } catch (e: Exception) {
                // do nothing here
            }

            val drawable = BitmapDrawable(resources, BitmapFactory.decodeResource(resources, iconId))
            // SRC_ATOP paints the color only over the icon's opaque pixels, so the icon keeps its
            // shape and becomes a single flat color.
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            (itemView.findViewById(R.id.account_icon) as ImageView).setImageDrawable(drawable)

            itemView.findViewById<View>(R.id.list_item).setOnClickListener {
                selectAccount(account)
            }
        }
    }

    private inner class AccountListAdapter : RecyclerView.Adapter<AccountViewHolder>() {
        val items: MutableList<Account>

        init {
            this.items = mutableListOf()
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): AccountViewHolder {
            val inflater = LayoutInflater.from(viewGroup!!.context)
            val view = inflater.inflate(R.layout.activity_select_account_item, viewGroup, false)
            return AccountViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: AccountViewHolder, i: Int) {
            viewHolder?.bind(items[i])
        }

        override fun getItemCount() = items.size
    }

    private fun selectAccount(account: Account) {
        val resultIntent = Intent()
        // The extra key comes from RequestCodes, so the caller must read the id with that same
        // key.
        resultIntent.putExtra(RequestCodes.accountIdExtra(), account.id!!)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    private fun setAccounts(accounts: List<Account>) {
        // The cast relies on onCreate having installed an AccountListAdapter before any load
        // completes.
        val adapter = recyclerView!!.adapter as AccountListAdapter
        adapter.items.clear()
        adapter.items.addAll(accounts)
        adapter.notifyDataSetChanged()
    }

    private fun loadAccounts() {
        showProgress()
        // The progress view shown here is replaced by the content view on both success and error,
        // so it never stays on screen after the load ends.
        subscriptions.add(dataProvider.accountRepository.getAccounts(false, true)
                .subscribe(Action1<List<Account>> { list ->
                    showContent()
                    setAccounts(list)
                }, Action1<Throwable> { throwable ->
                    showContent()
                    showMessage(throwable.message)
                }))
    }

    override protected fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_account)
        setupToolbar()
        bindViews()

        // The adapter starts empty and is filled only when loadAccounts delivers its list.
        recyclerView = findViewById(R.id.list) as RecyclerView
        recyclerView!!.layoutManager = LinearLayoutManager(this)
        recyclerView!!.adapter = AccountListAdapter()

        loadAccounts()
    }
}
