/*
 * Robolectric tests that drive the accounts section through its real screens. Each test completes
 * the first start, launches the section, clicks views and menu items, and then checks both what
 * the screens show and what the account repository holds. Results move between screens by hand:
 * returnResult feeds a finished screen's result code and intent into its caller, and
 * AppStart.follow takes the next started screen. Lists are measured and laid out before their rows
 * are read, because a RecyclerView has no child views until layout. After each step the main
 * looper is drained so that posted work has run before anything is asserted.
 */
package com.fenladex.money.accounts

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.fenladex.money.AppStart
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.dao.Account
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.activity.AccountActivity
import com.fenladex.money.ui.activity.CalculatorActivity
import com.fenladex.money.ui.activity.EditAccountActivity
import com.fenladex.money.ui.activity.SortingAccountsActivity
import com.woxthebox.draglistview.DragItemAdapter
import com.woxthebox.draglistview.DragListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AccountsTest {

    /**
     * A getter, so the database is read from MoneyApp on every use rather than captured once when
     * the test instance is built.
     */
    private val dm get() = MoneyApp.getInstance().database

    private fun idle() = ShadowLooper.idleMainLooper()

    /**
     * Blocks until the repository's observable emits; single() fails the test if it emits nothing
     * or emits more than once. The second argument is passed through as given.
     */
    private fun accounts(deleted: Boolean = false) = dm.accountRepository.getAccounts(deleted, true).toBlocking().single()

    /**
     * Searches the list fetched with deleted = true. The tests rely on it to find an account both
     * while it is deleted and after it is restored; first throws if no account has the name.
     */
    private fun account(name: String) = accounts(true).first { it.name == name }

    /** The app after its first start, on the accounts section. */
    private fun accountsSection(): Activity {
        AppStart.completeFirstStart()
        val main = AppStart.launch("ACCOUNTS")
        idle()
        return main
    }

    /** The texts of the list's rows (name, or name and balance). */
    private fun rows(main: Activity): List<String> {
        val list = main.findViewById<RecyclerView>(R.id.list)
        // Exact 1000 by 8000 pixel specs force a full layout so the RecyclerView creates child
        // views; only rows that fit within those 8000 pixels are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 8000)
        // Each row becomes its visible name and balance texts joined by one space, e.g. "Travel"
        // plus the formatted 250.0. A row with neither view yields an empty string.
        return (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
            listOf(R.id.name, R.id.balance).mapNotNull { row.findViewById<TextView>(it) }
                    .filter { it.visibility == View.VISIBLE }.joinToString(" ") { it.text.toString() }
        }
    }

    private fun row(main: Activity, name: String): View {
        val list = main.findViewById<RecyclerView>(R.id.list)
        // Called only for its layout side effect, so that the list has children to search.
        rows(main)
        return (0 until list.childCount).map { list.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.name)?.text?.toString() == name }
    }

    /** Hands the result of [screen] (finished) back to the screen that started it. */
    private fun returnResult(caller: Activity, screen: Activity) {
        assertTrue(screen.isFinishing)
        // Stands in for the system's result delivery: the caller receives the finished screen's
        // own start intent, result code and result intent, as onActivityResult would.
        shadowOf(caller).receiveResult(screen.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        idle()
    }

    /** Opens the new-account screen from the list's create row, fills it and saves; returns the screen. */
    private fun createAccount(main: Activity, name: String, initial: Double?): EditAccountActivity {
        rows(main)
        // rows is called first so that the list, which holds the create row, is laid out before
        // its button is looked up.
        main.findViewById<View>(R.id.create_account_btn).performClick()
        val edit = AppStart.follow(main) as EditAccountActivity
        edit.findViewById<EditText>(R.id.name).setText(name)
        if (initial != null) {
            edit.findViewById<View>(R.id.initial_balance_container).performClick()
            // The balance field starts the calculator for a result. Its request is taken from the
            // for-result queue and answered with initial as the amount extra.
            val calculator = shadowOf(edit).nextStartedActivityForResult
            // Drains the same start from the plain started-activity queue, so that queue no longer
            // holds the calculator afterward.
            shadowOf(edit).nextStartedActivity
            shadowOf(edit).receiveResult(calculator.intent, Activity.RESULT_OK, Intent().putExtra(RequestCodes.amountKey(), initial))
        }
        // Save runs after the amount arrives, so the account is stored with it. With null no
        // calculator is opened, and the balance shows as 0, as the Piggy row confirms.
        edit.findViewById<View>(R.id.save_btn).performClick()
        idle()
        return edit
    }

    private fun money(amount: Double) = LabelFormatter.formatAmount(amount, "USD")

    @Test
    fun twoNewAccountsAreListedWithTheirBalances() {
        val main = accountsSection()
        // Saving a new account makes the list screen open its AccountActivity, which the next
        // lines check by its title.
        returnResult(main, createAccount(main, "Travel", 250.0))
        val opened = AppStart.follow(main)
        assertTrue(opened is AccountActivity)
        assertEquals("Travel", opened.title.toString())
        returnResult(main, createAccount(main, "Piggy", null))

        val rows = rows(main)
        val active = rows.indexOf(main.getString(R.string.active))
        val inactive = rows.indexOf(main.getString(R.string.inactive))
        // Worked example: Travel with 250 sits below the Active header. Piggy, created without a
        // balance and shown as 0, sits below the Inactive header, which itself comes after Active.
        assertTrue(rows.toString(), active in 0 until rows.indexOf("Travel ${money(250.0)}"))
        assertTrue(rows.toString(), rows.indexOf("Piggy ${money(0.0)}") > inactive && inactive > active)
        val travel = account("Travel")
        assertEquals("USD", travel.currencyCode)
        assertEquals(250.0, travel.balance!!, 0.001)
    }

    @Test
    fun emptyAccountNameIsRefused() {
        val main = accountsSection()
        val before = accounts().size
        // A name made only of spaces counts as empty: the editor stays open with the error on its
        // name layout, and no account is added.
        val edit = createAccount(main, "   ", null)
        assertFalse(edit.isFinishing)
        assertEquals(edit.getString(R.string.account_name_is_required),
                edit.findViewById<android.support.design.widget.TextInputLayout>(R.id.name_layout).error.toString())
        assertEquals(before, accounts().size)
    }

    @Test
    fun correctingTheBalanceOnTheAccountScreen() {
        val main = accountsSection()
        returnResult(main, createAccount(main, "Travel", 100.0))
        val screen = AppStart.follow(main) as AccountActivity
        screen.findViewById<View>(R.id.change_balance_btn).performClick()
        val calculator = shadowOf(screen).nextStartedActivityForResult
        assertEquals(CalculatorActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // The calculator answers 40 for an account created with 100, and the balance becomes 40.
        // The value replaces the old balance rather than being added to it.
        shadowOf(screen).receiveResult(calculator.intent, Activity.RESULT_OK, Intent().putExtra(RequestCodes.amountKey(), 40.0))
        idle()
        assertEquals(40.0, account("Travel").balance!!, 0.001)
        // The account screen sets RESULT_OK after the change, so its caller can tell that the data
        // changed.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(money(40.0), screen.findViewById<TextView>(R.id.total).text.toString())

        // renamed from its editor, the screen's title shows the new name
        screen.onOptionsItemSelected(RoboMenuItem(R.id.edit))
        val edit = AppStart.follow(screen) as EditAccountActivity
        edit.findViewById<EditText>(R.id.name).setText("Holiday")
        edit.findViewById<View>(R.id.save_btn).performClick()
        idle()
        returnResult(screen, edit)
        assertEquals("Holiday", screen.title.toString())
    }

    @Test
    fun deletingAndRestoringAnAccount() {
        val main = accountsSection()
        returnResult(main, createAccount(main, "Travel", 100.0))
        val screen = AppStart.follow(main) as AccountActivity
        screen.onOptionsItemSelected(RoboMenuItem(R.id.edit))
        val edit = AppStart.follow(screen) as EditAccountActivity
        edit.onOptionsItemSelected(RoboMenuItem(R.id.delete))
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(account("Travel").deleted)
        // Finishing the editor after a delete also finishes the account screen, whose result then
        // goes back to the list.
        returnResult(screen, edit)
        assertTrue(screen.isFinishing)
        returnResult(main, screen)
        assertFalse(rows(main).any { it.startsWith("Travel") })

        // the deleted account is shown on demand, struck through, and can be restored from its editor
        shadowOf(main).clickMenuItem(R.id.show_deleted)
        idle()
        row(main, "Travel").findViewById<View>(R.id.account).performClick()
        val deleted = AppStart.follow(main) as AccountActivity
        deleted.onOptionsItemSelected(RoboMenuItem(R.id.edit))
        val restore = AppStart.follow(deleted) as EditAccountActivity
        // Drains pending main-looper work on the fresh editor before the restore item is chosen.
        idle()
        restore.onOptionsItemSelected(RoboMenuItem(R.id.restore))
        idle()
        assertFalse(account("Travel").deleted)
        assertEquals(Activity.RESULT_OK, shadowOf(restore).resultCode)
    }

    @Test
    fun reorderingAccountsChangesTheListOrder() {
        val main = accountsSection()
        val names = accounts().map { it.name }
        // The first start must leave at least two accounts, or moving the last one to the front
        // would change nothing.
        assertTrue(names.size >= 2)
        shadowOf(main).clickMenuItem(R.id.show_sorting)
        val sorting = AppStart.follow(main) as SortingAccountsActivity
        // Spinner position 2 is the sort type later found in accountSortType; with it chosen, the
        // drag list is shown.
        sorting.findViewById<Spinner>(R.id.sort_type).setSelection(2)
        idle()
        val list = sorting.findViewById<DragListView>(R.id.list)
        assertEquals(View.VISIBLE, list.visibility)
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as DragItemAdapter<Account, *>
        // Moves the last item to the front, e.g. [A, B, C] becomes [C, A, B]. wanted records that
        // new order before saving.
        adapter.changeItemPosition(adapter.itemCount - 1, 0)
        val wanted = adapter.itemList.map { it.name }
        sorting.findViewById<View>(R.id.save_btn).performClick()
        idle()
        returnResult(main, sorting)
        assertEquals(2, MoneyApp.getInstance().appPreferences.accountSortType)
        assertEquals(wanted, accounts().map { it.name })
        // Each row's text up to the first space is taken as its name, and only names of accounts
        // are kept, so headers and balances drop out. The order of the names shown must match
        // wanted.
        val shown = rows(main).map { it.substringBefore(" ") }.filter { it in wanted }
        assertEquals(wanted.filter { it in shown }, shown)
    }
}
