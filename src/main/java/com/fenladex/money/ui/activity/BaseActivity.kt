package com.fenladex.money.ui.activity

import android.app.AlertDialog
import android.app.Fragment
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Toast
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.DataManager
import com.fenladex.money.ui.RequestCodes
import com.google.android.gms.analytics.HitBuilders

/**
 * The tag prefixes the action of error events sent by showError.
 */
abstract class BaseActivity(private val tag: String) : android.support.v7.app.AppCompatActivity() {

    /** Subscriptions that are unsubscribed when the activity is destroyed */
    private var compositeSubscription: rx.subscriptions.CompositeSubscription? = null

    /**
     * Valid only between onCreate and onDestroy; outside that window the !! throws.
     */
    val subscriptions: rx.subscriptions.CompositeSubscription
        get() = compositeSubscription!!

    /** true if lock screen should not be displayed on next resume */
    private var suppressLock = false

    /** currently used progress dialog */
    private var progressDialog: ProgressDialog? = null

    /** reference for toolbar */
    protected var toolbar: Toolbar? = null
        private set

    protected val app: MoneyApp
        get() = MoneyApp.getInstance()

    val dataProvider: DataManager
        get() = MoneyApp.getInstance().database

    /**
     * Shows error to user
     *
     * @param message   error text
     * @param okListener   listener for the OK button
     */
    /**
     * Shows a short message to the user
     */
    fun showMessage(message: String?) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Shows a short message to the user, as showMessage does (the template editors call it so)
     */
    fun toast(message: String?) = showMessage(message)

    fun showError(message: String?, okListener: DialogInterface.OnClickListener? = null) {
        trackEvent("error", tag + " :", message)
        val builder = AlertDialog.Builder(this)
            .setTitle(getString(R.string.error))
            .setMessage(if (message == null) "" else message!!)
            .setPositiveButton(R.string.ok, okListener)
        builder.show()
    }

    /**
     * Shows dialog about exported file
     *
     * @param message - file where data was saved
     * @param dismissListener - dialog dismiss listener
     */
    fun showDataSaved(message: String?, dismissListener: DialogInterface.OnDismissListener?) {
        val string = getString(R.string.data_was_saved_to, if (message == null) "" else message!!)
        val builder = AlertDialog.Builder(this)
            .setTitle(getString(R.string.app_name))
            .setMessage(string)
            .setPositiveButton(R.string.ok, null)
            .create()
        if (dismissListener != null) {
            builder.setOnDismissListener(dismissListener)
        }
        builder.show()
    }

    protected fun replaceFragment(id: Int, f: Fragment, tag: String) {
        val fm = fragmentManager
        val transaction = fm.beginTransaction()
        transaction.setCustomAnimations(R.animator.fragment_enter, R.animator.fragment_exit)
        transaction.replace(id, f, tag)
        transaction.commit()
    }

    /**
     * Shows (and creates if needed) progress dialog with indeterminate progress
     * @param message   message in dialog
     */
    fun showLoading(message: String) {
        // Does nothing while a dialog exists; the existing message is not updated.
        if (progressDialog == null) {
            val dialog = ProgressDialog.show(this, null, message, true, false)
            progressDialog = dialog
        }
    }

    /**
     * Sends event to Google analytics servers
     * @param category  category of event
     * @param action    action name
     * @param label     label
     */
    protected fun trackEvent(category: String, action: String, label: String?) {
        val tracker = MoneyApp.getInstance().tracker
        tracker.setScreenName(javaClass.getName())
        val hitBuilder = HitBuilders.EventBuilder()
            .setCategory(category)
            .setAction(action)
            .setLabel(label?:"")
            .build()
        tracker.send(hitBuilder)
    }

    /**
     * updates progress for currently shown progress dialog
     * @param progress  progress
     * @param max       max value
     */
    fun updateProgress(progress: Int, max: Int) {
        // Switches the dialog to determinate mode. Without a dialog the call is ignored.
        if (progressDialog != null) {
            progressDialog!!.isIndeterminate = false
            progressDialog!!.max = max
            progressDialog!!.progress = progress
        }
    }

    /**
     * Show un-cancelable progress message with specified text
     * @param message   message in dialog
     */
    fun showProgressDialog(message: String) {
        // Like showLoading, this call is ignored while a dialog is already shown.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(this)
            progressDialog!!.setMessage(message)
            progressDialog!!.setIndeterminate(true)
            progressDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            progressDialog!!.setCancelable(false)
            progressDialog!!.show()
        }
    }

    /**
     * Must be called by specified activity to setup toolbar
     */
    protected open fun setupToolbar() {
        toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        setupDrawer()
        if (toolbar != null && hasUpNavigation()) {
            toolbar!!.setNavigationIcon(R.drawable.ic_navigation_arrow_back)
            toolbar!!.setNavigationOnClickListener(View.OnClickListener { finish() })
        }
    }

    /** Hook for screens with a navigation drawer, called once the toolbar is set up */
    protected open fun setupDrawer() {
    }

    /** True if the toolbar shows the up arrow that closes the screen */
    protected open fun hasUpNavigation(): Boolean = true

    /**
     * Saves last moment in app when user works with it.
     * It is used to show lock screen if session was out
     */
    protected open fun saveLastActiveTime() {
        MoneyApp.getInstance().appPreferences.lastActiveTime = System.currentTimeMillis()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCodes.passwordRequest()) {
            // Any result other than OK from the password screen closes this activity.
            if (resultCode != android.support.v7.app.AppCompatActivity.RESULT_OK) {
                finish()
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        compositeSubscription = rx.subscriptions.CompositeSubscription()
    }

    override fun onDestroy() {
        // unsubscribe from all rx subscriptions
        if (compositeSubscription != null) {
            // The field is set to null after release, so subscriptions throws if used after
            // destroy.
            compositeSubscription!!.unsubscribe()
            compositeSubscription = null
        }

        super.onDestroy()
    }

    override fun onPause() {
        // save last active time unless the password screen is being shown
        if (!suppressLock) {
            saveLastActiveTime()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Cleared on every resume. showLockScreen sets it again if the lock is shown.
        suppressLock = false
        if (!isUnlocked()) {
            showLockScreen()
        }
    }

    /**
     * Returns true if no password is set or the last activity was recent enough
     */
    protected open fun isUnlocked(): Boolean {
        val prefs = MoneyApp.getInstance().appPreferences
        if (prefs.passwordHash != null) {
            val lastActiveTime = prefs.lastActiveTime
            // A missing last active time counts as locked. Otherwise the screen stays unlocked
            // only while less than lockTimeout has passed.
            return lastActiveTime != null && System.currentTimeMillis() - lastActiveTime < RequestCodes.lockTimeout()
        }
        return true
    }

    /**
     * Hides currently shown progress dialog
     */
    fun hideProgress() {
        if (progressDialog != null) {
            // Resets the field so the next show call creates a new dialog.
            progressDialog!!.cancel()
            progressDialog = null
        }
    }

    private fun showLockScreen() {
        // Set before launching, so the onPause that follows does not save the time.
        suppressLock = true
        PasswordActivity.start(this, RequestCodes.passwordRequest())
    }
}
