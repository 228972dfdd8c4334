package com.fenladex.money.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.format.DateUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.fenladex.money.R
import com.fenladex.money.data.dao.Transaction
import com.fenladex.money.data.model.TransactionQuery
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.RequestCodes

/**
 * Finds the transactions whose comment contains the typed text, newest first, one page at a time
 * through TransactionManager.searchAsync. "More" loads the next page while the last one was full.
 * A row opens the transaction for editing; when that screen reports a change, the search runs
 * again from the first page.
 */
class SearchTransactionsActivity : ProgressActivity("SearchTransactionsActivity") {

    private lateinit var searchText: EditText
    private lateinit var recyclerView: RecyclerView
    private lateinit var noDataView: View
    private lateinit var moreButton: View

    private val items = mutableListOf<Transaction>()

    /**
     * The search on screen. Null until a text is searched; a new search replaces it, so a page
     * that arrives for an older one is dropped.
     */
    private var query: TransactionQuery? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_transactions)
        setupToolbar()
        bindViews()
        showContent()

        searchText = findViewById<EditText>(R.id.search_text)
        // The keyboard's search action and a hardware Enter both start the search.
        searchText.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || event != null && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER) {
                search()
                true
            } else {
                false
            }
        }

        recyclerView = findViewById<RecyclerView>(R.id.list)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = ResultAdapter()

        noDataView = findViewById<View>(R.id.no_data)
        moreButton = findViewById<View>(R.id.more_btn)
        moreButton.setOnClickListener { loadPage() }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // The text field keeps its text across recreation, the results do not: search again.
        if (!searchText.text.isNullOrBlank()) {
            search()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCodes.EDIT_TRANSACTION_REQUEST_CODE) {
            // An edited, copied or deleted transaction may change the matches.
            if (resultCode == Activity.RESULT_OK && query != null) {
                search()
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Starts a new search for the typed text. Blank text clears the results.
     */
    private fun search() {
        val text = searchText.text.toString().trim()
        items.clear()
        recyclerView.adapter!!.notifyDataSetChanged()
        if (text.isEmpty()) {
            query = null
            updateViews()
            return
        }
        // The comment is matched with LIKE, so the text is wrapped to be found anywhere in it.
        query = TransactionQuery("%$text%", PAGE_SIZE)
        loadPage()
    }

    /**
     * Loads the next page of the current search and appends it to the list.
     */
    private fun loadPage() {
        val query = query ?: return
        showProgress()
        val subscription = dataProvider.transactionManager
                .searchAsync(query)
                .subscribe({ result ->
                    showContent()
                    if (result === this.query) {
                        // The query's result list is reused for the next page, so it is copied.
                        items.addAll(result.results)
                        recyclerView.adapter!!.notifyDataSetChanged()
                        updateViews()
                    }
                }, { t ->
                    showContent()
                    showError(t.message)
                })
        subscriptions.add(subscription)
    }

    private fun updateViews() {
        val query = query
        noDataView.visibility = if (query != null && items.isEmpty()) View.VISIBLE else View.GONE
        moreButton.visibility = if (query != null && query.hasMore) View.VISIBLE else View.GONE
    }

    private inner class ResultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(transaction: Transaction) {
            itemView.findViewById<View>(R.id.transaction).setOnClickListener {
                EditTransactionActivity.start(this@SearchTransactionsActivity,
                        RequestCodes.EDIT_TRANSACTION_REQUEST_CODE, transaction.id!!)
            }

            val sourceAccount = transaction.sourceAccount
            itemView.findViewById<TextView>(R.id.source_account).text = sourceAccount.name
            val destNameView = itemView.findViewById<TextView>(R.id.dest_name)
            val amountView = itemView.findViewById<TextView>(R.id.amount)
            val iconView = itemView.findViewById<ImageView>(R.id.icon)
            // 0 is an expense, shown negated; 1 is an income; any other type is a transfer.
            when (transaction.type) {
                0 -> {
                    destNameView.text = transaction.categoryDisplayName
                    amountView.text = LabelFormatter.formatAmount(-transaction.amount, sourceAccount.currencyCode)
                    amountView.setTextColor(resources.getColor(R.color.toolbar_expense_color))
                    iconView.setImageResource(R.drawable.ic_expense_transaction)
                }
                1 -> {
                    destNameView.text = transaction.categoryDisplayName
                    amountView.text = LabelFormatter.formatAmount(transaction.amount, sourceAccount.currencyCode)
                    amountView.setTextColor(resources.getColor(R.color.toolbar_income_color))
                    iconView.setImageResource(R.drawable.ic_income_transaction)
                }
                else -> {
                    destNameView.text = transaction.destAccount?.name
                    amountView.text = LabelFormatter.formatAmount(transaction.amount, sourceAccount.currencyCode)
                    amountView.setTextColor(resources.getColor(R.color.toolbar_transfer_color))
                    iconView.setImageResource(R.drawable.ic_transfer_transaction)
                }
            }

            itemView.findViewById<TextView>(R.id.comment).text = transaction.comment
            // The results span any period, so the date is shown with the time.
            itemView.findViewById<TextView>(R.id.date).text = DateUtils.formatDateTime(
                    this@SearchTransactionsActivity, transaction.date.time,
                    DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)

            val tagsContainer = itemView.findViewById<LinearLayout>(R.id.tags_container)
            // Holders are reused, so the previous row's tags are removed first.
            tagsContainer.removeAllViews()
            for (tag in transaction.tags) {
                View.inflate(this@SearchTransactionsActivity, R.layout.fragment_transactions_tag, tagsContainer)
                val tagView = tagsContainer.getChildAt(tagsContainer.childCount - 1) as TextView
                tagView.text = tag.tag.name
            }
        }
    }

    private inner class ResultAdapter : RecyclerView.Adapter<ResultViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_transactions_item, parent, false)
            return ResultViewHolder(view)
        }

        override fun onBindViewHolder(holder: ResultViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size
    }

    companion object {
        /** Transactions loaded per page */
        private const val PAGE_SIZE = 20

        fun start(context: Context) {
            context.startActivity(Intent(context, SearchTransactionsActivity::class.java))
        }
    }
}
