/*
 * Drives the budget screens under Robolectric: helpers put plans and expenses straight into the
 * app database, then open the real activities through AppStart and read what their views show.
 * Tests call AppStart.completeFirstStart, directly or through openNewPlan, before category() looks
 * up categories such as "Food" by name. Screen changes are followed with AppStart.follow, and
 * ShadowLooper.idleMainLooper runs posted work before assertions read views. RecyclerView rows
 * only exist once rows() has measured and laid the list out, so every list read goes through it.
 */
package com.fenladex.money.budgets

import android.app.Activity
import android.app.DialogFragment
import android.content.DialogInterface
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fenladex.money.AppStart
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.dao.BudgetPlan
import com.fenladex.money.data.dao.Transaction
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.activity.BudgetPlanActivity
import com.fenladex.money.ui.activity.BudgetTransactionsActivity
import com.fenladex.money.ui.activity.EditBudgetPlanActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class BudgetsTest {

    /**
     * A getter, so each use reads the database of the current MoneyApp instance instead of one
     * captured when the test object was built.
     */
    private val dm get() = MoneyApp.getInstance().database

    /**
     * Searches only categories of type 0, the type the expense helper books; first throws
     * NoSuchElementException when no category has that name.
     */
    private fun category(name: String) = dm.categoryRepository.getCategories(0).toBlocking().single().first { it.name == name }

    /**
     * Negative n moves into the past, so -10 is ten days ago at the current time of day.
     */
    private fun daysFromNow(n: Int): Date = Calendar.getInstance().apply { add(Calendar.DATE, n) }.time

    /**
     * Expected labels come from the same formatter the screens use, with USD, so assertions
     * compare exact strings.
     */
    private fun money(amount: Double) = LabelFormatter.formatAmount(amount, "USD")

    /** Books an expense from the first account. */
    private fun expense(amount: Double, category: String, date: Date = Date(), comment: String = ""): Transaction {
        // Books from the first account the repository returns, as type 0.
        val account = dm.accountRepository.getAccounts().toBlocking().single().first()
        return dm.transactionManager.newBuilder().withType(0).withSourceAccountId(account.id).withAmount(amount)
                .withDate(date).withCategoryId(category(category).id).withComment(comment).observe().toBlocking().single()
    }

    /** A one-time plan on [category] that started 10 days ago and ends in 20 days. */
    private fun plan(name: String, limit: Double, category: String = name): BudgetPlan {
        // The reference passes the category id as a string under reference type 0; fetch stores
        // the plan, as later plans() reads show.
        val builder = dm.budgetPlanRepository.createBuilder().withName(name).withLimit(limit).withType(0)
                .withStartDate(daysFromNow(-10)).withEndDate(daysFromNow(20))
        builder.addReference(0, category(category).id.toString())
        return builder.fetch()
    }

    private fun plans() = dm.budgetPlanRepository.getAllBudgetPlans().toBlocking().single()

    /** Lays out the list and returns its rows. */
    private fun rows(list: RecyclerView): List<View> {
        // Exact 1000 by 5000 pixel specs make the RecyclerView bind rows; only rows that fit in
        // that height become children and are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 5000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * Depth-first, parent before its children, with the root itself included.
     */
    private fun views(root: View): List<View> =
            if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    /** The texts shown on [activity], its lists laid out. */
    private fun shownTexts(activity: Activity): List<String> {
        val root = activity.window.decorView
        // Lists are laid out first so their rows exist when the second walk collects TextViews;
        // isShown then drops any that are hidden.
        views(root).filterIsInstance<RecyclerView>().forEach { rows(it) }
        return views(root).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun budgetSection(): Activity {
        val main = AppStart.launch("BUDGET")
        // Lets the section's posted loading work finish before callers look for rows.
        ShadowLooper.idleMainLooper()
        return main
    }

    /** Opens the plan editor from the budget list's create button. */
    private fun openNewPlan(): EditBudgetPlanActivity {
        // Completes the first start itself, so tests using this helper need not.
        AppStart.completeFirstStart()
        val main = budgetSection()
        main.findViewById<View>(R.id.create_plan_btn).performClick()
        return AppStart.follow(main) as EditBudgetPlanActivity
    }

    /** Opens the budget section and clicks the first plan's row. */
    private fun openPlan(): BudgetPlanActivity {
        val list = budgetSection()
        // Only plan rows have a period view, which skips other rows such as the footer; the click
        // goes to the row's list_item child.
        val row = rows(list.findViewById(R.id.list)).first { it.findViewById<View>(R.id.period) != null }
        row.findViewById<View>(R.id.list_item).performClick()
        return AppStart.follow(list) as BudgetPlanActivity
    }

    /** Picks the rows named [names] in the dependency dialog and confirms. */
    private fun addDependencies(editor: Activity, vararg names: String) {
        editor.findViewById<View>(R.id.add_dependency_btn).performClick()
        ShadowLooper.idleMainLooper()
        // The picker is the DialogFragment tagged "dialog"; idling first lets it attach, otherwise
        // view!! fails.
        val dialog = (editor.fragmentManager.findFragmentByTag("dialog") as DialogFragment).view!!
        for (name in names) {
            // Rows are laid out again for each name because a click can rebind the list.
            rows(dialog.findViewById(R.id.list)).first { text(it, R.id.name) == name }.findViewById<View>(R.id.list_item).performClick()
        }
        dialog.findViewById<View>(R.id.ok_btn).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Clicks [container] and answers the calculator it opens with [amount]. */
    private fun enterAmount(activity: Activity, container: Int, amount: Double) {
        activity.findViewById<View>(container).performClick()
        // The click starts the calculator; the test answers that exact intent with RESULT_OK and
        // the amount under RequestCodes.amountKey(), as if the user had entered it.
        val calculator = shadowOf(activity).nextStartedActivity
        shadowOf(activity).receiveResult(calculator, Activity.RESULT_OK, Intent().putExtra(RequestCodes.amountKey(), amount))
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun budgetListShowsSpentAmountAndForecastOfEachPlan() {
        AppStart.completeFirstStart()
        plan("Food", 1000.0)
        plan("Transport", 1000.0)
        expense(600.0, "Food")
        expense(1200.0, "Transport")
        expense(500.0, "Food", daysFromNow(-40))  // before the plan's period
        expense(70.0, "Health")                    // not a dependency
        val list = budgetSection().findViewById<RecyclerView>(R.id.list)
        val rows = rows(list).filter { it.findViewById<View>(R.id.period) != null }.associateBy { text(it, R.id.name) }
        // 600 in 10 days runs out the remaining 400 before the period ends
        assertEquals(money(600.0), text(rows["Food"]!!, R.id.amount))
        assertEquals(money(400.0), text(rows["Food"]!!, R.id.rest))
        assertEquals(MoneyApp.getInstance().getString(R.string.budget_will_be_finished_early), text(rows["Food"]!!, R.id.warning))
        assertEquals(money(-200.0), text(rows["Transport"]!!, R.id.rest))
        assertEquals(MoneyApp.getInstance().getString(R.string.budget_is_over), text(rows["Transport"]!!, R.id.warning))
        // The footer is the row that has an expense view.
        val footer = rows(list).first { it.findViewById<View>(R.id.expense) != null }
        assertEquals(MoneyApp.getInstance().getString(R.string.rest_pattern, money(200.0)), text(footer, R.id.rest))
    }

    @Test
    fun newPeriodicalPlanOnACategoryCoversTheCurrentPeriod() {
        // The editor takes the plan name from the first dependency picked, and a plan saved here
        // has type 1 and starts at the start of the data session's current range.
        val editor = openNewPlan()
        addDependencies(editor, "Food")
        assertEquals("Food", text(editor, R.id.name))
        enterAmount(editor, R.id.amount_container, 5000.0)
        editor.findViewById<View>(R.id.save_btn).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(editor.isFinishing)
        val plan = plans().single()
        assertEquals("Food", plan.name)
        assertEquals(5000.0, plan.limit, 0.001)
        assertEquals(1, plan.type)
        val current = MoneyApp.getInstance().dataSession.currentRange()
        assertEquals(current.first, plan.start)
        assertTrue(plan.finish.after(Date()))
        assertEquals(0, plan.dependencies.single().refType)
        assertEquals(category("Food").id.toString(), plan.dependencies.single().refId)
    }

    @Test
    fun planWithoutDependencyOrLimitIsRefused() {
        val editor = openNewPlan()
        enterAmount(editor, R.id.amount_container, 100.0)
        editor.findViewById<View>(R.id.save_btn).performClick()
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.dependencies_error).visibility)

        addDependencies(editor, "Food")
        assertEquals(View.GONE, editor.findViewById<View>(R.id.dependencies_error).visibility)
        enterAmount(editor, R.id.amount_container, 0.0)
        editor.findViewById<View>(R.id.save_btn).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.amount_error).visibility)
        assertTrue(!editor.isFinishing)
        assertTrue(plans().isEmpty())
    }

    @Test
    fun planScreenShowsSpentRestAndForecastAndChangesLimit() {
        AppStart.completeFirstStart()
        plan("Food", 3000.0)
        expense(1500.0, "Food", comment = "market")
        expense(200.0, "Transport", comment = "bus")
        val screen = openPlan()
        assertEquals(money(1500.0), text(screen, R.id.amount))
        assertEquals(money(1500.0), text(screen, R.id.rest))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.prediction_container).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.estimation).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.warning).visibility)

        enterAmount(screen, R.id.limit_container, 6000.0)
        assertEquals(6000.0, plans().single().limit, 0.001)
        assertEquals(money(4500.0), text(screen, R.id.rest))

        screen.findViewById<View>(R.id.all_transactions).performClick()
        val all = shadowOf(screen).nextStartedActivity
        assertEquals(BudgetTransactionsActivity::class.java.name, all.component!!.className)
        // buildActivity with the captured intent and setup runs the activity through its start-up,
        // so its shown texts can be read; only the Food expense's comment may appear.
        val shown = shownTexts(Robolectric.buildActivity(BudgetTransactionsActivity::class.java, all).setup().get())
        assertTrue(shown.toString(), "market" in shown && "bus" !in shown)
    }

    @Test
    fun copyOfAPlanIsSavedAsANewPlanAndDeleteClosesThePlanScreen() {
        AppStart.completeFirstStart()
        plan("Trip", 300.0, "Food")
        val screen = openPlan()
        shadowOf(screen).clickMenuItem(R.id.copy)
        val copy = AppStart.follow(screen) as EditBudgetPlanActivity
        copy.findViewById<View>(R.id.save_btn).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(2, plans().size)
        assertTrue(plans().all { it.name == "Trip" && it.limit == 300.0 && it.dependencies.size == 1 })

        shadowOf(screen).clickMenuItem(R.id.edit)
        val editor = AppStart.follow(screen)
        assertEquals("Trip", text(editor, R.id.name))
        shadowOf(editor).clickMenuItem(R.id.delete)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(1, plans().size)
        val result = shadowOf(editor)
        // The editor's own intent stands for the request the plan screen made, and its recorded
        // result code and data are delivered back to that screen.
        shadowOf(screen).receiveResult(editor.intent, result.resultCode, result.resultIntent)
        assertTrue(screen.isFinishing)
    }
}
