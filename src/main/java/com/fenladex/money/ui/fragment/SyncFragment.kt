/*
 * Shows sync settings and status, and lets the user connect, sync and disconnect. When the sync
 * manager reports a connection, the sync layout with its log and controls is shown; otherwise a
 * connect prompt is shown and the sync service is asked to stop. A switch chooses automatic or
 * manual sync, and a period spinner writes its position straight to preferences. Starting a sync
 * registers this fragment as a listener on the sync status, so progress callbacks drive the main
 * activity's progress display until the listener is removed after the run stops. Repository
 * subscriptions go into `subscriptions`.
 */
package com.fenladex.money.ui.fragment

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.MoneyAppPreferences
import com.fenladex.money.sync.SyncService
import com.fenladex.money.sync.SyncManager
import com.fenladex.money.sync.SyncStateListener
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.activity.DropboxConnectActivity

class SyncFragment : MainActivityFragment(), SyncStateListener {

    companion object {
        fun create() = SyncFragment()

        /**
         * Stores the spinner position itself as `syncPeriod`, so index 0 is the one-per-day label,
         * 1 one-per-hour and 2 one-per-ten-minutes. The same number is passed back to
         * `setSelection`, so the label order in `onViewCreated` must match the stored values.
         */
        class PeriodSelectedListener internal constructor(private val settings: MoneyAppPreferences) : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
                settings.syncPeriod = position
            }

            // With nothing selected, the stored period is left as it was.
            override fun onNothingSelected(adapterView: AdapterView<*>) {

            }
        }
    }

    /**
     * These views are assigned in `onViewCreated`. The later `!!` uses rely on that having run and
     * the view still existing.
     */
    private var syncLayout: View? = null
    private var withoutSyncLayout: View? = null

    private var syncTypeView: TextView? = null
    private var syncLog: TextView? = null
    private var syncPeriod: Spinner? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sync, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)

        view.findViewById<View>(R.id.connect_btn).setOnClickListener { connectToDropbox() }
        view.findViewById<View>(R.id.sync_btn).setOnClickListener { startSync() }

        syncLayout = view.findViewById(R.id.sync_layout)
        withoutSyncLayout = view.findViewById(R.id.without_sync_layout)

        syncTypeView = view.findViewById(R.id.sync_type) as TextView
        syncLog = view.findViewById(R.id.sync_log) as TextView

        val settings = MoneyApp.getInstance().appPreferences
        // The preference is stored as manual mode, so it is inverted here: `true` means automatic
        // sync, which is the switch's checked state.
        val autoSync = !settings.isManualSync
        val adapter = ArrayAdapter(activity, R.layout.fragment_sync_period_item, android.R.id.text1,
                listOf(getString(R.string.one_per_day), getString(R.string.one_per_hour), getString(R.string.one_per_ten_minutes)))
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_1)
        syncPeriod = view.findViewById(R.id.sync_period) as Spinner
        syncPeriod!!.setAdapter(adapter)
        // The selection is restored before the listener is attached, so restoring it does not go
        // through `PeriodSelectedListener`.
        syncPeriod!!.setSelection(settings.syncPeriod)
        syncPeriod!!.setOnItemSelectedListener(Companion.PeriodSelectedListener(settings))
        // The period can only be chosen while sync runs automatically
        syncPeriod!!.setVisibility(if (autoSync) View.VISIBLE else View.GONE)

        val syncModeDesc = view.findViewById(R.id.sync_mode_description) as TextView
        syncModeDesc.setText(if (autoSync) R.string.auto_mode else R.string.manual_mode)

        // The switch is checked when sync runs automatically
        val manualSyncSwitch = view.findViewById(R.id.manual_sync) as Switch
        manualSyncSwitch.setChecked(autoSync)
        // Each toggle updates the preference, the mode text and the spinner's visibility together,
        // so they stay in step with the initial state set above.
        manualSyncSwitch.setOnCheckedChangeListener { compoundButton, isChecked ->
            settings.isManualSync = !isChecked
            syncModeDesc.setText(if (isChecked) R.string.auto_mode else R.string.manual_mode)
            syncPeriod!!.setVisibility(if (isChecked) View.VISIBLE else View.GONE)
        }

        updateSyncState()
    }

    private fun connectToDropbox() {
        DropboxConnectActivity.startForResult(this, RequestCodes.DROPBOX_CONNECT)
    }

    private fun startSync() {
        val syncState = MoneyApp.getInstance().getSyncManager().getStatus()
        // The listener is added before `isActive` is checked, so a run that is already going still
        // reports progress here. In that case progress is shown at once and no second sync is
        // requested.
        syncState.addListener(this)
        if (syncState.isActive()) {
            getMainActivity().showSyncProgress(getString(R.string.sync_title))
        } else {
            SyncService.Companion.requestSync(activity)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the Dropbox connect result is handled. On success the menu is rebuilt, so the
        // disconnect item can appear, and the layouts are re-chosen.
        if (requestCode == RequestCodes.DROPBOX_CONNECT) {
            if (resultCode == Activity.RESULT_OK) {
                getMainActivity().invalidateOptionsMenu()
                updateSyncState()
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_sync, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        val syncManager = MoneyApp.getInstance().getSyncManager()
        // Disconnect is offered only while the sync manager reports a connection.
        menu.findItem(R.id.disconnect_sync).isVisible = syncManager.isConnected()
        super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.disconnect_sync) {
            showDisconnectDialog()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun updateSyncState() {
        val syncManager = MoneyApp.getInstance().getSyncManager()
        if (syncManager.isConnected()) {
            syncLayout!!.visibility = View.VISIBLE
            withoutSyncLayout!!.visibility = View.GONE
            // Only the Dropbox type sets a label; for any other type `syncTypeView` keeps whatever
            // text it had.
            if (syncManager.getSyncType() == SyncManager.SyncType.dropboxType()) {
                syncTypeView!!.setText(R.string.connected_to_dropbox)
            }
            loadSyncLog()
            // The main activity is notified every time the connected state is rendered, not only
            // on the first connection.
            getMainActivity().onSyncConnected()
        } else {
            syncLayout!!.visibility = View.GONE
            withoutSyncLayout!!.visibility = View.VISIBLE
            // With no connection the service is asked to stop, so no sync runs against a missing
            // account.
            SyncService.Companion.requestStop(activity)
        }
    }

    private fun loadSyncLog() {
        // The old log is cleared first, so stale text does not stay while the summary loads.
        syncLog!!.setText("")
        val syncLogSubscription = dataManager.syncRepository.observeErrorSummary().subscribe(
                { syncHistory ->
                    syncLog!!.setText(
                            if (syncHistory.length == 0) getString(R.string.no_data) else Html.fromHtml(syncHistory))
                },
                { error -> showMessage(error.message) })

        subscriptions.add(syncLogSubscription)
    }

    override fun onProgress(progress: Int, max: Int) {
        // Callbacks can arrive after the fragment is detached; in that case the activity is not
        // touched.
        if (!isDetached) {
            getMainActivity().updateSyncProgress(progress, max)
        }
    }

    override fun onStarted() {
        getMainActivity().showSyncProgress(getString(R.string.sync_title))
    }

    override fun onStopped() {
        if (!isDetached) {
            getMainActivity().hideProgress()
            loadSyncLog()
            // Removing the listener is posted to the view's message queue rather than done inside
            // this callback.
            syncLayout!!.post { MoneyApp.getInstance().getSyncManager().getStatus().removeListener(this@SyncFragment) }
        }
    }

    override fun refresh() {

    }

    private fun showDisconnectDialog() {
        // Only the positive button leads to `disconnect`; cancel just closes the dialog.
        AlertDialog.Builder(activity)
                .setTitle(R.string.continue_question)
                .setMessage(R.string.disconnect_sync_warning)
                .setPositiveButton(R.string.ok, { dialog, which -> disconnect() })
                .setNegativeButton(R.string.cancel, null)
                .show()
    }

    private fun disconnect() {
        getMainActivity().showBlockingProgress(getString(R.string.sync_title))

        // Items emitted by `resetSync` are ignored. On error, the blocking progress is hidden and
        // the message shown. On completion, the connection state is re-read to pick the layouts,
        // and the menu is rebuilt so the disconnect item follows `isConnected`.
        val disconnectSubscription = dataManager.syncRepository.resetSync().subscribe(
                { },
                { error ->
                    getMainActivity().hideProgress()
                    showMessage(error.message)
                },
                {
                    updateSyncState()
                    getMainActivity().hideProgress()
                    getMainActivity().invalidateOptionsMenu()
                })

        subscriptions.add(disconnectSubscription)
    }

}
