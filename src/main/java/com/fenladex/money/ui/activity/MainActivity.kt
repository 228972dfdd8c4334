package com.fenladex.money.ui.activity

import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.fenladex.money.R
import com.fenladex.money.sync.SyncService
import com.fenladex.money.sync.SyncStateListener
import com.fenladex.money.ui.NavigationSection
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.fragment.AccountsFragment
import com.fenladex.money.ui.fragment.BudgetFragment
import com.fenladex.money.ui.fragment.CategoriesFragment
import com.fenladex.money.ui.fragment.DebtsFragment
import com.fenladex.money.ui.fragment.DonationFragment
import com.fenladex.money.ui.fragment.HomeFragment
import com.fenladex.money.ui.fragment.MainPartialListFragment
import com.fenladex.money.ui.fragment.ReportsFragment
import com.fenladex.money.ui.fragment.SettingsFragment
import com.fenladex.money.ui.fragment.SyncFragment
import com.fenladex.money.ui.fragment.TagsFragment
import com.fenladex.money.ui.fragment.TransactionsFragment

/**
 * The main screen: the app's sections (NavigationSection) as a list of icons at the side, and the
 * fragment of the chosen section beside it. The toolbar shows the section's title.
 */
class MainActivity : BaseActivity("MainActivity"), SyncStateListener {

    /**
     * A section fragment shown here. The activity asks it to load its data again once a sync has
     * finished, since the sync may have changed any of it.
     */
    interface ActivityFragmentListener {
        fun refresh()
    }

    companion object {
        /**
         * Opens the main screen on the given section. With a null section a new screen shows Home,
         * and a main screen already open keeps its section.
         */
        fun start(context: Context, section: NavigationSection?) {
            val intent = Intent(context, MainActivity::class.java)
            // An open main screen is brought back and gets the section through onNewIntent.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (section != null) {
                intent.putExtra(RequestCodes.screenKey, section.name)
            }
            context.startActivity(intent)
        }

        private fun readSection(intent: Intent): NavigationSection? {
            return NavigationSection.finder.fromName(intent.getStringExtra(RequestCodes.screenKey))
        }
    }

    private val listeners = ArrayList<ActivityFragmentListener>()

    /** The section shown; null only until onCreate shows the first one */
    private var section: NavigationSection? = null

    /** The side list, which the layout holds */
    private val partialList: MainPartialListFragment
        get() = fragmentManager.findFragmentById(R.id.partial_list) as MainPartialListFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setupToolbar()

        val savedSection = savedInstanceState?.getString(RequestCodes.screenKey)
        if (savedSection == null) {
            showSection(readSection(intent) ?: NavigationSection.HOME)
        } else {
            // The fragment manager has put the section's fragment back already.
            markSection(NavigationSection.finder.fromName(savedSection)!!)
        }

        val syncManager = app.syncManager
        syncManager.status.addListener(this)
        if (syncManager.isConnected) {
            onSyncConnected()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val newSection = readSection(intent)
        if (newSection != null) {
            showSection(newSection)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(RequestCodes.screenKey, section!!.name)
    }

    override fun onDestroy() {
        app.syncManager.status.removeListener(this)
        super.onDestroy()
    }

    /** The side list takes the place of up navigation. */
    override fun hasUpNavigation(): Boolean = false

    /**
     * Shows the section's fragment, its title and its mark in the side list. The section already
     * shown is left as it is.
     */
    fun showSection(section: NavigationSection) {
        if (section != this.section) {
            markSection(section)
            replaceFragment(R.id.content_frame, createFragment(section), section.name)
        }
    }

    private fun markSection(section: NavigationSection) {
        this.section = section
        setTitle(section.title)
        partialList.setSection(section)
    }

    private fun createFragment(section: NavigationSection): Fragment {
        return when (section) {
            NavigationSection.HOME -> HomeFragment.create()
            NavigationSection.ACCOUNTS -> AccountsFragment.createFragment()
            NavigationSection.CATEGORIES -> CategoriesFragment.newInstance()
            NavigationSection.TRANSACTIONS -> TransactionsFragment.create()
            NavigationSection.BUDGET -> BudgetFragment.newFragment()
            NavigationSection.DEBTS -> DebtsFragment.createFragment()
            NavigationSection.REPORTS -> ReportsFragment.factory.newInstance()
            NavigationSection.SYNC -> SyncFragment.create()
            NavigationSection.SETTINGS -> SettingsFragment.factory.newInstance()
            NavigationSection.TAGS -> TagsFragment.newInstance()
            NavigationSection.DONATION -> DonationFragment.create()
        }
    }

    fun addListener(listener: ActivityFragmentListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: ActivityFragmentListener) {
        listeners.remove(listener)
    }

    //region Progress

    /**
     * Shows a sync started from Home: a progress dialog with the title, which updateProgress
     * fills and hideProgress closes.
     */
    fun showHomeSyncProgress(title: String) {
        showProgressDialog(title)
    }

    /**
     * Shows a sync started from the sync section: a progress dialog with the title, which
     * updateSyncProgress fills and hideProgress closes.
     */
    fun showSyncProgress(title: String) {
        showProgressDialog(title)
    }

    /** Shows how many of the sync's steps are done. */
    fun updateSyncProgress(progress: Int, max: Int) {
        updateProgress(progress, max)
    }

    /**
     * Shows a spinning progress that can't be dismissed, for work with no steps to count;
     * hideProgress closes it.
     */
    fun showBlockingProgress(title: String) {
        showLoading(title)
    }

    //endregion

    /**
     * With a sync connection the sync service runs in the background and syncs whenever it is
     * due.
     */
    fun onSyncConnected() {
        startService(Intent(this, SyncService::class.java))
    }

    //region SyncStateListener
    override fun onStarted() {
    }

    override fun onProgress(current: Int, total: Int) {
    }

    override fun onStopped() {
        // A copy, so a fragment may come or go while the others refresh.
        for (listener in ArrayList(listeners)) {
            listener.refresh()
        }
    }
    //endregion
}
