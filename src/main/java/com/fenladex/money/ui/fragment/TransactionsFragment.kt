/*
 * Shows transactions for a date range as a list of collapsible groups, with paging through earlier
 * periods and menu actions for grouping, folding, search, import and export. onViewCreated reads
 * preferences and the starting range, then reloadTransactions queries the data layer.
 * applyTransactions filters the result, lets the current grouper split it into header and item
 * rows, and collects those into groups; when no filter is set and the period stack is at its base,
 * a leading group of planned transactions is added. refreshAdapter flattens the groups into
 * ListAdapter rows, expanding only groups marked expanded, and TransactionViewHolder binds each
 * row. The periods list is a stack whose top is the range on screen, and bitmapCache holds
 * category icons that load asynchronously and are recycled in onDestroyView.
 */
package com.fenladex.money.ui.fragment

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.format.DateUtils
import android.util.Pair
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.dao.Category
import com.fenladex.money.data.dao.Transaction
import com.fenladex.money.data.filter.TransactionFilter
import com.fenladex.money.data.period.PeriodSpec
import com.fenladex.money.data.repository.loadIcon
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.activity.CategoriesReportActivity
import com.fenladex.money.ui.activity.EditTransactionActivity
import com.fenladex.money.ui.activity.ExportTransactionsActivity
import com.fenladex.money.ui.activity.ImportTransactionsActivity
import com.fenladex.money.ui.activity.SearchTransactionsActivity
import com.fenladex.money.ui.grouping.AccountGrouper
import com.fenladex.money.ui.grouping.DateGrouper
import com.fenladex.money.ui.grouping.NoGrouper
import com.fenladex.money.ui.grouping.TagGrouping
import com.fenladex.money.ui.grouping.GroupingBase
import com.fenladex.money.ui.grouping.GroupingBase.ReportGroup
import com.fenladex.money.ui.grouping.GroupingBase.ReportRow
import com.fenladex.money.ui.grouping.TypeGrouper
import com.fenladex.money.ui.grouping.TypeGrouping
import java.text.DateFormat
import java.util.Calendar
import java.util.Date

class TransactionsFragment : MainActivityFragment() {

    /**
     * Main currency code from app preferences, used only to format group totals in bindGroup; item
     * amounts use each account's own currency.
     */
    private var currencyCode: String? = null
    private var syncEnabled: Boolean = false

    private var periodLabel: TextView? = null
    private var nextPeriodButton: View? = null
    private var recyclerView: RecyclerView? = null
    private var emptyView: View? = null

    /**
     * Supplies the starting range (currentRange) and each earlier range (rangeBefore); assigned
     * from the app's data session in onViewCreated.
     */
    private var periodSource: PeriodSpec? = null
    private var filter: TransactionFilter? = null
    /**
     * When fromDate is set before the view is created, reloadTransactions queries fromDate..toDate
     * instead of the period stack, and the period header is hidden. toDate must then be set as
     * well.
     */
    private var fromDate: Date? = null
    private var toDate: Date? = null
    /**
     * Stack of ranges: element 0 is the starting range, and each press of previous pushes the
     * range before the top. For example [R0] becomes [R0, R1], then [R0, R1, R2], and one pop
     * returns to R1.
     */
    private val periods = ArrayList<Pair<Date, Date>>()
    private var grouper: GroupingBase? = null
    /**
     * Keyed by icon string. An entry is stored when its load starts, so an entry whose bitmap is
     * still null means the load has not delivered a bitmap.
     */
    private val bitmapCache = HashMap<String, CachedIcon>()
    private var timeFormat: DateFormat? = null
    /**
     * Groups from the latest load, in display order. Expansion flags live on these objects, so
     * folding survives a row rebuild in refreshAdapter but not a reload.
     */
    private val groups = ArrayList<ReportGroup>()

    /**
     * Mutable holder, so the load callback can fill in the bitmap on the same entry that is
     * already in the cache.
     */
    private class CachedIcon {
        var bitmap: Bitmap? = null
    }

    companion object {
        fun create(): TransactionsFragment {
            return TransactionsFragment()
        }
    }

    /**
     * One holder type serves both header and item rows, and the adapter picks bindTransaction or
     * bindGroup by view type. Holders are reused, so each bind method sets or resets every view it
     * touches.
     */
    private inner class TransactionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindTransaction(transaction: Transaction) {
            itemView.findViewById<View>(R.id.transaction).setOnClickListener { launchEditTransaction(transaction.id!!) }
            val commentView = itemView.findViewById(R.id.comment) as TextView
            // A null comment hides the view, so a reused row does not show the comment of an
            // earlier transaction.
            if (transaction.comment != null) {
                commentView.text = transaction.comment
                commentView.visibility = View.VISIBLE
            } else {
                commentView.visibility = View.GONE
            }
            val dateView = itemView.findViewById(R.id.date) as TextView
            // Only the time of day is shown, using the device time format taken in onViewCreated.
            dateView.text = timeFormat!!.format(transaction.date)
            // With sync on, the date view shows an updated icon only when synced is true. Null or
            // false shows the dirty icon. With sync off, any icon is cleared.
            if (syncEnabled) {
                val synced = transaction.synced
                if (synced != null && synced) {
                    dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sync_updated, 0)
                } else {
                    dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sync_dirty, 0)
                }
            } else {
                dateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }
            val tagsContainer = itemView.findViewById(R.id.tags_container) as LinearLayout
            // Cleared first because a reused row may still hold tags from an earlier transaction.
            // View.inflate with a root attaches the new view to the container, so the last child
            // is the one just added.
            tagsContainer.removeAllViews()
            for (tag in transaction.tags) {
                View.inflate(activity, R.layout.fragment_transactions_tag, tagsContainer)
                val tv = tagsContainer.getChildAt(tagsContainer.childCount - 1) as TextView
                tv.text = tag.tag.name
            }
            val sourceAccountView = itemView.findViewById(R.id.source_account) as TextView
            sourceAccountView.text = transaction.sourceAccount.name
            val category = transaction.category
            val amountView = itemView.findViewById(R.id.amount) as TextView
            // Type 0 is drawn as an expense: the amount is negated, so 25.0 is formatted as -25.0,
            // in the expense colour. Type 1 is drawn as income, and any other type as a transfer.
            if (transaction.type == 0) {
                sourceAccountView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expense_transaction, 0)
                val tv = itemView.findViewById(R.id.dest_name) as TextView
                tv.text = transaction.categoryDisplayName
                amountView.text = LabelFormatter.formatAmount(-transaction.amount, transaction.sourceAccount.currencyCode)
                amountView.setTextColor(resources.getColor(R.color.toolbar_expense_color))
                bindCategoryIcon(category)
            } else if (transaction.type == 1) {
                sourceAccountView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_income_transaction, 0)
                val tv = itemView.findViewById(R.id.dest_name) as TextView
                tv.text = transaction.categoryDisplayName
                amountView.text = LabelFormatter.formatAmount(transaction.amount, transaction.sourceAccount.currencyCode)
                amountView.setTextColor(resources.getColor(R.color.toolbar_income_color))
                bindCategoryIcon(category)
            } else {
                sourceAccountView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_transfer_transaction, 0)
                val tv = itemView.findViewById(R.id.dest_name) as TextView
                tv.text = transaction.destAccount.name
                val sourceCurrency = transaction.sourceAccount.currencyCode
                val destCurrency = transaction.destAccount.currencyCode
                var s = LabelFormatter.formatAmount(transaction.amount, sourceCurrency)
                // Only when the two currencies differ is the destination amount appended, giving
                // "<source amount> (<dest amount>)". The same currency shows just the source
                // amount.
                if (sourceCurrency != destCurrency) {
                    s = s + " (" + LabelFormatter.formatAmount(transaction.destAmount!!.toDouble(), destCurrency) + ")"
                }
                amountView.text = s
                amountView.setTextColor(Color.BLACK)
                var color = Color.DKGRAY
                // If parsing the account colour throws, the icon is tinted dark gray instead.
                try {
                    color = Color.parseColor(transaction.sourceAccount.color)
                } catch (ignored: Exception) {
                }

                var accountIcon: Drawable
                // Account type 1 uses the savings drawable, 2 the bank account drawable, 3 the
                // card drawable, and any other value the wallet drawable. The result is tinted
                // with the account colour.
                when (transaction.sourceAccount.type) {
                    1 -> accountIcon = BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.ic_savings))
                    2 -> accountIcon = BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.ic_bank_account))
                    3 -> accountIcon = BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.ic_card))
                    else -> accountIcon = BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.ic_wallet))
                }
                accountIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
                val iconView = itemView.findViewById(R.id.icon) as ImageView
                iconView.setImageDrawable(accountIcon)
            }
        }

        /**
         * Sets the placeholder first so a reused row never keeps another category's icon; it is
         * replaced only when a loaded bitmap is cached.
         */
        private fun bindCategoryIcon(category: Category?) {
            val iconView = itemView.findViewById(R.id.icon) as ImageView
            iconView.setImageResource(R.drawable.ic_mock_icon)
            if (category != null) {
                val icon = category.icon
                if (icon != null) {
                    var ci: CachedIcon? = bitmapCache[icon]
                    if (ci == null) {
                        // The first time an icon is seen, a load starts. The placeholder stays
                        // until the load callback calls notifyDataSetChanged, which rebinds this
                        // row.
                        loadIcon(icon)
                    } else if (ci.bitmap != null) {
                        val iconDrawable = BitmapDrawable(resources, ci.bitmap)
                        iconDrawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)
                        iconView.setImageDrawable(iconDrawable)
                    }
                }
            }
        }

        fun bindGroup(group: ReportGroup) {
            val nameView = itemView.findViewById(R.id.name) as TextView
            nameView.text = group.title
            val expenseView = itemView.findViewById(R.id.expense) as TextView
            // A total of exactly 0.0 hides its line, so a group with only expenses shows no income
            // line.
            if (group.expenseTotal != 0.0) {
                expenseView.visibility = View.VISIBLE
                val s = LabelFormatter.formatAmount(group.expenseTotal, currencyCode)
                expenseView.text = getString(R.string.expense_pattern, s)
            } else {
                expenseView.visibility = View.GONE
            }
            val incomeView = itemView.findViewById(R.id.income) as TextView
            if (group.incomeTotal != 0.0) {
                incomeView.visibility = View.VISIBLE
                val s = LabelFormatter.formatAmount(group.incomeTotal, currencyCode)
                incomeView.text = getString(R.string.income_pattern, s)
            } else {
                incomeView.visibility = View.GONE
            }
            val btn = itemView.findViewById<View>(R.id.list_item)
            btn.setOnClickListener { toggleGroup(group) }
            val transactionsCount = itemView.findViewById(R.id.transactions_count) as TextView
            // The count appears only while the group is collapsed. For example, four hidden items
            // show "(4)".
            if (group.isExpanded) {
                transactionsCount.visibility = View.GONE
            } else {
                transactionsCount.text = "(" + group.items.size + ")"
                transactionsCount.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Read on every reload. Filtering happens in memory in filterTransactions, and any non-null
     * filter also skips the planned group.
     */
    fun setFilter(filter: TransactionFilter?) {
        this.filter = filter
    }

    private fun launchEditTransaction(transactionId: Long) {
        EditTransactionActivity.startFromFragment(this, RequestCodes.EDIT_TRANSACTION_REQUEST_CODE, transactionId)
    }

    /**
     * Flips the flag and rebuilds rows from the existing groups without querying again.
     */
    private fun toggleGroup(group: ReportGroup) {
        group.isExpanded = !group.isExpanded
        refreshAdapter()
    }

    /**
     * Like setToDate, this takes effect when it is set before onViewCreated, because the header is
     * hidden there and reloadTransactions checks fromDate.
     */
    fun setFromDate(fromDate: Date) {
        this.fromDate = fromDate
    }

    fun setToDate(toDate: Date) {
        this.toDate = toDate
    }

    /**
     * Order matters: periodLabel and nextPeriodButton are assigned before updatePeriodLabel, and
     * the adapter and emptyView before reloadTransactions, because those methods dereference them
     * with !!.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        val progressBar = view.findViewById<View>(R.id.progress_bar)
        val contentView = view.findViewById<View>(R.id.content)
        setViews(progressBar, contentView)
        val app = MoneyApp.getInstance()
        val appPreferences = app.appPreferences
        currencyCode = appPreferences.mainCurrencyCode
        syncEnabled = app.syncManager.isSyncEnabled
        periodSource = app.dataSession
        // The starting range becomes the only entry, so the fragment always opens at the base of
        // the period stack.
        val period = periodSource!!.currentRange()
        periods.clear()
        periods.add(Pair(period.first, period.second))
        grouper = DateGrouper(activity)
        timeFormat = android.text.format.DateFormat.getTimeFormat(activity)
        nextPeriodButton = view.findViewById(R.id.next_period_btn)
        // Next moves toward the base range by popping; previous steps back by pushing an earlier
        // range.
        nextPeriodButton!!.setOnClickListener { popPeriod() }
        val previousPeriodBtn = view.findViewById<View>(R.id.previous_period_btn)
        previousPeriodBtn.setOnClickListener { pushPeriod() }
        periodLabel = view.findViewById(R.id.period) as TextView
        updatePeriodLabel()
        if (fromDate != null) {
            view.findViewById<View>(R.id.header).visibility = View.GONE
        }
        recyclerView = view.findViewById(R.id.list) as RecyclerView
        recyclerView!!.layoutManager = LinearLayoutManager(activity)
        recyclerView!!.adapter = ListAdapter()
        emptyView = view.findViewById(R.id.no_data)
        val periodContainer = view.findViewById<View>(R.id.period_container)
        // Opens the categories report for the range on top of the stack.
        periodContainer.setOnClickListener { openCategoriesReport() }
        reloadTransactions()
    }

    private fun openCategoriesReport() {
        val period = currentPeriod()
        CategoriesReportActivity.start(this, RequestCodes.CATEGORIES_REPORT_REQUEST_CODE, period.first, period.second, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_transactions, container, false)
    }

    override fun refresh() {
        reloadTransactions()
    }

    /**
     * The cache entry is stored before subscribing, so later binds of the same icon see it and do
     * not start a second load. On success, the bitmap is stored and every row is rebound. On
     * error, a message is shown and the entry keeps a null bitmap, so that icon is not requested
     * again.
     */
    private fun loadIcon(icon: String) {
        val cachedIcon = CachedIcon()
        bitmapCache.put(icon, cachedIcon)
        val iconObservable = dataManager.loadIcon(icon)
        val subscription = iconObservable.subscribe({ bitmap -> cachedIcon.bitmap = bitmap; recyclerView?.adapter?.notifyDataSetChanged() },
                { t -> showMessage(t.message) })
        subscriptions.add(subscription)
    }

    /**
     * Recycles every cached bitmap and empties the cache, so a recreated view starts its icon
     * loads again.
     */
    override fun onDestroyView() {
        for ((key, value) in bitmapCache) {
            if (value.bitmap != null) {
                value.bitmap!!.recycle()
            }
        }
        bitmapCache.clear()
        super.onDestroyView()
    }

    /**
     * Affects only the groups in memory; the next reload again expands only the first grouped
     * header.
     */
    private fun foldAll() {
        for (group in groups) {
            group.isExpanded = false
        }
        refreshAdapter()
    }

    private fun unfoldAll() {
        for (group in groups) {
            group.isExpanded = true
        }
        refreshAdapter()
    }

    /**
     * Replaces the grouper and queries again, because groups are built only in applyTransactions.
     */
    private fun setGrouping(grouping: GroupingBase) {
        grouper = grouping
        reloadTransactions()
    }

    private fun openImport() {
        ImportTransactionsActivity.launcher.startForResult(this, RequestCodes.IMPORT_TRANSACTIONS_REQUEST_CODE)
    }

    private fun openExport() {
        ExportTransactionsActivity.launch(activity)
    }

    private fun openSearch() {
        SearchTransactionsActivity.start(activity)
    }

    /**
     * Dialog positions match the label order: position 2 (category label) installs TypeGrouper,
     * and position 4 (transaction type label) installs TypeGrouping.
     */
    private fun showGroupingDialog() {
        val groupingNames = arrayOfNulls<CharSequence>(6)
        groupingNames[0] = getString(R.string.grouping_date)
        groupingNames[1] = getString(R.string.grouping_account)
        groupingNames[2] = getString(R.string.grouping_category)
        groupingNames[3] = getString(R.string.grouping_tag)
        groupingNames[4] = getString(R.string.grouping_transaction_type)
        groupingNames[5] = getString(R.string.grouping_without_group)
        val dialog = AlertDialog.Builder(activity)
                .setTitle(R.string.group_by)
                .setItems(groupingNames) { di, i ->
                    when (i) {
                        0 -> setGrouping(DateGrouper(activity))
                        1 -> setGrouping(AccountGrouper())
                        2 -> setGrouping(TypeGrouper(activity))
                        3 -> setGrouping(TagGrouping(activity))
                        4 -> setGrouping(TypeGrouping(activity))
                        5 -> setGrouping(NoGrouper(activity))
                    }
                }
                .create()
        dialog.show()
    }

    /**
     * Returns true for the six menu ids handled here; others go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val res: Boolean
        val id = item.itemId
        if (id == R.id.group_by) {
            showGroupingDialog()
            res = true
        } else if (id == R.id.export_transactions) {
            openExport()
            res = true
        } else if (id == R.id.import_transactions) {
            openImport()
            res = true
        } else if (id == R.id.fold_all) {
            foldAll()
            res = true
        } else if (id == R.id.unfold_all) {
            unfoldAll()
            res = true
        } else if (id == R.id.search) {
            openSearch()
            res = true
        } else {
            res = super.onOptionsItemSelected(item)
        }
        return res
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_transactions, menu)
    }

    /**
     * Reloads only when one of the three launched screens returns RESULT_OK; other results and
     * request codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCodes.EDIT_TRANSACTION_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                reloadTransactions()
            }
        } else if (requestCode == RequestCodes.IMPORT_TRANSACTIONS_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                reloadTransactions()
            }
        } else if (requestCode == RequestCodes.CATEGORIES_REPORT_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                reloadTransactions()
            }
        }
    }

    /**
     * Steps one range back from the top of the stack and reloads. The next button becomes visible
     * because the stack now has more than one entry.
     */
    private fun pushPeriod() {
        val currentPeriod = currentPeriod()
        val previousPeriod = periodSource!!.rangeBefore(currentPeriod.first, currentPeriod.second)
        periods.add(Pair(previousPeriod.first, previousPeriod.second))
        updatePeriodLabel()
        reloadTransactions()
    }

    private fun popPeriod() {
        // At the base range this does nothing, so the stack never becomes empty.
        if (!isCurrentPeriod()) {
            periods.removeAt(periods.size - 1)
            updatePeriodLabel()
            reloadTransactions()
        }
    }

    private fun isCurrentPeriod(): Boolean {
        return periods.size == 1
    }

    /**
     * The empty view is hidden first because updateEmptyView only ever shows it.
     */
    private fun reloadTransactions() {
        showProgress()
        emptyView!!.visibility = View.GONE
        val query = dataManager.transactionManager.newQueryBuilder().withMainCurrencyAmounts(true)
        if (fromDate == null) {
            val currentPeriod = currentPeriod()
            val fromDate = currentPeriod.first
            query.withFromDate(fromDate)
            // For the base range, the query ends now rather than at the range end, so dates later
            // in the range are left out. For an earlier range, the full range is used.
            val toDate = if (isCurrentPeriod()) Date() else currentPeriod.second
            query.withToDate(toDate)
        } else {
            query.withFromDate(fromDate!!).withToDate(toDate!!)
        }
        // Results flow into applyTransactions; on error, content is shown again with the error
        // message.
        val subscription = query.observe()
                .subscribe({ allTransactions -> applyTransactions(allTransactions) },
                        { t -> showContent(); showMessage(t.message) })
        subscriptions.add(subscription)
    }

    /**
     * Items are attached to the most recent header row, so item rows that come before the first
     * header are dropped.
     */
    private fun applyTransactions(allTransactions: List<Transaction>) {
        val transactions = filterTransactions(allTransactions)
        groups.clear()
        val rows = grouper!!.groupTransactions(transactions)
        var lastGroup: ReportGroup? = null
        for (row in rows) {
            if (row.viewType == GroupingBase.viewTypes.headerViewType) {
                val group = row.payload as ReportGroup
                groups.add(group)
                lastGroup = group
            } else if (row.viewType == GroupingBase.viewTypes.itemViewType) {
                if (lastGroup != null) {
                    lastGroup.items?.add(row)
                }
            }
        }
        // Only the first grouped header starts expanded. For example, with headers A, B and C,
        // only A's items are listed.
        if (groups.isNotEmpty()) {
            groups[0].isExpanded = true
        }

        // The planned group is fetched only for the unfiltered base range. Otherwise content is
        // shown and rows are built immediately.
        if (filter == null && isCurrentPeriod()) {
            loadPlanningTransactions()
        } else {
            showContent()
            refreshAdapter()
        }
    }

    /**
     * Queries status 1 transactions dated from one second after now. The callback, not this
     * method, shows content and builds rows.
     */
    private fun loadPlanningTransactions() {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.SECOND, 1)
        val subscription = dataManager.transactionManager.newQueryBuilder()
                .withFromDate(calendar.time)
                .withStatus(1)
                .observe().subscribe({ planningTransactions -> groupPlannedTransactions(planningTransactions) },
                { t -> showContent(); showMessage(t.message) })
        subscriptions.add(subscription)
    }

    /**
     * Inserting in reverse at index 0 keeps the query order: for [A, B, C], C goes in, then B
     * before it, then A, giving [A, B, C]. The group has id -1 and goes first. Rows are rebuilt
     * even when the list is empty.
     */
    private fun groupPlannedTransactions(planningTransactions: List<Transaction>) {
        if (!planningTransactions.isEmpty()) {
            val title = getString(R.string.planning_transactions)
            val group = ReportGroup(-1L, title)
            for (i in planningTransactions.indices.reversed()) {
                group.items.add(0, ReportRow(GroupingBase.viewTypes.itemViewType, planningTransactions[i]))
            }
            groups.add(0, group)
        }
        refreshAdapter()
        showContent()
    }

    /**
     * Without a filter, the input list itself is returned. With one, a new list keeps only the
     * matching transactions, in their original order.
     */
    private fun filterTransactions(allTransactions: List<Transaction>): List<Transaction> {
        val filter = filter
        if (filter != null) {
            val res = ArrayList<Transaction>()
            for (transaction in allTransactions) {
                if (filter.matches(transaction)) {
                    res.add(transaction)
                }
            }
            return res
        } else {
            return allTransactions
        }
    }

    /**
     * Only makes the empty view visible; hiding it is left to reloadTransactions.
     */
    private fun updateEmptyView() {
        val adapter = recyclerView!!.adapter as ListAdapter
        if (adapter.items.isEmpty()) {
            emptyView!!.visibility = View.VISIBLE
        }
    }

    /**
     * Flattens groups into rows: each header, followed by its items if expanded. For example, G1
     * expanded with 3 items and G2 collapsed with 2 gives 5 rows: G1, its three items, then G2.
     */
    private fun refreshAdapter() {
        val adapter = recyclerView!!.adapter as ListAdapter
        adapter.items.clear()
        for (group in groups) {
            adapter.items.add(ReportRow(GroupingBase.viewTypes.headerViewType, group))
            if (group.isExpanded) {
                adapter.items.addAll(group.items)
            }
        }
        adapter.notifyDataSetChanged()
        updateEmptyView()
    }

    /**
     * At the base range, the next button is INVISIBLE rather than GONE, so the layout keeps its
     * space.
     */
    private fun updatePeriodLabel() {
        val currentPeriod = currentPeriod()
        val period = DateUtils.formatDateRange(activity, currentPeriod.first.time, currentPeriod.second.time,
                DateUtils.FORMAT_SHOW_DATE)
        periodLabel!!.text = period
        nextPeriodButton!!.visibility = if (isCurrentPeriod()) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Top of the stack, which is the range on screen. popPeriod keeps the base entry, so the list
     * is never empty after onViewCreated.
     */
    private fun currentPeriod(): Pair<Date, Date> {
        return periods[periods.size - 1]
    }

    /**
     * Rows are replaced wholesale by refreshAdapter; the adapter never edits them itself.
     */
    private inner class ListAdapter : RecyclerView.Adapter<TransactionViewHolder>() {
        val items: MutableList<ReportRow> = mutableListOf()

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): TransactionViewHolder {
            var layoutId = 0
            if (viewType == GroupingBase.viewTypes.itemViewType) {
                layoutId = R.layout.fragment_transactions_item
            } else if (viewType == GroupingBase.viewTypes.headerViewType) {
                layoutId = R.layout.fragment_transactions_group
            }
            val v = LayoutInflater.from(activity).inflate(layoutId, viewGroup, false)
            return TransactionViewHolder(v)
        }

        /**
         * The payload is cast according to the row's view type: item rows carry a Transaction and
         * header rows a ReportGroup.
         */
        override fun onBindViewHolder(viewHolder: TransactionViewHolder, position: Int) {
            val itemType = getItemViewType(position)
            if (itemType == GroupingBase.viewTypes.itemViewType) {
                val transaction = items[position].payload as Transaction
                viewHolder.bindTransaction(transaction)
            } else if (itemType == GroupingBase.viewTypes.headerViewType) {
                val group = items[position].payload as ReportGroup
                viewHolder.bindGroup(group)
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemViewType(position: Int): Int {
            return items[position].viewType
        }
    }
}
