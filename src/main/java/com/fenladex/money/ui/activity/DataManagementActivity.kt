/*
 * Screen for managing the app's local data: choosing the backup folder, saving, listing, restoring
 * and deleting backup files, wiping or generating transactions, and opening import and export.
 * onCreate binds each button to one method, then calls refresh, which shows the backup folder path
 * and loads the backup list from the backup repository. Each long-running operation is added to
 * subscriptions and shows a progress dialog first; the dialog is hidden in both the error and the
 * completion callback. The auto-backup switch writes to preferences as soon as it is toggled, but
 * the keep-count field is saved only in onPause.
 */
package com.fenladex.money.ui.activity

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.DataUtils
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.fragment.ChooseFolderFragment
import java.io.File

class DataManagementActivity : BaseActivity("DataManagementActivity") {

    /**
     * Displays the backup folder path; showBackupPath rewrites it on every refresh.
     */
    private lateinit var backupPathView: TextView
    /**
     * Holds one row per backup file, or a no-data view plus a divider when there are none; it is
     * hidden while a load runs.
     */
    private lateinit var backupsContainer: LinearLayout
    /**
     * Number of auto backups to keep; its text is parsed and stored only when the activity pauses.
     */
    private lateinit var autoBackupCountView: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_data_management)

        setupToolbar()

        backupPathView = findViewById(R.id.backup_path) as TextView
        // Tapping the path goes through the storage permission check rather than straight to the
        // folder picker.
        findViewById<View>(R.id.backup_path_container).setOnClickListener { checkStoragePermission() }
        findViewById<View>(R.id.save_btn).setOnClickListener { saveBackup() }
        findViewById<View>(R.id.reset_data_btn).setOnClickListener { confirmResetData() }
        findViewById<View>(R.id.generate_data_btn).setOnClickListener { generateTestData() }
        findViewById<View>(R.id.import_transactions_btn).setOnClickListener { openImport() }
        findViewById<View>(R.id.export_transactions_btn).setOnClickListener { openExport() }

        val prefs = MoneyApp.getInstance().appPreferences
        val autoBackupCheck = findViewById(R.id.auto_backup_check) as Switch
        // The stored value is applied before the listener is attached, so showing the initial
        // state does not write back to preferences.
        autoBackupCheck.isChecked = prefs.isAutoBackup
        autoBackupCheck.setOnCheckedChangeListener { buttonView, isChecked -> prefs.isAutoBackup = isChecked }

        autoBackupCountView = findViewById(R.id.auto_backup_numbers) as EditText
        showAutoBackupCount()

        backupsContainer = findViewById(R.id.last_savings_container) as LinearLayout

        // Fills the path label and starts the first backup list load.
        refresh()
    }

    // Picks the first backup file name that is not taken yet
    private fun nextBackupFile(): File {
        // Example: if files for index 0 and 1 exist but not 2, the loop tests 0, then 1, then
        // returns the file for 2. If 0 and 2 exist but 1 does not, it returns 1.
        val dir = DataUtils.INSTANCE.dbDir
        var index = 0
        var file = File(dir, DataUtils.INSTANCE.buildFileName(index))
        while (file.exists()) {
            file = File(dir, DataUtils.INSTANCE.buildFileName(++index))
        }

        return file
    }

    private fun loadBackups() {
        // Only showBackups makes the container visible again, so a failed load leaves it hidden
        // and shows just the error message.
        backupsContainer.visibility = View.GONE
        subscriptions.add(dataProvider
                .backupRepository
                .getLastBackups()
                .subscribe({ this.showBackups(it) }) { this.showMessage(it.message) })
    }

    private fun confirmDeleteBackup(file: File) {
        AlertDialog.Builder(this)
                .setTitle(R.string.continue_question)
                .setMessage(getString(R.string.backup_will_be_deleted, file.name))
                .setPositiveButton(R.string.ok) { dialog, which -> deleteBackup(file) }
                .setNegativeButton(R.string.cancel, null)
                .show()
    }

    private fun showBackups(entities: List<File>) {
        renderBackupList(entities)
    }

    private fun showBackupPath() {
        backupPathView.text = DataUtils.INSTANCE.dbDir.path
    }

    private fun pickBackupFolder() {
        val fragment = ChooseFolderFragment.create(DataUtils.INSTANCE.dbDir)
        // The chosen path is stored as backupPath, then refresh re-reads DataUtils.INSTANCE.dbDir
        // for both the label and the list.
        fragment.setOnFolderSelected {  file ->
            MoneyApp.getInstance().appPreferences.backupPath = file.path
            refresh()
        }
        fragment.show(fragmentManager, "dialog")
    }

    private fun deleteBackup(file: File) {
        // The value callback is empty; the list reloads only on completion, and an error leaves
        // the current rows in place.
        subscriptions.add(dataProvider
                .folderRepository
                .observeFileDeletion(file)
                .subscribe({ }, { showMessage(it.message) }) { loadBackups() })
    }

    private fun renderBackupList(entities: List<File>) {
        backupsContainer.visibility = View.VISIBLE
        // Old rows are cleared first so that repeated loads do not stack duplicate rows.
        backupsContainer.removeAllViews()
        for (f in entities) {
            addBackupRow(f)
        }
        // An empty list gets a placeholder and a divider, so the section is never blank once it is
        // shown.
        if (entities.isEmpty()) {
            backupsContainer.addView(View.inflate(this, R.layout.view_no_data, null))
            backupsContainer.addView(View.inflate(this, R.layout.horizontal_divider, null))
        }
    }

    private fun confirmRestore(file: File) {
        AlertDialog.Builder(this)
                .setTitle(R.string.continue_question)
                .setMessage(R.string.all_current_data_will_be_replaced)
                .setPositiveButton(R.string.ok) { dialog, which -> restoreBackup(file) }
                .setNegativeButton(R.string.cancel, null)
                .show()
    }

    private fun restoreBackup(file: File) {
        showProgressDialog(getString(R.string.waiting))
        subscriptions.add(dataProvider
                .backupRepository
                .restoreBackup(file)
                .subscribe({ }, { hideProgress(); showMessage(it.message) }) {
                    hideProgress()
                    Toast.makeText(this@DataManagementActivity, R.string.data_was_restored, Toast.LENGTH_SHORT).show()
                })
    }

    private fun addBackupRow(file: File) {
        val v = View.inflate(this, R.layout.activity_data_management_saving, null)
        val name = file.name
        (v.findViewById(R.id.name) as TextView).text = name
        // Any name containing ".mappba" is labelled an auto backup, and every other name is
        // labelled a manual one.
        val desId = if (name.contains(".mappba")) R.string.auto_backup else R.string.manual_backup
        (v.findViewById(R.id.description) as TextView).setText(desId)

        // Each row captures its own file, so restore and delete act on that row's backup once the
        // user confirms.
        v.findViewById<View>(R.id.restore_saving).setOnClickListener { view -> confirmRestore(file) }
        v.findViewById<View>(R.id.delete_saving).setOnClickListener { view -> confirmDeleteBackup(file) }

        backupsContainer.addView(v)
    }

    private fun showAutoBackupCount() {
        val prefs = MoneyApp.getInstance().appPreferences
        autoBackupCountView.setText(prefs.autoBackupCount.toString() + "")
    }

    private fun openImport() {
        ImportTransactionsActivity.launcher.start(this)
    }

    private fun openExport() {
        ExportTransactionsActivity.launch(this)
    }

    private fun refresh() {
        showBackupPath()
        loadBackups()
    }

    private fun checkStoragePermission() {
        // If the permission is already granted, the picker opens at once. Otherwise it is
        // requested under RequestCodes.openFolder, and the picker opens later from
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), RequestCodes.openFolder)
        } else {
            pickBackupFolder()
        }
    }

    private fun generateTestData() {
        showProgressDialog(getString(R.string.waiting))
        subscriptions.add(dataProvider
                .transactionManager
                .generateRandomAsync()
                .subscribe({ }, { hideProgress(); showMessage(it.message) }) {
                    hideProgress()
                    Toast.makeText(this@DataManagementActivity, R.string.transactions_were_generated, Toast.LENGTH_SHORT).show()
                })
    }

    private fun confirmResetData() {
        AlertDialog.Builder(this)
                .setTitle(R.string.continue_question)
                .setMessage(R.string.all_current_data_will_be_deleted)
                .setPositiveButton(R.string.ok) { dialog, which -> resetData() }
                .setNegativeButton(R.string.cancel, null)
                .show()
    }

    private fun resetData() {
        showProgressDialog(getString(R.string.waiting))
        subscriptions.add(dataProvider
                .dataManagementService
                .reset()
                .subscribe({ }, { hideProgress(); showMessage(it.message) }) {
                    hideProgress()
                    Toast.makeText(this@DataManagementActivity, R.string.data_was_deleted, Toast.LENGTH_SHORT).show()
                })
    }

    private fun saveBackup() {
        showProgressDialog(getString(R.string.waiting))
        // nextBackupFile is evaluated when the tap builds the chain, so the file name is fixed
        // before the backup starts.
        subscriptions.add(dataProvider
                .backupRepository
                .createBackup(nextBackupFile())
                .subscribe({ }, { hideProgress(); showMessage(it.message) }) {
                    hideProgress()
                    Toast.makeText(this@DataManagementActivity, R.string.backup_was_saved, Toast.LENGTH_SHORT).show()
                    // Reloads the list so that the newly written file appears.
                    loadBackups()
                })
    }

    override fun onPause() {
        val prefs = MoneyApp.getInstance().appPreferences
        val text = autoBackupCountView.text.toString()
        // Blank or invalid input falls back to 10 kept backups
        if (text.isBlank()) {
            prefs.autoBackupCount = 10
        } else {
            try {
                // Example: "5" stores 5 and "abc" throws, so 10 is stored. "-3" parses, and -3 is
                // stored unchanged.
                prefs.autoBackupCount = Integer.parseInt(text)
            } catch (e: Exception) {
                prefs.autoBackupCount = 10
            }

        }
        // Rewrites the field with the stored number, so invalid text is replaced by the fallback
        // 10 the user will see.
        showAutoBackupCount()
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // An empty result array, as when the request is cancelled, or a denial does nothing;
            // other request codes go to super.
            RequestCodes.openFolder -> if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickBackupFolder()
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    companion object {

        /**
         * Starts this screen from any context with a plain explicit intent and no extras.
         */
        fun start(context: Context) {
            val intent = Intent(context, DataManagementActivity::class.java)
            context.startActivity(intent)
        }
    }
}
