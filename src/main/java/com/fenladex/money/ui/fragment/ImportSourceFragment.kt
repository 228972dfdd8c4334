/*
 * Lets the user pick an import file and a format, then runs the transaction import and moves to
 * the next step when it completes. The chosen file, the format position and the resulting
 * AccountCatalog are kept on the hosting ImportTransactionsActivity, so the fragment itself holds
 * only view references. A tap on the next button goes through proceed, which checks for a file and
 * stores the format before startImport subscribes to importTransactions. That stream emits Pair
 * values as progress and an AccountCatalog as the column mapping. Completion advances the
 * activity, while an error only hides progress and shows the message.
 */
package com.fenladex.money.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import com.fenladex.money.R
import com.fenladex.money.data.DataUtils
import com.fenladex.money.data.importer.AccountCatalog
import com.fenladex.money.ui.activity.ImportTransactionsActivity

class ImportSourceFragment : BaseFragment() {

    companion object {
        fun createFragment(): ImportSourceFragment {
            return ImportSourceFragment()
        }
    }

    private lateinit var sourceFileView: TextView

    private lateinit var errorView: TextView

    private lateinit var emptySourceView: TextView

    private lateinit var formatSpinner: Spinner

    private fun proceed() {
        val file = importActivity.importFile
        // Without a file nothing starts, and the error text stays until updateSourceFileViews
        // hides it after a file is picked.
        if (file == null) {
            errorView.visibility = View.VISIBLE
            errorView.setText(R.string.choose_source_file)
        } else {
            // startImport reads formatIndex back from the activity, so it must be stored before the
            // call.
            importActivity.formatIndex = formatSpinner.selectedItemPosition
            startImport()
        }
    }

    private fun startImport() {
        importActivity.showProgressDialog(getString(R.string.waiting))
        val activity = importActivity
        // This is non-null here because proceed only calls this method after its null check.
        val file = activity.importFile!!
        val subscription = dataManager.dataManagementService.importTransactions(file,
                activity.formatIndex).subscribe({ `object` ->
            if (`object` is Pair<*, *>) {
                // Both Pair parts are cast to Int and passed on unchanged to updateProgress.
                importActivity.updateProgress(`object`.first as Int, `object`.second as Int)
            } else if (`object` is AccountCatalog) {
                importActivity.columnMapping = `object`
            }
        }, { throwable ->
            importActivity.hideProgress()
            showMessage(throwable.message)
        }) {
            importActivity.hideProgress()
            importActivity.goForward()
        }
        subscriptions.add(subscription)
    }

    private fun updateSourceFileViews() {
        errorView.visibility = View.GONE
        val file = importActivity.importFile
        if (file == null) {
            sourceFileView.visibility = View.GONE
            emptySourceView.visibility = View.VISIBLE
        } else {
            sourceFileView.visibility = View.VISIBLE
            sourceFileView.text = file.path
            emptySourceView.visibility = View.GONE
        }
    }

    private fun showFileChooser() {
        val activity = importActivity
        val file = activity.importFile
        // If building the chooser with the external app directory throws, the trace is printed and
        // a chooser is made from the current file name alone. With no file chosen yet, that name
        // is an empty string.
        val fileChooser = try {
            ChooseFileFragment.newInstance(DataUtils.INSTANCE.externalAppDir, file?.name ?: "")
        } catch (th: Exception) {
            th.printStackTrace()
            ChooseFileFragment.newInstance(file?.name ?: "")
        }

        fileChooser.setOnFileChosen {
            importActivity.importFile = it
            updateSourceFileViews()
        }

        fileChooser.show(fragmentManager, "dialog")
    }

    /**
     * The cast runs on every access, so hosting this fragment in any other activity throws
     * ClassCastException.
     */
    private val importActivity: ImportTransactionsActivity
        get() = activity as ImportTransactionsActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_import_transactions_first, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sourceFileView = view.findViewById<View>(R.id.source_file) as TextView
        view.findViewById<View>(R.id.source_file_container).setOnClickListener { _ ->
             showFileChooser()
        }
        emptySourceView = view.findViewById<View>(R.id.empty_source_file) as TextView
        errorView = view.findViewById<View>(R.id.file_error) as TextView
        updateSourceFileViews()
        val importFormatAdapter = ArrayAdapter(activity,
                R.layout.fragment_import_transactions_first_format_item, android.R.id.text1,
                resources.getStringArray(R.array.import_formats))
        importFormatAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1)
        formatSpinner = view.findViewById<View>(R.id.format) as Spinner
        formatSpinner.adapter = importFormatAdapter
        // The spinner position is the formatIndex, so the order of import_formats must match it.
        formatSpinner.setSelection(importActivity.formatIndex)
        view.findViewById<View>(R.id.next_btn).setOnClickListener { _ ->
                    proceed()
                }
    }
}
