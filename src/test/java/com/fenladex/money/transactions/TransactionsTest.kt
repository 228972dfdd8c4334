/*
 * Walks the money screens as a user would under Robolectric and checks the saved rows and
 * balances. It covers expenses, transfers at a typed rate, planned and grouped entries, edits and
 * deletes, filters and search, the calculator and templates. Each test starts from a completed
 * first start and reaches screens by clicking views. Robolectric only records started activities,
 * so the test builds each one itself with start and hands results back with returnTo. Rows are
 * found by their text: layout measures every list so its rows exist, views flattens the view tree
 * and clickRow climbs from a text to its clickable row. Amounts and balances are read from the
 * database; list checks read the shown texts.
 */
package com.fenladex.money.transactions

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Spinner
import android.widget.TextView
import com.fenladex.money.AppStart
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.dao.Transaction
import com.fenladex.money.data.dao.TransactionPattern
import com.fenladex.money.ui.NavigationSection
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.activity.CalculatorActivity
import com.fenladex.money.ui.activity.MainActivity
import com.fenladex.money.ui.activity.NewTransactionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class TransactionsTest {

    /**
     * Set anew by start before each test, and used by every helper that opens a section.
     */
    private lateinit var main: MainActivity
    private val db get() = MoneyApp.getInstance().database

    /**
     * Runs first start before each test, so each test finds the Wallet and Savings accounts and
     * the Food, Transport and Health categories without creating them.
     */
    @Before
    fun start() {
        main = AppStart.completeFirstStart() as MainActivity
    }

    // --- helpers -------------------------------------------------------------------------------

    private fun idle() = ShadowLooper.idleMainLooper()

    /**
     * Every view under root in depth-first order, root first, so a label comes before the views
     * laid out after it.
     */
    private fun views(root: View): List<View> =
            if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) }
            else listOf(root)

    /** Lays out every list under [root] so its rows exist as views. */
    private fun layout(root: View) {
        views(root).filterIsInstance<RecyclerView>().forEach {
            // An exact 1080 by 20000 size gives each list room to bind and lay out its rows up to
            // that height, which only then exist as child views.
            it.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
            it.layout(0, 0, 1080, 20000)
        }
    }

    private fun texts(root: View): List<String> {
        // Only shown views count, so text in hidden or collapsed views is left out.
        layout(root); return views(root).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }
    }

    /** Clicks the row holding the text [text]: the nearest ancestor with id [rowId]. */
    private fun clickRow(root: View, text: String, rowId: Int) {
        layout(root)
        // first throws if no shown text matches exactly; a partial match does not count.
        var v: View? = views(root).filterIsInstance<TextView>().first { it.isShown && it.text.toString() == text }
        // Climbs parents until a view has rowId; v!! below throws if no ancestor has it.
        while (v != null && v.id != rowId) v = v.parent as? View
        v!!.performClick()
        idle()
    }

    private fun accountId(name: String) = db.accountRepository.accountsFor(false, false, false).first { it.name == name }.id!!
    /**
     * Unlike accountId, passes true as the second flag; balance!! throws if the balance is null.
     */
    private fun balance(name: String) = db.accountRepository.accountsFor(false, true, false).first { it.name == name }.balance!!
    private fun transactions(): List<Transaction> = db.daoSession.transactionDao.loadAll()

    private fun start(activity: Activity): Activity {
        // Pops an intent off the activity's started queue; the click only queued it, so the test
        // builds and sets up the activity itself.
        val next = shadowOf(activity).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(next.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, next).setup().get().also { idle() }
    }

    /** Hands what [child] returned to [parent] under the request [child] was started with. */
    private fun returnTo(parent: Activity, child: Activity) {
        val shadow = shadowOf(child)
        // child.intent is the intent the child was started with, which is how the shadow finds the
        // parent's matching request.
        shadowOf(parent).receiveResult(child.intent, shadow.resultCode, shadow.resultIntent)
        idle()
    }

    /** Opens the new-transaction screen of an account: Accounts, the account row, "new transaction". */
    private fun newTransaction(account: String = "Wallet"): NewTransactionActivity {
        main.showSection(NavigationSection.ACCOUNTS); idle()
        clickRow(main.window.decorView, account, R.id.account)
        val accountScreen = start(main)
        accountScreen.findViewById<View>(R.id.create_transaction_btn).performClick()
        // Both screens are built by start, because each click only queues an intent.
        return start(accountScreen) as NewTransactionActivity
    }

    /** Types [keys] (digits and + - * / .) in the calculator opened from [amountOwner] and returns its result. */
    private fun calculate(amountOwner: Activity, vararg keys: Int) {
        // The calculator's result comes back as the owner's amount through returnTo; nothing is
        // returned to the caller.
        amountOwner.findViewById<View>(R.id.amount_container).performClick()
        // The cast fails if the amount row opens another screen.
        val calc = start(amountOwner) as CalculatorActivity
        keys.forEach { calc.findViewById<View>(it).performClick() }
        calc.findViewById<View>(R.id.ok_btn).performClick()
        returnTo(amountOwner, calc)
    }

    private fun pickRow(owner: Activity, containerId: Int, name: String) {
        owner.findViewById<View>(containerId).performClick()
        val picker = start(owner)
        clickRow(picker.window.decorView, name, R.id.list_item)
        returnTo(owner, picker)
    }

    private fun save(editor: Activity) {
        editor.findViewById<View>(R.id.save_btn).performClick(); idle()
    }

    private fun transactionsList(): View {
        main.showSection(NavigationSection.TRANSACTIONS); idle()
        return main.window.decorView
    }

    /** Records an expense of [keys] from Wallet in [category] with [comment]. */
    private fun expense(category: String, comment: String, vararg keys: Int) {
        val editor = newTransaction()
        pickRow(editor, R.id.category_container, category)
        calculate(editor, *keys)
        editor.findViewById<TextView>(R.id.comment).text = comment
        save(editor)
        // Hands the saved editor's result to the main screen, as closing it would.
        returnTo(main, editor)
    }

    // --- tests ---------------------------------------------------------------------------------

    @Test
    fun expenseLowersBalanceAndShowsInListUnderItsCategory() {
        val before = balance("Wallet")
        // Keys 2, 5, 0 type 250.
        expense("Transport", "bus", R.id.num2, R.id.num5, R.id.num0)

        val saved = transactions().single()
        assertEquals(0, saved.type)
        assertEquals(250.0, saved.amount, 0.001)
        assertEquals("Transport", saved.category.name)
        assertEquals(before - 250.0, balance("Wallet"), 0.001)

        val list = transactionsList()
        shadowOf(main).clickMenuItem(R.id.group_by); idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The third entry of the group-by dialog; afterwards the only shown group name is
        // Transport.
        dialog.listView.performItemClick(null, 2, 2L); idle()
        layout(list)
        val groups = views(list).filter { it.id == R.id.name && it.isShown }.map { (it as TextView).text.toString() }
        assertEquals(listOf("Transport"), groups)
        assertTrue(texts(list).contains("bus"))
    }

    @Test
    fun transferBetweenTwoCurrenciesMovesAmountsAtTheTypedRate() {
        val savings = db.daoSession.accountDao.load(accountId("Savings"))
        // Set straight in the database, so the transfer crosses from the Wallet currency to EUR.
        savings.currencyCode = "EUR"; db.daoSession.accountDao.update(savings)
        val walletBefore = balance("Wallet")
        val savingsBefore = balance("Savings")

        val editor = newTransaction()
        editor.findViewById<Spinner>(R.id.spinner).setSelection(2); idle()
        pickRow(editor, R.id.dest_account_container, "Savings")
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.rate_container).visibility)
        editor.findViewById<View>(R.id.rate_container).performClick(); idle()
        val rateDialog = editor.fragmentManager.findFragmentByTag("dialog")
        // A typed rate of 0.9 turns the 100 below into 100 * 0.9 = 90 on the Savings side.
        rateDialog.view!!.findViewById<TextView>(R.id.rate).text = "0.9"
        rateDialog.view!!.findViewById<View>(R.id.ok_btn).performClick(); idle()
        calculate(editor, R.id.num1, R.id.num0, R.id.num0)
        save(editor)

        val saved = transactions().single()
        assertEquals(2, saved.type)
        assertEquals(100.0, saved.amount, 0.001)
        // destAmount is nullable, so !! fails the test if no destination amount was saved.
        assertEquals(90.0, saved.destAmount!!.toDouble(), 0.001)
        assertEquals(walletBefore - 100.0, balance("Wallet"), 0.001)
        assertEquals(savingsBefore + 90.0, balance("Savings"), 0.001)
    }

    @Test
    fun plannedTransactionShowsInPlannedGroupAndNotInBalance() {
        val before = db.accountRepository.totalsFor(null).mainCurrencyTotal
        val editor = newTransaction()
        editor.findViewById<View>(R.id.date_container).performClick(); idle()
        // One day ahead, which turns the save button into the plan button.
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(tomorrow[Calendar.YEAR], tomorrow[Calendar.MONTH], tomorrow[Calendar.DAY_OF_MONTH])
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(editor.getString(R.string.plan), editor.findViewById<TextView>(R.id.save_btn).text.toString())
        calculate(editor, R.id.num7, R.id.num0)
        editor.findViewById<TextView>(R.id.comment).text = "rent"
        save(editor)

        assertEquals(1, transactions().single().status)
        // The planned row leaves the main-currency total unchanged.
        assertEquals(before, db.accountRepository.totalsFor(null).mainCurrencyTotal, 0.001)
        // Inserts a second copy dated yesterday with another comment; the list checks below leave
        // it out of the planned group's count and rows.
        db.daoSession.transactionDao.insert(transactions().single().copy().apply {
            date = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) }.time; comment = "overdue"
        })
        val list = transactionsList()
        val title = main.getString(R.string.planning_transactions)
        val shown = texts(list)
        // In tree order the count follows the title, so with two stored rows it must read (1).
        assertEquals(shown.toString(), "(1)", shown[shown.indexOf(title) + 1])
        clickRow(list, title, R.id.list_item)
        // Opening the group shows rent but not the overdue copy.
        assertTrue(texts(list).toString(), texts(list).containsAll(listOf(title, "rent")) && "overdue" !in texts(list))
    }

    @Test
    fun groupInputSavesAllItsItems() {
        val editor = newTransaction()
        editor.findViewById<Spinner>(R.id.spinner).setSelection(3); idle()
        var group = AppStart.follow(editor)
        for ((category, digit) in listOf("Food" to R.id.num9, "Health" to R.id.num4)) {
            group.findViewById<View>(R.id.add_item_btn).performClick(); idle()
            val chooser = group.fragmentManager.findFragmentByTag("dialog")
            clickRow(chooser.view!!, category, R.id.list_item)
            val calc = start(group) as CalculatorActivity
            calc.findViewById<View>(digit).performClick()
            calc.findViewById<View>(R.id.ok_btn).performClick()
            if (category == "Health") {
                // Rotated while the calculator is open, the screen still takes the amount
                group = AppStart.recreate()
                // recreate replaced the group screen, so the result goes straight to the new
                // instance by request code through callOnActivityResult, not through returnTo's
                // intent match.
                shadowOf(group).callOnActivityResult(RequestCodes.CALCULATOR_REQUEST_CODE, shadowOf(calc).resultCode, shadowOf(calc).resultIntent); idle()
            } else returnTo(group, calc)
        }
        save(group)

        assertEquals(Activity.RESULT_OK, shadowOf(group).resultCode)
        // Sorted by amount: 4 from Health, then 9 from Food.
        val saved = transactions().sortedBy { it.amount }
        assertEquals(listOf(4.0, 9.0), saved.map { it.amount })
        assertEquals(listOf("Health", "Food"), saved.map { it.category.name })
        // Both items share one date.
        assertEquals(1, saved.map { it.date }.distinct().size)
    }

    @Test
    fun editAndDeleteChangeTheBalanceBack() {
        val before = balance("Wallet")
        expense("Food", "lunch", R.id.num5, R.id.num0)

        clickRow(transactionsList(), "lunch", R.id.transaction)
        val edit = start(main)
        // ac_btn clears the 50 before 2, 0 type 20.
        calculate(edit, R.id.ac_btn, R.id.num2, R.id.num0)
        save(edit)
        assertEquals(20.0, transactions().single().amount, 0.001)
        assertEquals(before - 20.0, balance("Wallet"), 0.001)

        // also clicks the row first, so start finds the edit screen that click queued.
        val again = start(main.also { clickRow(transactionsList(), "lunch", R.id.transaction) })
        again.onOptionsItemSelected(org.robolectric.fakes.RoboMenuItem(R.id.delete)); idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(transactions().isEmpty())
        // Deleting brings the balance back to its value from before the expense.
        assertEquals(before, balance("Wallet"), 0.001)
    }

    @Test
    fun filterByCategoryAndSearchByCommentFindTheRightTransactions() {
        expense("Food", "pizza", R.id.num8)
        // This comment contains pizza, so the checks below rely on exact text: in and containsAll
        // compare whole strings.
        expense("Transport", "pizza bus", R.id.num3)
        expense("Food", "bread", R.id.num2)

        main.showSection(NavigationSection.CATEGORIES); idle()
        clickRow(main.window.decorView, "Food", R.id.list_item)
        val category = start(main)
        category.findViewById<View>(R.id.all_transactions).performClick()
        val filtered = start(category)
        val shown = texts(filtered.window.decorView)
        // Food's list holds the 8 and 2 expenses but not the Transport one.
        assertTrue(shown.toString(), shown.containsAll(listOf("pizza", "bread")) && "pizza bus" !in shown)

        transactionsList()
        shadowOf(main).clickMenuItem(R.id.search); idle()
        val search = start(main)
        val text = search.findViewById<TextView>(R.id.search_text)
        text.text = "bus"
        text.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH); idle()
        val found = texts(search.window.decorView)
        // Searching bus finds only the pizza bus comment; the plain pizza text must not show.
        assertTrue(found.toString(), "pizza bus" in found && "pizza" !in found && "bread" !in found)
    }

    @Test
    fun calculatorWorksLeftToRight() {
        val editor = newTransaction()
        calculate(editor, R.id.num1, R.id.num2, R.id.plus, R.id.num3, R.id.multiply, R.id.num2)
        val tag = editor.findViewById<TextView>(R.id.tag_edit)
        tag.text = "trip"
        // The editor action on the tag field comes before save, and the saved row then carries the
        // single tag trip.
        tag.onEditorAction(EditorInfo.IME_ACTION_NEXT); idle()
        save(editor)
        // 12+3*2 taken in the order typed: (12+3)*2
        assertEquals(30.0, transactions().single().amount, 0.001)
        assertEquals(listOf("trip"), transactions().single().tags.map { it.tag.name })
    }

    @Test
    fun templateCreatesATransactionAndNeedsAName() {
        main.showSection(NavigationSection.HOME); idle()
        main.findViewById<View>(R.id.create_pattern_btn).performClick(); idle()
        val pattern = start(main)
        calculate(pattern, R.id.num1, R.id.num5)
        save(pattern)
        // Saving without a name shows the name error and stores no pattern.
        assertEquals(View.VISIBLE, pattern.findViewById<View>(R.id.name_error).visibility)
        assertTrue(db.daoSession.transactionPatternDao.loadAll().isEmpty())

        pattern.findViewById<TextView>(R.id.name).text = "Coffee"
        save(pattern)
        returnTo(main, pattern)
        layout(main.window.decorView)
        var row: View = views(main.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == "Coffee" }
        // findViewById also searches descendants, so this climbs to the first ancestor whose
        // subtree holds the create button.
        while (row.findViewById<View>(R.id.create) == null) row = row.parent as View
        row.findViewById<View>(R.id.create).performClick(); idle()
        val made = transactions().single()
        // The template's 15 becomes a type 0 row at once, with no screen to build.
        assertEquals(15.0, made.amount, 0.001)
        assertEquals(0, made.type)

        row.findViewById<View>(R.id.edit).performClick(); idle()
        val edit = start(main)
        edit.findViewById<TextView>(R.id.name).text = "Tea"
        calculate(edit, R.id.ac_btn, R.id.num2)
        save(edit)
        returnTo(main, edit)
        val edited = db.daoSession.transactionPatternDao.loadAll().single()
        assertEquals("Tea", edited.name)
        assertEquals(2.0, edited.amount, 0.001)
        row.findViewById<View>(R.id.edit).performClick(); idle()
        // The edit screen's delete is confirmed with the dialog's positive button.
        start(main).onOptionsItemSelected(org.robolectric.fakes.RoboMenuItem(R.id.delete)); idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(db.daoSession.transactionPatternDao.loadAll().isEmpty())

        val savings = db.daoSession.accountDao.load(accountId("Savings")).apply { currencyCode = "EUR" }
        db.daoSession.accountDao.update(savings)
        for ((name, amounts) in listOf("Exchange" to (25.0 to 100.0), "Move" to (50.0 to 50.0)))
            // Two transfer templates from Wallet to the EUR Savings account, 25 to 100 and 50 to
            // 50, inserted through the DAO.
            db.daoSession.transactionPatternDao.insert(TransactionPattern(null, name, 2, null, accountId("Wallet"),
                    amounts.first, null, null, savings.id, amounts.second, null, null))
        val editor = newTransaction()
        editor.findViewById<Spinner>(R.id.spinner).setSelection(2); idle()
        pickRow(editor, R.id.dest_account_container, "Savings")
        // Applied in this order, so Move's 50 and 50 replace Exchange's 25 and 100.
        for (name in listOf("Exchange", "Move")) {
            editor.onOptionsItemSelected(org.robolectric.fakes.RoboMenuItem(R.id.show_patterns)); idle()
            clickRow(editor.fragmentManager.findFragmentByTag("dialog").view!!, name, R.id.list_item)
        }
        save(editor)
        val moved = transactions().single { it.type == 2 }
        assertEquals(50.0, moved.amount, 0.001)
        assertEquals(50.0, moved.destAmount!!, 0.001)
    }

    @Test
    fun templateWithoutAmountAsksTheCalculatorAndKeepsTheAmountPositive() {
        main.showSection(NavigationSection.HOME); idle()
        main.findViewById<View>(R.id.create_pattern_btn).performClick(); idle()
        val pattern = start(main)
        pattern.findViewById<TextView>(R.id.name).text = "Taxi"
        save(pattern)
        returnTo(main, pattern)
        layout(main.window.decorView)
        var row: View = views(main.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == "Taxi" }
        while (row.findViewById<View>(R.id.create) == null) row = row.parent as View
        row.findViewById<View>(R.id.create).performClick(); idle()
        val calc = start(main) as CalculatorActivity
        // Keys -, 8, 0 give -80; the saved amount is 80.
        listOf(R.id.minus, R.id.num8, R.id.num0, R.id.ok_btn).forEach { calc.findViewById<View>(it).performClick() }
        returnTo(main, calc)
        assertEquals(80.0, transactions().single().amount, 0.001)
    }

    @Test
    fun zeroAmountAndSameAccountTransferAreRefused() {
        val editor = newTransaction()
        // No amount typed, so the amount error shows and nothing is saved.
        save(editor)
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.amount_error).visibility)

        editor.findViewById<Spinner>(R.id.spinner).setSelection(2); idle()
        calculate(editor, R.id.num5)
        // Wallet is also the source account, so the destination error shows.
        pickRow(editor, R.id.dest_account_container, "Wallet")
        save(editor)
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.dest_account_error).visibility)
        assertTrue(transactions().isEmpty())
        // Refused saves leave the editor open.
        assertTrue(!editor.isFinishing)
    }
}
