/*
 * Covers the debt list, editor and detail screens and the debt repository under Robolectric. Debts
 * are made through the repository on the first account with createDebt(builder, type, amount), and
 * the transactions a debt books are found by their ref "debt_<id>". The rows helper returns the
 * name TextView of every list child, including section headers, so list order and colours can be
 * checked. Screens are opened with AppStart.launch("DEBTS") and followed with AppStart.follow,
 * idling the main looper after clicks.
 */
package com.fenladex.money.budgets

import android.Manifest
import android.app.Activity
import android.app.DialogFragment
import android.content.DialogInterface
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.fenladex.money.AppStart
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.dao.Debt
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.activity.DebtActivity
import com.fenladex.money.ui.activity.EditDebtActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class DebtsTest {

    /**
     * A getter, so each use reads the current MoneyApp instance's database.
     */
    private val dm get() = MoneyApp.getInstance().database

    /**
     * Runs posted main-thread work so view and database changes land before assertions.
     */
    private fun idle() = ShadowLooper.idleMainLooper()

    private fun daysFromNow(n: Int): Date = Calendar.getInstance().apply { add(Calendar.DATE, n) }.time

    /**
     * Re-read on every use, taking the first account the repository returns.
     */
    private val wallet get() = dm.accountRepository.getAccounts().toBlocking().single().first()

    /** A debt with an opening amount: type 0 lends, 1 borrows. */
    private fun debt(name: String, type: Int, amount: Double, till: Date = daysFromNow(14)): Debt {
        // The due date defaults to 14 days ahead, so such debts are not overdue.
        val builder = dm.debtRepository.newDebtBuilder().withName(name).withAccountId(wallet.id).withTillDate(till)
        return dm.debtRepository.createDebt(builder, type, amount).toBlocking().single()
    }

    /**
     * !! fails the test if the debt cannot be loaded.
     */
    private fun load(id: Long) = dm.debtRepository.getDebt(id).toBlocking().single()!!

    /**
     * Loads every transaction and keeps those whose ref equals "debt_" followed by the debt id.
     */
    private fun debtTransactions(id: Long) = dm.daoSession.transactionDao.loadAll().filter { it.ref == "debt_$id" }

    private fun views(root: View): List<View> =
            if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    /** The rows of the debts list, laid out, as the name each one shows. */
    private fun rows(main: Activity): List<TextView> {
        val list = main.findViewById<RecyclerView>(R.id.list)
        // Exact measure and layout make the RecyclerView create its rows; without it childCount
        // stays 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 5000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.name) }
    }

    private fun string(id: Int) = MoneyApp.getInstance().getString(id)

    /** Clicks [button] and answers the calculator it opens with [amount]. */
    private fun enterAmount(activity: Activity, button: Int, amount: Double) {
        activity.findViewById<View>(button).performClick()
        val calculator = shadowOf(activity).nextStartedActivity
        shadowOf(activity).receiveResult(calculator, Activity.RESULT_OK, Intent().putExtra(RequestCodes.amountKey(), amount))
        idle()
    }

    /**
     * Completes the first start, opens the debts section and follows the lend button to the
     * editor.
     */
    private fun openNewLend(): EditDebtActivity {
        AppStart.completeFirstStart()
        val main = AppStart.launch("DEBTS")
        main.findViewById<View>(R.id.lend_btn).performClick()
        return AppStart.follow(main) as EditDebtActivity
    }

    @Test
    fun debtsListGroupsLendingBorrowingAndFinishedAndMarksOverdue() {
        AppStart.completeFirstStart()
        debt("Ann", 0, 500.0, daysFromNow(-1))
        debt("Bob", 1, 200.0)
        // Settling right after creation moves Carl to the finished group.
        dm.debtRepository.settleDebt(debt("Carl", 0, 50.0).id!!).toBlocking().single()
        val rows = rows(AppStart.launch("DEBTS"))
        assertEquals(listOf(string(R.string.lending_amount), "Ann", string(R.string.borrowing_amount), "Bob",
                string(R.string.finished_debts), "Carl"), rows.map { it.text.toString() })
        val red = MoneyApp.getInstance().resources.getColor(R.color.toolbar_expense_color)
        // rows[1] is Ann, who comes after the lending header; rows[3] is Bob, whose due date is
        // still ahead.
        assertEquals(red, rows[1].currentTextColor)
        assertTrue(rows[3].currentTextColor != red)
    }

    @Test
    fun lentDebtIsSavedWithItsOpeningExpenseAndShowsInTheList() {
        val editor = openNewLend()
        editor.findViewById<TextView>(R.id.name).text = "Ann"
        enterAmount(editor, R.id.amount_container, 500.0)
        editor.findViewById<View>(R.id.save_btn).performClick()
        idle()
        assertTrue(editor.isFinishing)
        val debt = dm.daoSession.debtDao.loadAll().single()
        assertEquals("Ann", debt.name)
        assertEquals(wallet.id, debt.accountId)
        assertTrue(!debt.finished)
        val opening = debtTransactions(debt.id!!).single()
        assertEquals(0, opening.type)
        assertEquals(500.0, opening.amount, 0.001)
        assertEquals(500.0, load(debt.id!!).amount, 0.001)

        // A new list shows only the lending header and Ann.
        val names = rows(AppStart.launch("DEBTS")).map { it.text.toString() }
        assertEquals(listOf(string(R.string.lending_amount), "Ann"), names)
    }

    @Test
    fun debtWithoutNameOrAmountIsRefusedAndContactsNeedPermission() {
        val editor = openNewLend()
        enterAmount(editor, R.id.amount_container, 500.0)
        editor.findViewById<View>(R.id.save_btn).performClick()
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.name_error).visibility)
        editor.findViewById<TextView>(R.id.name).text = "Ann"
        enterAmount(editor, R.id.amount_container, 0.0)
        editor.findViewById<View>(R.id.save_btn).performClick()
        idle()
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.amount_error).visibility)
        assertTrue(dm.daoSession.debtDao.loadAll().isEmpty())

        editor.findViewById<View>(R.id.choose_contact_btn).performClick()
        // Safe call, since nextStartedActivity is null when the click started nothing.
        assertTrue(shadowOf(editor).nextStartedActivity?.action != Intent.ACTION_PICK)
        shadowOf(MoneyApp.getInstance()).grantPermissions(Manifest.permission.READ_CONTACTS)
        editor.findViewById<View>(R.id.choose_contact_btn).performClick()
        assertEquals(Intent.ACTION_PICK, shadowOf(editor).nextStartedActivity.action)

        enterAmount(editor, R.id.amount_container, 500.0)
        editor.findViewById<View>(R.id.save_btn).performClick()
        idle()
        // After a valid amount the amount error is hidden again.
        assertEquals(View.GONE, editor.findViewById<View>(R.id.amount_error).visibility)
    }

    @Test
    fun noteAndPaymentsLowerWhatIsOwedAndAFullyPaidDebtCloses() {
        AppStart.completeFirstStart()
        val ann = debt("Ann", 0, 500.0)
        val main = AppStart.launch("DEBTS")
        (rows(main)[1].parent.parent as View).performClick()
        val screen = AppStart.follow(main) as DebtActivity
        val currency = wallet.currencyCode

        screen.findViewById<View>(R.id.add_note_btn).performClick()
        idle()
        // The note dialog is the DialogFragment tagged "dialog", attached by the idle above.
        val dialog = (screen.fragmentManager.findFragmentByTag("dialog") as DialogFragment).view!!
        dialog.findViewById<EditText>(R.id.note).setText("called on Monday")
        dialog.findViewById<View>(R.id.ok_btn).performClick()
        idle()
        assertEquals(ann.id, dm.daoSession.debtNoteDao.loadAll().single { it.text == "called on Monday" }.debtId)
        assertTrue(views(screen.findViewById(R.id.notes_container)).any { it is TextView && it.text.toString() == "called on Monday" })

        enterAmount(screen, R.id.pay_btn, 200.0)
        // 500 - 200 leaves 300, and the detail screen shows it in the wallet's currency.
        assertEquals(300.0, load(ann.id!!).amount, 0.001)
        assertEquals(LabelFormatter.formatAmount(300.0, currency), screen.findViewById<TextView>(R.id.amount).text.toString())
        enterAmount(screen, R.id.pay_btn, 300.0)
        assertEquals(0.0, load(ann.id!!).amount, 0.001)

        screen.findViewById<View>(R.id.close_btn).performClick()
        // Closing asks for confirmation; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(load(ann.id!!).finished)
        assertEquals(3, debtTransactions(ann.id!!).size)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.actions_container).visibility)

        // Editing the closed debt keeps it closed
        shadowOf(screen).clickMenuItem(R.id.edit)
        val editor = AppStart.follow(screen) as EditDebtActivity
        editor.findViewById<View>(R.id.save_btn).performClick()
        idle()
        assertTrue(load(ann.id!!).finished)
    }

    @Test
    fun noteDialogClosesWhenItsScreenIsRecreated() {
        AppStart.completeFirstStart()
        debt("Ann", 0, 500.0)
        val main = AppStart.launch("DEBTS")
        (rows(main)[1].parent.parent as View).performClick()
        val screen = AppStart.follow(main) as DebtActivity
        screen.findViewById<View>(R.id.add_note_btn).performClick()
        idle()
        assertNull(AppStart.recreate().fragmentManager.findFragmentByTag("dialog"))
    }

    @Test
    fun closingAnUnpaidDebtBooksTheRestBack() {
        AppStart.completeFirstStart()
        val bob = debt("Bob", 1, 200.0)
        dm.debtRepository.payDebt(bob.id!!, -50.0).toBlocking().single()
        dm.debtRepository.settleDebt(bob.id!!).toBlocking().single()
        val settling = debtTransactions(bob.id!!).last()
        assertEquals(0, settling.type)
        assertEquals(150.0, settling.amount, 0.001)
        assertEquals(0.0, load(bob.id!!).amount, 0.001)
        assertTrue(load(bob.id!!).finished)
    }
}
