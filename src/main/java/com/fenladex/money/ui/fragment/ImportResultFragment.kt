/*
 * Final step of the transaction import wizard. It shows the total from the host activity's import
 * result and a log built from that result's items. The finish button reports RESULT_OK to the
 * caller and closes the activity.
 */
package com.fenladex.money.ui.fragment

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fenladex.money.R
import com.fenladex.money.ui.activity.ImportTransactionsActivity

class ImportResultFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_import_transactions_third, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.next_btn).setOnClickListener {
            // RESULT_OK lets the launching screen know the wizard finished, and finish closes it.
            importActivity.setResult(Activity.RESULT_OK)
            importActivity.finish()
        }

        // The import result must be set by the mapping step first, or this throws.
        val importResult = importActivity.importResult!!
        val linesCountText = view.findViewById(R.id.transactions_count) as TextView
        linesCountText.text = importResult.total.toString()

        val logBuilder = StringBuilder()
        importResult.items.forEach {
            logBuilder.append("Line ").append(it.value).append(": ").
                    append(it.label).append("\n\n")
        }

        val logText = view.findViewById(R.id.log) as TextView
        logText.text = logBuilder.toString()
    }

    private val importActivity: ImportTransactionsActivity
        get() = activity as ImportTransactionsActivity

    companion object {

        fun createInstance(): ImportResultFragment {
            return ImportResultFragment()
        }
    }
}
