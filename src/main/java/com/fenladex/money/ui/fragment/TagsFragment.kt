/*
 * Shows tag totals of either expenses or incomes, chosen in a spinner, for the app's current date
 * range. reloadTags asks the tag repository for amounts of the selected type, and populateList
 * splits the result into active tags, inactive tags and the single without-tag entry, then
 * flattens them with section headers into FlaggedValue rows. Each row's code doubles as its
 * RecyclerView view type, so ListAdapter chooses the layout and ItemHolder the bind method from
 * it. Tapping a row opens the tag screen or a filtered transaction list, and returning from those
 * screens or the report can trigger a reload. onViewCreated must run before any reload, since it
 * sets the lateinit spinner and list.
 */
package com.fenladex.money.ui.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.dao.TagAmount
import com.fenladex.money.data.filter.AndFilter
import com.fenladex.money.data.filter.TransactionTypeFilter
import com.fenladex.money.data.filter.WithoutTagTransactionFilter
import com.fenladex.money.data.repository.TagRepository
import com.fenladex.money.ui.FlaggedValue
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.activity.FilteredTransactionsActivity
import com.fenladex.money.ui.activity.TagActivity
import com.fenladex.money.ui.activity.TagsReportActivity

class TagsFragment : MainActivityFragment() {

    companion object {
        fun newInstance(): TagsFragment {
            return TagsFragment()
        }

        /**
         * These codes serve both as FlaggedValue codes and as view types, because getItemViewType
         * returns the code that onCreateViewHolder maps to a layout, so they must stay distinct.
         */
        private val TYPE_ITEM = 0
        private val TYPE_WITHOUT_TAG = 1

        private val TYPE_HEADER = 2
    }

    /**
     * Read from preferences in onViewCreated and passed to LabelFormatter for every amount; null
     * before then.
     */
    private var currencyCode: String? = null
    private lateinit var typeSpinner: Spinner
    private lateinit var recyclerView: RecyclerView

    /**
     * One holder class serves all three layouts; onBindViewHolder calls the bind method matching
     * the row's code, so each layout must contain the view ids that its bind method looks up.
     */
    private inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindTagItem(listItem: FlaggedValue) {
            val tag = listItem.value as TagAmount?

            val nameView = itemView.findViewById(R.id.name) as TextView
            nameView.text = tag!!.name

            val balanceView = itemView.findViewById(R.id.balance) as TextView
            // Amounts of zero or below show a dash; populateList puts such tags under the inactive
            // header.
            if (tag.amount > 0) {
                balanceView.text = LabelFormatter.formatAmount(tag.amount, currencyCode)
            } else {
                balanceView.text = "-"
            }

            itemView.findViewById<View>(R.id.list_item).setOnClickListener {
                // openTagScreen takes a non-null name, so a tag without a name ignores taps.
                if (tag.name != null) {
                    openTagScreen(tag.name)
                }
            }
        }

        fun bindWithoutTag(listItem: FlaggedValue) {
            val tag = listItem.value as TagAmount?

            val nameView = itemView.findViewById(R.id.name) as TextView
            // The label comes from a string resource; only the amount is taken from the TagAmount.
            nameView.text = getString(R.string.without_tags)

            val balanceView = itemView.findViewById(R.id.balance) as TextView
            if (tag!!.amount > 0) {
                balanceView.text = LabelFormatter.formatAmount(tag.amount, currencyCode)
            } else {
                balanceView.text = "-"
            }

            // Opens the untagged transactions of the type selected in the spinner.
            itemView.findViewById<View>(R.id.list_item).setOnClickListener { openFilteredTransactionsFor() }
        }

        fun bindHeader(listItem: FlaggedValue) {
            val header = listItem.value as String?
            val nameView = itemView.findViewById(R.id.name) as TextView
            nameView.text = header
        }
    }

    private inner class ListAdapter : RecyclerView.Adapter<ItemHolder>() {

        /**
         * Replaced wholesale by populateList on every load.
         */
        internal val items = arrayListOf<FlaggedValue>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
            val layout: Int
            when (viewType) {
                TYPE_ITEM -> layout = R.layout.fragment_tags_item
                TYPE_WITHOUT_TAG -> layout = R.layout.fragment_tags_without_tag
                TYPE_HEADER -> layout = R.layout.fragment_tags_header
                else -> layout = 0
            }
            val itemView = LayoutInflater.from(activity).inflate(layout, parent, false)
            return ItemHolder(itemView)
        }

        override fun onBindViewHolder(holder: ItemHolder, position: Int) {
            val listItem = items[position]
            if (listItem.code == TYPE_WITHOUT_TAG) {
                holder.bindWithoutTag(listItem)
            } else if (listItem.code == TYPE_HEADER) {
                holder.bindHeader(listItem)
            } else {
                holder.bindTagItem(listItem)
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemViewType(position: Int): Int {
            return items[position].code
        }
    }

    /**
     * Builds the rows in a fixed order: for input Food 50, Car 0, Rent 200 and a without-tag entry
     * of 30, the rows are a dated header, Food, Rent, the without-tag row, an inactive header,
     * then Car. An empty input leaves no rows at all.
     */
    private fun populateList(list: List<TagAmount>) {
        val adapter = recyclerView.adapter as ListAdapter
        var tagWithoutTag: TagAmount? = null
        val tagsWithBalance = arrayListOf<TagAmount>()
        val tagsWithoutBalance = arrayListOf<TagAmount>()
        for (tag in list) {
            // The without-tag entry is held apart from the sorted groups; if several arrive, only
            // the last is kept. It is shown in the active section even when its amount is zero.
            if (tag.type == TagRepository.TAG_WITHOUT_TAG) {
                tagWithoutTag = tag
                continue
            }
            if (tag.amount > 0) {
                tagsWithBalance.add(tag)
            } else {
                tagsWithoutBalance.add(tag)
            }
        }
        // Sorting is skipped for zero or one element; sortBy orders by name, with null names
        // first.
        if (tagsWithBalance.size > 1) {
            tagsWithBalance.sortBy { it.name }
        }
        if (tagsWithoutBalance.size > 1) {
            tagsWithoutBalance.sortBy { it.name }
        }

        adapter.items.clear()
        // The dated header appears only when the active section has at least one row.
        if (tagsWithBalance.isNotEmpty() || tagWithoutTag != null) {
            // The header shows the data session's current range, so it matches the period of the
            // totals.
            val dateRange = MoneyApp.getInstance().dataSession.currentRange()
            val dateRangeStr = DateUtils.formatDateRange(activity, dateRange.first.time, dateRange.second.time, DateUtils.FORMAT_SHOW_DATE)

            val headerText = getString(R.string.active_items, dateRangeStr)
            adapter.items.add(FlaggedValue(TYPE_HEADER, headerText))
        }
        for (tag in tagsWithBalance) {
            adapter.items.add(FlaggedValue(TYPE_ITEM, tag))
        }

        if (tagWithoutTag != null) {
            adapter.items.add(FlaggedValue(TYPE_WITHOUT_TAG, tagWithoutTag))
        }

        if (tagsWithoutBalance.isNotEmpty()) {
            adapter.items.add(FlaggedValue(TYPE_HEADER, getString(R.string.inactive)))
        }
        for (tag in tagsWithoutBalance) {
            adapter.items.add(FlaggedValue(TYPE_ITEM, tag))
        }

        // The whole list is replaced, so a full data-set change is signalled rather than item
        // ranges.
        adapter.notifyDataSetChanged()
    }

    private fun openTagScreen(name: String) {
        TagActivity.start(this, RequestCodes.editTag(), name)
    }

    private fun openTagsReport() {
        TagsReportActivity.startForResult(this, RequestCodes.tagsReport())
    }

    private fun openFilteredTransactionsFor() {
        val filter = AndFilter()
        filter.addFilter(WithoutTagTransactionFilter.getInstance())
        // Spinner position 0 is the expense label and maps to type 0, any other position to 1;
        // reloadTags uses the same mapping, so the filtered list matches the totals on screen.
        val type = if (typeSpinner.selectedItemPosition == 0) 0 else 1
        filter.addFilter(TransactionTypeFilter(type))

        // The same date range as the header is passed, so the filtered list covers the period the
        // row's amount was computed for.
        val dateRange = MoneyApp.getInstance().dataSession.currentRange()
        FilteredTransactionsActivity.start(this, RequestCodes.filteredTransactions(),
                filter, null, dateRange.first, dateRange.second)
    }

    private fun reloadTags() {
        // Both the success and the error callback switch back to content, so the progress view
        // never stays up after a load ends.
        showProgress()
        val tagRepository = dataManager.tagRepository

        val type = if (typeSpinner.selectedItemPosition == 0) 0 else 1
        val subscription = tagRepository.loadTags(type)
                .subscribe(
                        {
                            showContent()
                            populateList(it)
                        },
                        {
                            showContent()
                            showMessage(it.message)
                        }
                )
        // The subscription is kept in the base class's subscriptions collection.
        subscriptions.add(subscription)
    }

    override fun refresh() {

        // A refresh rebuilds the list in the same way as a change of spinner selection.
        reloadTags()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Returning from the report or the tag editor reloads only on RESULT_OK; returning from
        // filtered transactions reloads whatever the result code.
        if (requestCode == RequestCodes.tagsReport()) {
            if (resultCode == Activity.RESULT_OK) {
                reloadTags()
            }
        } else if (requestCode == RequestCodes.editTag()) {
            if (resultCode == Activity.RESULT_OK) {
                reloadTags()
            }
        } else if (requestCode == RequestCodes.filteredTransactions()) {
            reloadTags()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_tags, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tags, container, false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.report) {
            openTagsReport()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Needed for onCreateOptionsMenu to be called, which adds the report item handled in
        // onOptionsItemSelected.
        setHasOptionsMenu(true)

        currencyCode = MoneyApp.getInstance().appPreferences.mainCurrencyCode

        typeSpinner = view.findViewById(R.id.type) as Spinner
        // The array order fixes the position mapping used in reloadTags and
        // openFilteredTransactionsFor: expense first, income second.
        val typeAdapter = ArrayAdapter(activity, R.layout.fragment_tags_item_type, android.R.id.text1, arrayOf(getString(R.string.expense_label), getString(R.string.income_label)))
        typeAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1)
        typeSpinner.adapter = typeAdapter
        // Every selection reloads the totals for the chosen type.
        typeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {

            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                reloadTags()
            }
        }

        recyclerView = view.findViewById(R.id.list) as RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(activity)
        // populateList casts the list's adapter to ListAdapter, so it must be set before any load
        // completes.
        recyclerView.adapter = ListAdapter()

        val progressView = view.findViewById<View>(R.id.progress_bar)
        setViews(progressView, recyclerView)

        // First load, made only after the spinner and adapter exist, since reloadTags reads the
        // spinner's position.
        reloadTags()
    }

}
