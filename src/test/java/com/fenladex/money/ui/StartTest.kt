/*
 * Robolectric tests that drive the app's screens as a user would: first-start setup with a chosen
 * currency, the home screen after setup, switching sections from the navigation list, setting a
 * password and unlocking, and acting on a home alert. Each test checks the screens against state
 * read through the app singleton's preferences and database. The helpers find what a screen shows:
 * texts collects visible text, row forces a layout so a list row's view holder can be looked up,
 * and fragmentIn gives the section shown in the main activity. After a click, the main looper is
 * idled or pending fragment transactions are run, so that posted work and fragment changes land
 * before the asserts.
 */
package com.fenladex.money.ui

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.support.v7.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.fenladex.money.AppStart
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.ui.activity.BudgetPlanActivity
import com.fenladex.money.ui.activity.FirstStartActivity
import com.fenladex.money.ui.activity.MainActivity
import com.fenladex.money.ui.activity.PasswordActivity
import com.fenladex.money.ui.activity.PasswordManagementActivity
import com.fenladex.money.ui.fragment.AccountsFragment
import com.fenladex.money.ui.fragment.BudgetFragment
import com.fenladex.money.ui.fragment.HomeFragment
import com.fenladex.money.ui.fragment.TagsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartTest {

    /**
     * Read on each use, so a test sees whatever instance getInstance returns at that moment rather
     * than one captured when the test object was built.
     */
    private val prefs get() = MoneyApp.getInstance().appPreferences
    private val db get() = MoneyApp.getInstance().database

    /** Texts of the visible TextViews under [view], in order. */
    private fun texts(view: View): List<String> = when {
        // A hidden or gone view is skipped along with everything under it, so the list holds only
        // text whose views are all marked visible.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        // Children are walked depth first in index order, so texts come out in the order of the
        // view tree.
        view is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The view of row [position] of [list], laid out as on a screen. */
    private fun row(list: RecyclerView, position: Int): View {
        // Scrolling first puts the wanted row among those bound; the measure (unspecified size)
        // and the layout at 1000 by 10000 px then create the holders, without which
        // findViewHolderForAdapterPosition returns null and the !! throws.
        list.scrollToPosition(position)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 10000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun fragmentIn(main: Activity) = main.fragmentManager.findFragmentById(R.id.content_frame)

    @Test
    fun firstStartGoesThroughSetupToMainScreenWithChosenCurrency() {
        val setup = AppStart.launch()
        assertTrue(setup is FirstStartActivity)
        // Opening the picker posts work, so the looper is idled before the fragment tagged
        // "dialog" is looked up.
        setup.findViewById<View>(R.id.main_currency_container).performClick()
        ShadowLooper.idleMainLooper()
        val list = setup.fragmentManager.findFragmentByTag("dialog").view!!.findViewById<RecyclerView>(R.id.list)
        // The short list does not name every currency: "show all" (last row) swaps in the full list.
        row(list, list.adapter!!.itemCount - 1).findViewById<View>(R.id.show_all_btn).performClick()
        // This takes the full list to be in the order of getAllCurrencies, so CHF's index there is
        // also its row; if CHF were absent, indexOfFirst would give -1 and row would fail.
        val all = MoneyApp.getInstance().currencyManager.getAllCurrencies()
        val chf = all.indexOfFirst { it.code == "CHF" }
        row(list, chf).findViewById<View>(R.id.name).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(all[chf].format(), setup.findViewById<TextView>(R.id.main_currency).text.toString())

        // Besides moving on, Next is expected to store the choice, clear the first-start flag and
        // seed at least one account.
        setup.findViewById<View>(R.id.next_btn).performClick()
        val main = AppStart.follow(setup)
        assertTrue(main is MainActivity)
        assertTrue(setup.isFinishing)
        assertEquals("CHF", prefs.mainCurrencyCode)
        assertFalse(prefs.isFirstStart)
        assertTrue(db.accountRepository.accountsFor(false, false, false).isNotEmpty())
    }

    @Test
    fun laterStartShowsHomeWithSeededAccountsTotal() {
        AppStart.completeFirstStart()
        val main = AppStart.launch()
        assertTrue(main is MainActivity)
        val home = fragmentIn(main)
        assertTrue(home is HomeFragment)
        val shown = texts(home!!.view!!)
        // A null balanceInMain counts as 0 in the expected total, which is formatted in the main
        // currency and wrapped in total_pattern, as the home screen should show it.
        val accounts = db.accountRepository.accountsFor(false, true, true)
        for (account in accounts) assertTrue(account.name, shown.contains(account.name))
        val total = LabelFormatter.formatAmount(accounts.sumOf { it.balanceInMain?.toDouble() ?: 0.0 },
                prefs.mainCurrencyCode)
        assertTrue(shown.toString(), shown.contains(main.getString(R.string.total_pattern, total)))
    }

    @Test
    fun startWithSectionActionAndNavigationListShowSections() {
        AppStart.completeFirstStart()
        // The "TAGS" argument is expected to open the main screen straight on the Tags section
        // instead of Home.
        val main = AppStart.launch("TAGS")
        assertTrue(fragmentIn(main) is TagsFragment)

        // The list's rows: HOME, ACCOUNTS, CATEGORIES, TAGS, TRANSACTIONS, BUDGET, ...
        val list = main.fragmentManager.findFragmentById(R.id.partial_list).view as RecyclerView
        row(list, 5).findViewById<View>(R.id.list_item).performClick()
        // A click replaces the fragment through a transaction, which is run here so the content
        // frame holds the new section before it is checked.
        main.fragmentManager.executePendingTransactions()
        assertTrue(fragmentIn(main) is BudgetFragment)
        assertEquals(main.getString(NavigationSection.BUDGET.title), main.title.toString())
        // The marker is judged active by having any background at all.
        assertTrue(row(list, 5).findViewById<View>(R.id.active_marker).background != null)
        row(list, 1).findViewById<View>(R.id.list_item).performClick()
        main.fragmentManager.executePendingTransactions()
        assertTrue(fragmentIn(main) is AccountsFragment)
    }

    @Test
    fun passwordSetThroughSettingsLocksTheAppAndOnlyTheRightOneOpensIt() {
        val main = AppStart.completeFirstStart() as MainActivity
        main.showSection(NavigationSection.SETTINGS)
        main.fragmentManager.executePendingTransactions()
        fragmentIn(main)!!.view!!.findViewById<View>(R.id.password).performClick()
        val manage = AppStart.follow(main) as PasswordManagementActivity
        // With no password stored yet, the clear button is hidden; it shows only after a password
        // is set.
        assertEquals(View.GONE, manage.findViewById<View>(R.id.clear_btn).visibility)

        manage.findViewById<View>(R.id.set_btn).performClick()
        // set_btn starts PasswordActivity for a result; the test builds that activity from the
        // same intent and later hands its result back with receiveResult, because Robolectric does
        // not pass results between activities by itself.
        val setIntent = shadowOf(manage).nextStartedActivity
        val setup = Robolectric.buildActivity(PasswordActivity::class.java, setIntent).setup().get()
        setup.findViewById<EditText>(R.id.password_text).setText("1234")
        setup.findViewById<EditText>(R.id.repeat_password_text).setText("12345")
        setup.findViewById<View>(R.id.ok_btn).performClick()
        // Mismatched entries (1234 and 12345) keep the screen open and store no hash.
        assertFalse(setup.isFinishing)
        assertNull(prefs.passwordHash)
        setup.findViewById<EditText>(R.id.repeat_password_text).setText("1234")
        setup.findViewById<View>(R.id.ok_btn).performClick()
        assertTrue(setup.isFinishing)
        shadowOf(manage).receiveResult(setIntent, Activity.RESULT_OK, null)
        assertEquals(View.VISIBLE, manage.findViewById<View>(R.id.clear_btn).visibility)

        // Later, after the lock timeout, the app asks for the password.
        prefs.lastActiveTime = System.currentTimeMillis() - RequestCodes.lockTimeout() - 1000
        // Back on the lock screen leaves the app locked.
        val unanswered = AppStart.launch()
        // The explicit pause completes leaving the lock screen, so the next launch checks that
        // backing out did not unlock the app.
        unanswered.onBackPressed()
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(unanswered)
        val lock = AppStart.launch()
        assertTrue(lock is PasswordActivity)
        val field = lock.findViewById<EditText>(R.id.password_text)
        field.setText("4321")
        // A wrong password sent with the Done action keeps the lock open and shows the error.
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE)
        assertFalse(lock.isFinishing)
        assertEquals(View.VISIBLE, lock.findViewById<View>(R.id.password_error).visibility)
        // The right password is accepted as soon as it is typed, with no Done action, and the lock
        // then finishes with RESULT_OK.
        field.setText("1234")
        assertTrue(lock.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(lock).resultCode)
    }

    @Test
    fun homeAlertOpensItsScreenAndIsDismissed() {
        val main = AppStart.completeFirstStart() as MainActivity
        // A note added while the app runs shows once the screen refreshes (as after a sync).
        db.noteRepository.addNote("Budget Food is over", "budget_5")
        // In this test, calling onStopped is what refreshes the home screen so it picks up the new
        // note.
        main.onStopped()
        val home = fragmentIn(main)!!.view!!
        val row = home.findViewById<View>(R.id.items_container)
        assertTrue(texts(home).toString(), texts(row).contains("Budget Food is over"))

        row.findViewById<View>(R.id.list_item).performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(BudgetPlanActivity::class.java.name, opened.component!!.className)
        assertEquals(5L, opened.getLongExtra(RequestCodes.planIdExtra, -1))

        // Clearing takes effect once the looper runs: the note leaves the database and the row
        // stops showing it.
        row.findViewById<View>(R.id.clear_btn).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(db.noteRepository.getAllNotes().isEmpty())
        assertFalse(texts(row).contains("Budget Food is over"))
    }
}
