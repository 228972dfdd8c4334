/*
 * Shows the saved transaction patterns in a RecyclerView, passes the one the user taps to a
 * callback, and then closes. onViewCreated wires up the list, progress bar and help text, then
 * calls loadPatterns, which subscribes to the pattern repository. Each emitted list replaces the
 * adapter's contents, or, when empty, shows the help text in place of the list. The subscription
 * is added to subscriptions from the base class. A tap on a row goes through notifyChosen, which
 * needs the callback given to create.
 */
package com.fenladex.money.ui.fragment

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.fenladex.money.R
import com.fenladex.money.data.dao.TransactionPattern
import com.fenladex.money.ui.LabelFormatter

/**
 * Title: ChoosePatternFragment<br/>
 */
class ChoosePatternFragment : BaseDialogFragment() {

    companion object Factory {
        fun create(onPatternChosen: ((pattern: TransactionPattern) -> Unit)?): ChoosePatternFragment {
            val instance = ChoosePatternFragment()
            with(instance) {
                this.onPatternChosen = onPatternChosen
            }
            return instance
        }
    }

    private var onPatternChosen: ((pattern: TransactionPattern) -> Unit)? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var helpText: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_choose_pattern, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog.setTitle(R.string.choose_pattern)

        recyclerView = view.findViewById(R.id.list) as RecyclerView
        // The progress bar and list are registered with setViews before loadPatterns calls
        // showProgress and showContent.
        setViews(view.findViewById(R.id.progress_bar), recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = PatternListAdapter()

        helpText = view.findViewById(R.id.help_text)

        // This runs last because loadPatterns uses helpText and the adapter, which must already be
        // assigned.
        loadPatterns()
    }

    inner private class PatternViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Type 2 shows the destination account and types 1 and 0 show the category, each with its
         * own marker icon; any other type leaves that text and icon as the inflated layout or an
         * earlier bind left them. The amount is formatted in the source account's currency. The
         * click listener is set again on every bind, so it always refers to the pattern currently
         * bound.
         */
        fun bind(pattern: TransactionPattern) {
            itemView.findViewById<View>(R.id.list_item).setOnClickListener { v ->
                notifyChosen(pattern)
            }
            (itemView.findViewById(R.id.name) as TextView).text = pattern.name
            (itemView.findViewById(R.id.account) as TextView).text = pattern.sourceAccount.name
            when (pattern.type) {
                2 -> {
                    (itemView.findViewById(R.id.dest) as TextView).text = pattern.destAccount.name
                    (itemView.findViewById(R.id.type_marker) as ImageView).setImageResource(R.drawable.ic_transfer_transaction)
                }
                1 -> {
                    (itemView.findViewById(R.id.dest) as TextView).text = pattern.category.name
                    (itemView.findViewById(R.id.type_marker) as ImageView).setImageResource(R.drawable.ic_income_transaction)
                }
                0 -> {
                    (itemView.findViewById(R.id.dest) as TextView).text = pattern.category.name
                    (itemView.findViewById(R.id.type_marker) as ImageView).setImageResource(R.drawable.ic_expense_transaction)
                }
            }
            (itemView.findViewById(R.id.amount) as TextView).text = LabelFormatter.formatAmount(pattern.amount,
                    pattern.sourceAccount.currencyCode)
        }

    }

    inner private class PatternListAdapter : RecyclerView.Adapter<PatternViewHolder>() {

        /**
         * The adapter never loads data itself; this list is filled only in updateList through
         * getPatterns.
         */
        private val patterns = ArrayList<TransactionPattern>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PatternViewHolder {
            val view = LayoutInflater.from(activity)
                    .inflate(R.layout.fragment_choose_pattern_item, parent, false)
            return PatternViewHolder(view)
        }

        override fun onBindViewHolder(holder: PatternViewHolder, position: Int) {
            val pattern = patterns[position]
            holder.bind(pattern)
        }

        override fun getItemCount(): Int {
            return patterns.size
        }

        /**
         * Returns the backing list itself, not a copy, so a caller that changes it must then
         * notify the adapter.
         */
        fun getPatterns(): ArrayList<TransactionPattern> {
            return patterns
        }
    }

    /**
     * The callback is dereferenced with !!, so create must have received a non-null one; it runs
     * before dismiss.
     */
    private fun notifyChosen(pattern: TransactionPattern) {
        onPatternChosen!!(pattern)
        dismiss()
    }

    private fun loadPatterns() {
        helpText.visibility = View.GONE
        showProgress()
        // The success block runs for each list the observable emits, so later emissions refresh
        // the open dialog. The error block ends the progress state and shows the throwable's
        // message.
        val subscription = dataManager.transactionPatternRepository.observeAllPatterns().subscribe({ patterns ->
            showContent()
            updateList(patterns)
        }, { th ->
            showContent()
            showMessage(th.message)
        })
        subscriptions.add(subscription)
    }

    /**
     * An empty result hides the list with INVISIBLE, shows the help text and keeps the adapter's
     * earlier items. A non-empty result only replaces the items and does not change the visibility
     * of either view.
     */
    private fun updateList(patterns: List<TransactionPattern>) {
        if (patterns.isEmpty()) {
            helpText.visibility = View.VISIBLE
            recyclerView.visibility = View.INVISIBLE
        } else {
            val adapter = recyclerView.adapter as PatternListAdapter
            adapter.getPatterns().clear()
            adapter.getPatterns().addAll(patterns)
            adapter.notifyDataSetChanged()
        }
    }

}
