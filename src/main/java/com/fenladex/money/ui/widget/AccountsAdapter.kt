/*
 * Adapts Account objects to a drag-sortable list, where each row shows the account name and an
 * icon picked by account type and tinted with the account's color. Rows are identified by account
 * id, and dragging starts from the row's drag area view.
 */
package com.fenladex.money.ui.widget

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.fenladex.money.R
import com.fenladex.money.data.dao.Account
import com.woxthebox.draglistview.DragItemAdapter

class AccountsAdapter(private val context: Context) : DragItemAdapter<Account, AccountsAdapter.AccountViewHolder>() {

    private val dragAreaId = R.id.drag_area

    init {
        // Stable ids let the list follow a row by its account id rather than by its position while
        // items are moved.
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long {
        val account = mItemList[position]
        // Every account shown must have a non-null id, otherwise this throws.
        return account.id!!.toLong()
    }

    override fun onBindViewHolder(holder: AccountViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val account = itemList[position]
        holder.bind(account)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccountViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.activity_sorting_accounts_list_item, parent, false)
        return AccountViewHolder(view)
    }

    inner class AccountViewHolder(itemView: View) : DragItemAdapter.ViewHolder(itemView, dragAreaId, false) {

        fun bind(account: Account) {
            bindIcon(account)
            itemView.findViewById<TextView>(R.id.name).text = account.name
        }

        private fun bindIcon(account: Account) {
            var icon: Drawable?
            var color = Color.DKGRAY

            // A null or unparsable color string makes parseColor throw, and the row keeps the dark
            // gray default.
            try {
                color = Color.parseColor(account.color)
            } catch (ex: Exception) {
                //ignore
            }

            // account type: 1 savings, 2 bank account, 3 card, otherwise wallet
            when (account.type) {
                // A new bitmap is decoded from resources on every bind, and nothing is cached
                // here.
                1 -> icon = BitmapDrawable(context.resources,
                    BitmapFactory.decodeResource(context.resources,
                        R.drawable.ic_savings))
                2 -> icon = BitmapDrawable(context.resources,
                    BitmapFactory.decodeResource(context.resources,
                        R.drawable.ic_bank_account))
                3 -> icon = BitmapDrawable(context.resources,
                    BitmapFactory.decodeResource(context.resources,
                        R.drawable.ic_card))
                else -> icon = BitmapDrawable(context.resources,
                    BitmapFactory.decodeResource(context.resources,
                        R.drawable.ic_wallet))
            }
            // SRC_ATOP paints the color over the icon's opaque pixels only, so the shape keeps its
            // transparent outline.
            icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            itemView.findViewById<ImageView>(
                R.id.icon).setImageDrawable(icon)
        }
    }

}
