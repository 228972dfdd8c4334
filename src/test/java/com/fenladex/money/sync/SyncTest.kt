/*
 * Exercises Dropbox sync end to end under Robolectric. Each test gets a new DropboxStandIn that
 * accepts one token, opens the sync screen from app start and connects through
 * DropboxConnectActivity. It then runs SyncService by hand on the intent the screen started. The
 * helpers keep one order: completeFirstStart adds the starting data, openSync finds the
 * SyncFragment, connect types a key and hands the connect screen's result to the main screen, and
 * runRequestedSync picks the startSync request out of the started services. Assertions read the
 * database through its DAOs and the server's files through dropbox.file or a second DropboxClient.
 */
package com.fenladex.money.sync

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fenladex.money.AppStart
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.standin.DropboxStandIn
import com.fenladex.money.sync.dropbox.DropboxClient
import com.fenladex.money.ui.activity.DropboxConnectActivity
import com.fenladex.money.ui.fragment.SyncFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.util.Date

/** Dropbox sync against the Dropbox stand-in, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {

    /**
     * The only key DropboxStandIn is built to accept; any other key, such as the one in
     * badTokenIsReported, is refused.
     */
    private val token = "good-token"
    private lateinit var dropbox: DropboxStandIn
    private val app get() = MoneyApp.getInstance()
    private val db get() = app.database

    /**
     * A new DropboxStandIn for each test, closed after it by stopDropbox.
     */
    @Before
    fun startDropbox() {
        dropbox = DropboxStandIn(token)
    }

    @After
    fun stopDropbox() = dropbox.close()

    private fun openSync(): Pair<Activity, SyncFragment> {
        val main = AppStart.launch("SYNC")
        // The cast throws if the content frame holds another fragment, which fails the test at
        // once.
        return main to main.fragmentManager.findFragmentById(R.id.content_frame) as SyncFragment
    }

    /** Connect on the sync screen with [key]; returns the connect screen after its button was pressed. */
    private fun connect(main: Activity, sync: SyncFragment, key: String): Activity {
        sync.view!!.findViewById<View>(R.id.connect_btn).performClick()
        val screen = AppStart.follow(main)
        assertTrue(screen is DropboxConnectActivity)
        screen.findViewById<EditText>(R.id.token).setText(key)
        screen.findViewById<View>(R.id.connect_btn).performClick()
        ShadowLooper.idleMainLooper()
        // Only a finished connect screen hands its result to the main screen, matched by the
        // intent it was started with; a refused key leaves it open with nothing delivered.
        if (screen.isFinishing) shadowOf(main).receiveResult(screen.intent, shadowOf(screen).resultCode, null)
        // A second idle lets the work started by that result finish before the caller looks at the
        // folder or the sync layout.
        ShadowLooper.idleMainLooper()
        return screen
    }

    private fun connected(): Pair<Activity, SyncFragment> {
        AppStart.completeFirstStart()
        val (main, sync) = openSync()
        assertTrue(connect(main, sync, token).isFinishing)
        return main to sync
    }

    private fun addExpense(amount: Double) {
        val account = db.accountRepository.accountsFor(false, false, false).first()
        val category = db.categoryRepository.getCategories(0).toBlocking().single().first()
        db.transactionManager.newBuilder().withType(0).withSourceAccountId(account.id).withAmount(amount)
                .withCategoryId(category.id).withDate(java.util.Date()).observe().toBlocking().single()
    }

    /**
     * Name and currency, sorted, so lists taken before and after a reset compare without regard to
     * row order.
     */
    private fun accounts() = db.accountRepository.accountsFor(false, false, false).map { "${it.name} ${it.currencyCode}" }.sorted()

    /**
     * Each row becomes amount, account name and category name, with the text null for a row
     * without a category.
     */
    private fun transactions() = db.daoSession.transactionDao.loadAll()
            .map { "${it.amount} ${db.daoSession.accountDao.load(it.sourceAccountId).name} ${it.categoryId?.let { c -> db.daoSession.categoryDao.load(c).name }}" }

    /** Runs the sync service for the sync request that the screen sent. */
    private fun runRequestedSync() {
        val shadowApp = shadowOf(app)
        var request: Intent?
        do {
            // Each call pops one queued service intent, so requests with other actions are dropped
            // on the way.
            request = shadowApp.nextStartedService
        } while (request != null && request.action != "startSync")
        // request!! throws if no startSync request was queued; startCommand passes flags 0 and
        // start id 1.
        Robolectric.buildService(SyncService::class.java, request!!).create().startCommand(0, 1)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun syncUploadsDataAndBringsItBackAfterReset() {
        AppStart.completeFirstStart()
        addExpense(12.5)
        // A renewed plan: the plan's next is the plan of the following period.
        val plans = db.budgetPlanRepository
        val next = plans.createBuilder().withName("Food").withLimit(100.0).withType(0).withStartDate(Date()).withEndDate(Date()).fetch()
        val plan = plans.createBuilder().withName("Food").withLimit(100.0).withType(0).withStartDate(Date()).withEndDate(Date())
                .withNextPlanId(next.id).fetch()
        val accounts = accounts()
        val transactions = transactions()
        val (main, sync) = openSync()
        assertEquals(View.VISIBLE, sync.view!!.findViewById<View>(R.id.without_sync_layout).visibility)

        val screen = connect(main, sync, token)
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(View.VISIBLE, sync.view!!.findViewById<View>(R.id.sync_layout).visibility)
        assertEquals(main.getString(R.string.connected_to_dropbox), sync.view!!.findViewById<TextView>(R.id.sync_type).text.toString())
        // The texts of all changes_ files in /money, joined into one string to search.
        val uploaded = dropbox.file("/money").listFiles()!!.filter { it.name.startsWith("changes_") }.joinToString { it.readText() }
        // Only the first word of each account name is searched, since substringBefore cuts at the
        // space before the currency code.
        accounts.forEach { assertTrue(it, uploaded.contains(it.substringBefore(' '))) }
        assertTrue(uploaded.contains("12.5"))
        // No lock file is left once the sync started by connecting has ended.
        assertFalse(dropbox.file("/money/lock").exists())
        // The plan's limit changes, its next plan stays the same, and the change is synced.
        plans.setPlanAmount(plan.id, 150.0).toBlocking().lastOrDefault(null)
        sync.view!!.findViewById<View>(R.id.sync_btn).performClick()
        runRequestedSync()

        // A reset as on a new install: no data and no sync settings; connecting takes the server's data.
        db.dataManagementService.reset().toBlocking().lastOrDefault(null)
        app.appPreferences.resetSyncSettings()
        assertTrue(accounts().isEmpty())
        val (main2, sync2) = openSync()
        assertTrue(connect(main2, sync2, token).isFinishing)
        assertEquals(accounts, accounts())
        assertEquals(transactions, transactions())

        // A new install (new device id) after its first start: the folder's data replaces the seed rows.
        val categories = db.daoSession.categoryDao.count()
        // lastOrDefault(null) blocks until the reset completes, even if it emits nothing.
        db.dataManagementService.reset().toBlocking().lastOrDefault(null)
        app.appPreferences.resetSyncSettings()
        app.appPreferences.isFirstStart = true
        // Besides the sync settings, the whole sync preferences file is cleared before the first
        // start runs again.
        app.getSharedPreferences("sync", 0).edit().clear().commit()
        AppStart.completeFirstStart()
        val (main3, sync3) = openSync()
        assertTrue(connect(main3, sync3, token).isFinishing)
        assertEquals(accounts, accounts())
        // Equal to the count taken before this reset, so this first start's seed categories were
        // not added on top of the folder's.
        assertEquals(categories, db.daoSession.categoryDao.count())
        assertEquals(transactions, transactions())
        // single demands exactly one plan with a next plan; its 150 limit shows the synced change
        // came back, and its next plan still holds 100.
        val renewed = db.daoSession.budgetPlanDao.loadAll().single { it.next != null }
        assertEquals(150.0, renewed.limit, 0.0)
        assertEquals(100.0, db.daoSession.budgetPlanDao.load(renewed.next).limit, 0.0)
    }

    @Test
    fun changeUploadedByAnotherDeviceArrivesAtNextSync() {
        val (_, sync) = connected()
        // Another device adds an account: it uploads its batch and the new state through Dropbox.
        val other = DropboxClient(token)
        val mapper = ObjectMapper()
        val state = mapper.readTree(other.readText("/money/state.json")) as ObjectNode
        // The other device uses nextId as the global id of its new account and, below, raises
        // nextId by one.
        val id = state["nextId"].asLong()
        val batches = state["batches"] as ArrayNode
        // The new batch is numbered one above the highest in state.json; maxOf throws on an empty
        // list, so connecting must have uploaded at least one batch.
        val number = batches.maxOf { it["number"].asLong() } + 1
        other.upload("/money/changes_$number.json", """{"device":"other","changes":[{"id":$id,"action":0,"type":0,"localId":7,
            "object":{"globalId":$id,"type":0,"name":"Travel card","color":"#3366CC","currencyCode":"CHF","skipInBalance":false,"deleted":false}}]}""")
        // The batch entry names the device and the last id and type in the change file just
        // uploaded.
        batches.addObject().put("number", number).put("device", "other").put("lastId", id).put("lastType", 0)
        state.put("nextId", id + 1)
        other.upload("/money/state.json", state.toString())

        sync.view!!.findViewById<View>(R.id.sync_btn).performClick()
        runRequestedSync()
        assertTrue(accounts().contains("Travel card CHF"))
        assertNotEquals(0L, app.appPreferences.lastSyncTime)
        assertFalse(app.syncManager.status.isActive)
    }

    @Test
    fun disconnectClearsSyncState() {
        val (main, sync) = connected()
        // After connecting, every account has a global id, which the disconnect below must clear.
        assertTrue(db.daoSession.accountDao.loadAll().all { it.globalId != null })

        shadowOf(main).clickMenuItem(R.id.disconnect_sync)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()

        assertFalse(app.syncManager.isConnected)
        assertTrue(app.appPreferences.syncToken.isNullOrEmpty())
        assertTrue(db.daoSession.accountDao.loadAll().all { it.globalId == null && it.synced == null })
        assertEquals(0L, db.daoSession.syncLogDao.count())
        assertEquals(View.VISIBLE, sync.view!!.findViewById<View>(R.id.without_sync_layout).visibility)
        // Drains the started services; the last one must be the stopSync request.
        val services = generateSequence { shadowOf(app).nextStartedService }.toList()
        assertEquals("stopSync", services.last().action)
    }

    @Test
    fun badTokenIsReported() {
        AppStart.completeFirstStart()
        val (main, sync) = openSync()
        val screen = connect(main, sync, "wrong-token")
        assertFalse(screen.isFinishing)
        val error = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(main.getString(R.string.error), error.title.toString())
        assertTrue(error.message.toString(), error.message.toString().contains("invalid_access_token"))
        assertFalse(app.syncManager.isConnected)

        // A token revoked after connecting: the next sync fails and leaves a sync error note.
        assertTrue(connect(main, sync, token).isFinishing)
        // The same main and sync screens are reused; removing the key from the server's tokens
        // makes the next sync's requests with it fail.
        dropbox.tokens.remove(token)
        sync.view!!.findViewById<View>(R.id.sync_btn).performClick()
        runRequestedSync()
        val notes = db.daoSession.noteDao.loadAll().filter { it.ref == "sync_error" }
        // Exactly one sync_error note, holding the server's error text.
        assertEquals(1, notes.size)
        assertTrue(notes[0].description, notes[0].description.contains("invalid_access_token"))
        assertFalse(app.syncManager.status.isActive)
    }
}
