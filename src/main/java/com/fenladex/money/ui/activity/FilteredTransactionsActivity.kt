/*
 * Shows a transactions list restricted by a filter, optionally with an HTML title and date bounds,
 * in a screen started for result. The companion start methods pack the filter as an encoded string
 * and the dates as epoch milliseconds into intent extras. onCreate unpacks them with readExtras
 * before anything else and passes them to a new TransactionsFragment placed in content_frame.
 * Absent extras leave the matching fields null.
 */
package com.fenladex.money.ui.activity

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.TextView
import com.fenladex.money.R
import com.fenladex.money.data.filter.TransactionFilter
import com.fenladex.money.data.filter.TransactionFilterCodec
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.fragment.TransactionsFragment
import java.util.Date

class FilteredTransactionsActivity : BaseActivity("FilteredTransactionsActivity") {

    companion object {

        /**
         * Both overloads write the same extras. They differ only in whether the activity or the
         * fragment starts the screen and so receives the result. A null title or date is simply
         * not written, and readExtras then sees it as a missing key.
         */
        fun start(activity: Activity, requestCode: Int,
                  transactionFilter: TransactionFilter,
                  title: String?,
                  fromDate: Date?,
                  toDate: Date?) {
            val intent = Intent(activity, FilteredTransactionsActivity::class.java)
            intent.putExtra(RequestCodes.extraFilter, TransactionFilterCodec.encode(transactionFilter))
            if (title != null) {
                intent.putExtra(RequestCodes.extraTitle, title)
            }
            if (fromDate != null) {
                intent.putExtra(RequestCodes.extraFromDate, fromDate.time)
            }
            if (toDate != null) {
                intent.putExtra(RequestCodes.extraToDate, toDate.time)
            }
            activity.startActivityForResult(intent, requestCode)
        }

        fun start(fragment: Fragment, requestCode: Int,
                  transactionFilter: TransactionFilter,
                  title: String?,
                  fromDate: Date?,
                  toDate: Date?) {
            val intent = Intent(fragment.activity, FilteredTransactionsActivity::class.java)
            intent.putExtra(RequestCodes.extraFilter, TransactionFilterCodec.encode(transactionFilter))
            if (title != null) {
                intent.putExtra(RequestCodes.extraTitle, title)
            }
            if (fromDate != null) {
                intent.putExtra(RequestCodes.extraFromDate, fromDate.time)
            }
            if (toDate != null) {
                intent.putExtra(RequestCodes.extraToDate, toDate.time)
            }
            fragment.startActivityForResult(intent, requestCode)
        }
    }

    private var filter: TransactionFilter? = null
    private var title: String? = null
    private var fromDate: Date? = null
    private var toDate: Date? = null

    private fun showTransactionsFragment(transactionsFragment: TransactionsFragment) {
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.content_frame, transactionsFragment, "transactions")
        transaction.commit()
    }

    /**
     * Each field is set only when its key is present. Date(getLong(...)) restores the exact
     * millisecond value that start stored; for example, 0 comes back as the epoch start.
     */
    private fun readExtras() {
        val extras = intent.extras
        if (extras != null) {
            if (extras.containsKey(RequestCodes.extraFilter)) {
                val filterStr = extras.getString(RequestCodes.extraFilter)
                filter = TransactionFilterCodec.decode(filterStr)
            }
            if (extras.containsKey(RequestCodes.extraTitle)) {
                title = extras.getString(RequestCodes.extraTitle)
            }
            if (extras.containsKey(RequestCodes.extraFromDate)) {
                fromDate = Date(extras.getLong(RequestCodes.extraFromDate))
            }
            if (extras.containsKey(RequestCodes.extraToDate)) {
                toDate = Date(extras.getLong(RequestCodes.extraToDate))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Extras are read before super.onCreate, so the fields are filled before any other step of
        // creation.
        readExtras()

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filtered_transactions)

        setupToolbar()

        val titleView = findViewById(R.id.filter_title) as TextView
        if (title != null) {
            // The title is parsed as HTML, so markup in it is rendered rather than shown as text.
            titleView.setText(Html.fromHtml(title))
        } else {
            titleView.visibility = View.GONE
        }

        val transactionsFragment = TransactionsFragment.create()
        // A missing filter extra leaves filter null, and that null is passed on as it is.
        transactionsFragment.setFilter(filter)
        if (fromDate != null) {
            transactionsFragment.setFromDate(fromDate!!)
        }
        if (toDate != null) {
            transactionsFragment.setToDate(toDate!!)
        }
        // This runs on every onCreate, including after recreation, and replaces whatever fragment
        // was in content_frame.
        showTransactionsFragment(transactionsFragment)
    }
}
