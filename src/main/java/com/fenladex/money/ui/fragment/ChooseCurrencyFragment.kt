/*
 * Shows a dialog with the currency repository's short list of currencies followed by a show-all
 * row. Tapping that row replaces the list with every currency, and tapping a currency passes it to
 * the callback set through setOnCurrencySelected and dismisses. Items are FlaggedValue entries
 * whose code doubles as the RecyclerView view type, choosing both the layout and the bind method.
 * The title is passed to newInstance and applied once the view exists.
 */
package com.fenladex.money.ui.fragment

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.currency.CurrencyInfo
import com.fenladex.money.data.currency.CurrencyRepository
import com.fenladex.money.ui.FlaggedValue

class ChooseCurrencyFragment : BaseDialogFragment() {
    private var recyclerView: RecyclerView? = null
    private var onCurrencySelected: ((CurrencyInfo) -> Unit)? = null
    private var currencies: CurrencyRepository? = null
    private var title: CharSequence? = null

    companion object {
        /**
         * The view-type codes stored in FlaggedValue.code, which getItemViewType returns directly.
         */
        private val TYPE_CURRENCY = 0
        private var TYPE_SHOW_ALL = 1
        fun newInstance(title: CharSequence): ChooseCurrencyFragment {
            val fragment = ChooseCurrencyFragment()
            fragment.title = title
            return fragment
        }
    }

    /**
     * With no callback set, a tap on a currency only dismisses.
     */
    fun setOnCurrencySelected(onCurrencySelected: (CurrencyInfo) -> Unit) {
        this.onCurrencySelected = onCurrencySelected
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_choose_currency, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog.setTitle(title)

        recyclerView = view.findViewById(R.id.list) as RecyclerView
        // Taken from the application-wide instance each time the view is created.
        currencies = MoneyApp.getInstance().currencyManager

        val adapter = ListAdapter()
        currencies!!.getShortCurrencies().forEach { adapter.items.add(FlaggedValue(TYPE_CURRENCY, it)) }
        // The show-all entry is always last and carries a null value.
        adapter.items.add(FlaggedValue(TYPE_SHOW_ALL, null));
        recyclerView!!.adapter = adapter
        recyclerView!!.layoutManager = LinearLayoutManager(activity)
    }

    private fun finishWithSelection(value: CurrencyInfo) {
        onCurrencySelected?.invoke(value)
        this@ChooseCurrencyFragment.dismiss()
    }

    /**
     * Rebuilds the items with all currencies and no show-all row, so the list can switch to the
     * full view only once per view.
     */
    private fun showAllCurrencies() {
        val adapter = recyclerView!!.adapter as ListAdapter
        with(adapter) {
            items.clear()
            currencies!!.getAllCurrencies().forEach { adapter.items.add(FlaggedValue(TYPE_CURRENCY, it)) }
            adapter.notifyDataSetChanged()
        }
    }

    private inner class ListAdapter : RecyclerView.Adapter<CurrencyViewHolder>() {

        val items = ArrayList<FlaggedValue>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CurrencyViewHolder {
            // Only the two codes set in onViewCreated and showAllCurrencies reach here, through
            // getItemViewType.
            var layoutId = 0
            if (viewType == TYPE_CURRENCY) {
                layoutId = R.layout.fragment_choose_currency_item
            } else if (viewType == TYPE_SHOW_ALL) {
                layoutId = R.layout.fragment_choose_currency_show_all_item
            }

            val view = LayoutInflater.from(activity).inflate(layoutId, parent, false)
            return CurrencyViewHolder(view)
        }

        override fun onBindViewHolder(holder: CurrencyViewHolder, position: Int) {
            val viewType = getItemViewType(position)
            if (viewType == TYPE_CURRENCY) {
                // Only TYPE_CURRENCY items hold a CurrencyInfo; the show-all item's value is null.
                holder.bindCurrency(items[position].value as CurrencyInfo)
            } else if (viewType == TYPE_SHOW_ALL) {
                holder.bindShowAll()
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * The item's code is its view type, so no separate mapping is needed.
         */
        override fun getItemViewType(position: Int): Int {
            return items[position].code
        }
    }

    private inner class CurrencyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {


        fun bindShowAll() {
            // The listener is set on the button inside the row, not on the row itself.
            itemView.findViewById<View>(R.id.show_all_btn).setOnClickListener{ showAllCurrencies() }
        }

        fun bindCurrency(currency: CurrencyInfo) {
            val nameView = itemView.findViewById(R.id.name) as TextView
            // format() supplies the whole label, and the text view itself takes the tap.
            nameView.text = currency.format()
            nameView.setOnClickListener { finishWithSelection(currency) }
        }
    }
}
