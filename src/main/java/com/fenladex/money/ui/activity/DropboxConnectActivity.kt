package com.fenladex.money.ui.activity

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.fenladex.money.R
import com.fenladex.money.sync.SyncManager
import rx.Observable

/**
 * Connects sync to Dropbox. It stands in for the Dropbox sign-in: the user pastes an access token
 * of a Dropbox app, the app checks it with Dropbox and stores it, and the first sync runs. The
 * screen returns RESULT_OK once that sync is done; on an error it stays open and shows it.
 */
class DropboxConnectActivity : BaseActivity("DropboxConnectActivity") {

    private lateinit var tokenView: EditText
    private lateinit var tokenErrorView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dropbox_connect)
        setupToolbar()

        tokenView = findViewById<View>(R.id.token) as EditText
        tokenErrorView = findViewById<View>(R.id.token_error)
        findViewById<View>(R.id.connect_btn).setOnClickListener { connect() }
    }

    private fun connect() {
        val token = tokenView.text.toString().trim()
        if (token.isEmpty()) {
            tokenErrorView.visibility = View.VISIBLE
            return
        }
        tokenErrorView.visibility = View.GONE

        showProgressDialog(getString(R.string.waiting))
        // A token Dropbox does not accept fails the check with an error; a good one tells whether
        // the sync folder is there already.
        subscriptions.add(dataProvider.syncRepository.verifyToken(token)
                .concatMap { hasData -> firstSync(token, hasData) }
                .subscribe({ progress -> updateProgress(progress.first, progress.second) }, { error ->
                    hideProgress()
                    showError(error.message)
                }) {
                    hideProgress()
                    setResult(Activity.RESULT_OK)
                    finish()
                })
    }

    /**
     * Stores the token and syncs: data already in Dropbox is brought to this device, otherwise this
     * device's data becomes the first copy in Dropbox. Emits progress as Pair(done, total).
     */
    private fun firstSync(token: String, hasData: Boolean): Observable<Pair<Int, Int>> {
        val syncType = SyncManager.SyncType.dropboxType()
        return if (hasData) {
            dataProvider.syncRepository.syncFromServer(syncType, token)
        } else {
            dataProvider.syncRepository.syncWithBackup(syncType, token)
        }
    }

    companion object {

        fun startForResult(fragment: Fragment, requestCode: Int) {
            fragment.startActivityForResult(Intent(fragment.activity, DropboxConnectActivity::class.java), requestCode)
        }
    }
}
