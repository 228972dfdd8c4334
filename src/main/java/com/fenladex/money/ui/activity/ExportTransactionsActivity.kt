/*
 * Lets the user pick a date range, the transaction kinds and an output format, then exports the
 * matching transactions either to a saved file or into a share sheet. Both buttons follow the same
 * path: stop if no kind is checked, request write-storage permission if it is missing, and
 * otherwise call the export service with the current field values. A granted permission result
 * resumes the same export. The two Calendar fields are state shared by all of these steps:
 * onCreate and the date pickers change them, and each export reads them.
 */
package com.fenladex.money.ui.activity

import android.view.View
import android.Manifest
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.text.format.DateFormat
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.fenladex.money.R
import com.fenladex.money.ui.RequestCodes
import java.io.File
import java.util.Calendar

class ExportTransactionsActivity: BaseActivity("ExportTransactionsActivity") {

    companion object {
        fun launch(context: Context) {
            context.startActivity(Intent(context, ExportTransactionsActivity::class.java))
        }
    }

    private lateinit var fromDateView: TextView
    private lateinit var toDateView: TextView
    private lateinit var expenseCheck: CheckBox
    private lateinit var incomeCheck: CheckBox
    private lateinit var transferCheck: CheckBox
    private lateinit var formatSpinner: Spinner

    /**
     * Hold the export bounds. Both start as the current instant and are overwritten in onCreate;
     * the date pickers later move them to whole-day edges.
     */
    private val fromCalendar = Calendar.getInstance()
    private val toCalendar = Calendar.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_export_transactions)
        setupToolbar()

        fromDateView = findViewById(R.id.from_date) as TextView
        findViewById<View>(R.id.from_date_container).setOnClickListener { showFromDatePicker() }
        toDateView = findViewById(R.id.to_date) as TextView
        findViewById<View>(R.id.to_date_container).setOnClickListener { showToDatePicker() }

        // The initial range comes from the saved period preference. Its first and second dates are
        // used as given, without the start-of-day or end-of-day adjustment the pickers apply.
        val datePair = app.appPreferences.periodSpec.currentRange()
        fromCalendar.time = datePair.first
        updateFromLabel()
        toCalendar.time = datePair.second
        updateToLabel()

        expenseCheck = findViewById(R.id.expense_check) as CheckBox
        incomeCheck = findViewById(R.id.income_check) as CheckBox
        transferCheck = findViewById(R.id.transfer_check) as CheckBox

        // The spinner lists the export_formats array. Its selected position, not the label text,
        // is what gets passed to exportTransactions.
        val adapter = ArrayAdapter<String>(this, R.layout.activity_export_transactions_format_item,
                resources.getStringArray(R.array.export_formats))
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_1)
        formatSpinner = findViewById(R.id.format) as Spinner
        formatSpinner.setAdapter(adapter)

        findViewById<View>(R.id.save_btn).setOnClickListener { saveTransactions() }
        findViewById<View>(R.id.send_btn).setOnClickListener { sendTransactions() }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // request codes are byte values
        val code = requestCode.toByte()
        // The code sent with requestPermissions comes back here. Each branch reads only the first
        // grant result because a single permission is requested. A denial or an empty result, as
        // when the request is interrupted, exports nothing and shows no message.
        if (code == RequestCodes.exportSavePermissionRequest) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                exportToFile()
            }
        } else if (code == RequestCodes.exportSendPermissionRequest) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                exportAndShare()
            }
        } else {
            // Codes this activity did not issue go to the base handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Runs the same checks as saveTransactions but uses the send request code, so a later grant
     * resumes with exportAndShare instead of exportToFile.
     */
    private fun sendTransactions() {
        if (!isAnyTypeChecked()) {
            Toast.makeText(this, R.string.no_data_for_export, Toast.LENGTH_SHORT).show()
            return
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), RequestCodes.exportSendPermissionRequest.toInt())
        } else {
            exportAndShare()
        }
    }

    /**
     * Wraps the exported file's path as a file URI stream in an ACTION_SEND intent typed as plain
     * text, and lets the user choose the receiving app.
     */
    private fun shareFile(path: String) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.transactions_title))
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(path)))
        startActivity(Intent.createChooser(shareIntent, getString(R.string.export_transactions)))
    }

    /**
     * Shows a progress dialog, then subscribes to the export with the current dates, format
     * position and type flags. Both callbacks hide the dialog first. On success the value is a
     * file path handed to shareFile; on error the throwable's message is shown.
     */
    private fun exportAndShare() {
        showProgressDialog(getString(R.string.waiting))
        val subscription = dataProvider.dataManagementService
                .exportTransactions(fromCalendar.time, toCalendar.time, formatSpinner.selectedItemPosition,
                        expenseCheck.isChecked, incomeCheck.isChecked, transferCheck.isChecked)
                .subscribe({ result ->
                    hideProgress()
                    shareFile(result)
                }, { throwable -> hideProgress(); showError(throwable.message)})
        subscriptions.add(subscription)
    }

    private fun saveTransactions() {
        if (!isAnyTypeChecked()) {
            Toast.makeText(this, R.string.no_data_for_export, Toast.LENGTH_SHORT).show()
            return
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), RequestCodes.exportSavePermissionRequest.toInt())
        } else {
            exportToFile()
        }
    }

    /**
     * Makes the same export call as exportAndShare. On success the returned path is shown through
     * showDataSaved, and the activity finishes once that dialog is dismissed.
     */
    private fun exportToFile() {
        showProgressDialog(getString(R.string.waiting))
        val subscription = dataProvider.dataManagementService
                .exportTransactions(fromCalendar.time, toCalendar.time, formatSpinner.selectedItemPosition,
                        expenseCheck.isChecked, incomeCheck.isChecked, transferCheck.isChecked)
                .subscribe({ result ->
                    hideProgress()
                    showDataSaved(result, DialogInterface.OnDismissListener { finish() }) }
                , { throwable -> hideProgress(); showError(throwable.message)})
        subscriptions.add(subscription)
    }

    /**
     * At least one kind must be checked. With all three cleared, both buttons show a toast and
     * never ask for permission or export.
     */
    private fun isAnyTypeChecked(): Boolean {
        return expenseCheck.isChecked || incomeCheck.isChecked || transferCheck.isChecked
    }

    private fun showFromDatePicker() {
        // Picking 5 March sets fromCalendar to 5 March 00:00:00.000, so the whole first day is
        // included. The listener's month is zero-based like Calendar.MONTH, so it passes through
        // unchanged.
        val listener = DatePickerDialog.OnDateSetListener { _: DatePicker, year: Int, month: Int, dayOfMonth: Int ->
            fromCalendar.set(year, month, dayOfMonth)
            fromCalendar.set(Calendar.HOUR_OF_DAY, 0)
            fromCalendar.clear(Calendar.MINUTE)
            fromCalendar.clear(Calendar.SECOND)
            fromCalendar.clear(Calendar.MILLISECOND)
            updateFromLabel()
        }

        // The dialog opens on the date currently held in fromCalendar.
        val datePickerDialog = DatePickerDialog(this, listener, fromCalendar.get(Calendar.YEAR),
                fromCalendar.get(Calendar.MONTH), fromCalendar.get(Calendar.DATE))
        datePickerDialog.show()
    }

    private fun updateFromLabel() {
        // Formats with the device's date pattern, so the label shows only the date and not the
        // time of day the pickers set.
        fromDateView.text = DateFormat.getDateFormat(this).format(fromCalendar.time)
    }

    private fun showToDatePicker() {
        // Picking 5 March sets toCalendar to 5 March 23:59:59.999, the last millisecond of that
        // day, so transactions later that day still fall inside the range.
        val listener = DatePickerDialog.OnDateSetListener { _: DatePicker, year: Int, month: Int, dayOfMonth: Int ->
            toCalendar.set(year, month, dayOfMonth)
            toCalendar.set(Calendar.HOUR_OF_DAY, 23)
            toCalendar.set(Calendar.MINUTE, 59)
            toCalendar.set(Calendar.SECOND, 59)
            toCalendar.set(Calendar.MILLISECOND, 999)
            updateToLabel()
        }

        val datePickerDialog = DatePickerDialog(this, listener, toCalendar.get(Calendar.YEAR),
                toCalendar.get(Calendar.MONTH), toCalendar.get(Calendar.DATE))
        datePickerDialog.show()
    }

    private fun updateToLabel() {
        toDateView.text = DateFormat.getDateFormat(this).format(toCalendar.time)
    }
}
