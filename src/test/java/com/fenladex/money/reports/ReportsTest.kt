/*
 * Robolectric tests of the report screens. Each test completes the app's first start, books
 * expenses through the data layer with expense, opens a report from the REPORTS section through
 * AppStart, and reads its rows or chart entries. Clicks on rows, chart points or totals start
 * further screens, and fetch checks a started filtered list by running its query again from the
 * intent's filter and date extras. The helpers share state only through the MoneyApp singleton's
 * database. Most actions are followed by idling the main looper so that posted work lands before
 * the asserts.
 */
package com.fenladex.money.reports

import android.app.Activity
import android.app.DialogFragment
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.support.v7.widget.RecyclerView
import com.fenladex.money.AppStart
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.filter.TransactionFilterCodec
import com.fenladex.money.data.model.CategoryPeriodData
import com.fenladex.money.data.model.PeriodTotals
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.activity.CategoriesReportActivity
import com.fenladex.money.ui.activity.CategoryReportActivity
import com.fenladex.money.ui.activity.FilteredTransactionsActivity
import com.fenladex.money.ui.activity.SubcategoriesReportActivity
import com.fenladex.money.ui.activity.TagsReportActivity
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.Chart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.charts.PieChart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ReportsTest {

    /**
     * A getter, so the database is read from the MoneyApp singleton on each access instead of
     * being captured once.
     */
    private val dm get() = MoneyApp.getInstance().database

    /**
     * Blocks for the single emission of getCategories(0) and picks the exact name match; first
     * throws if no category has that name, so a misspelled name fails the test at once.
     */
    private fun category(name: String) = dm.categoryRepository.getCategories(0).toBlocking().single().first { it.name == name }

    /** Books an expense from the first account (builder names as the data layer declares them). */
    private fun expense(amount: Double, category: String, date: Date = Date(), tag: String? = null, sub: String? = null) {
        // Each booking takes the first account returned, so all expenses of a test share one
        // account.
        val account = dm.accountRepository.getAccounts().toBlocking().single().first()
        val c = category(category)
        // With sub null the let yields null and the expense is booked on the category alone;
        // otherwise the subcategory is looked up by name inside that category, and first throws if
        // it is absent.
        val b = dm.transactionManager.newBuilder().withType(0).withSourceAccountId(account.id).withAmount(amount)
                .withDate(date).withCategoryId(c.id).withSubcategoryId(sub?.let { s -> c.subcategories.first { it.name == s }.id })
        if (tag != null) b.addTagName(tag)
        // Blocks until the builder's observable emits once, so the transaction exists before the
        // next step reads it.
        b.observe().toBlocking().single()
    }

    /**
     * Same time of day, n calendar months back; Calendar clamps the day, so from 31 March one
     * month back gives the last day of February.
     */
    private fun monthsAgo(n: Int): Date = Calendar.getInstance().apply { add(Calendar.MONTH, -n) }.time

    /** Opens the REPORTS section of the started app and clicks the report [id]. */
    private fun openReport(id: Int): Activity {
        // launch opens the main screen at the named section, and follow is used to get the
        // activity that the click started.
        val main = AppStart.launch("REPORTS")
        main.findViewById<View>(id).performClick()
        return AppStart.follow(main)
    }

    /** Report rows: name to (amount, percent). */
    private fun rows(activity: Activity): Map<String, Pair<String, String>> {
        // Each child of items_container is one row, keyed by its name text; associate keeps the
        // last row if two rows share a name.
        val items = activity.findViewById<LinearLayout>(R.id.items_container)
        return (0 until items.childCount).map { items.getChildAt(it) }.associate {
            it.findViewById<TextView>(R.id.name).text.toString() to
                    Pair(it.findViewById<TextView>(R.id.amount).text.toString(), it.findViewById<TextView>(R.id.percent).text.toString())
        }
    }

    private fun clickRow(activity: Activity, name: String): Activity {
        val items = activity.findViewById<LinearLayout>(R.id.items_container)
        (0 until items.childCount).map { items.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.name).text.toString() == name }
                .findViewById<View>(R.id.list_item).performClick()
        // The click lands on the row's list_item view, not on the row root; idling runs the posted
        // work so a started activity or refreshed list can be seen afterwards.
        ShadowLooper.idleMainLooper()
        return activity
    }

    /** Amounts of the transactions a filtered list started with [intent] shows. */
    private fun fetch(intent: Intent): List<Double> {
        // Checks that the intent targets the filtered transactions list before its extras are
        // read.
        assertEquals(FilteredTransactionsActivity::class.java.name, intent.component!!.className)
        // Rebuilds the list's query from the intent. It decodes the filter extra, turns the two
        // long extras into dates (0, the epoch, if missing) and asks for main-currency amounts.
        // The amounts are sorted, so the comparison does not depend on list order.
        return dm.transactionManager.newQueryBuilder()
                .withFilter(TransactionFilterCodec.decode(intent.getStringExtra(RequestCodes.extraFilter)!!))
                .withFromDate(Date(intent.getLongExtra(RequestCodes.extraFromDate, 0)))
                .withToDate(Date(intent.getLongExtra(RequestCodes.extraToDate, 0)))
                .withMainCurrencyAmounts(true).fetch().map { it.amount }.sorted()
    }

    /**
     * Expected labels come from the same formatter the screens use, so the tests fix no number
     * format of their own.
     */
    private fun usd(amount: Double) = LabelFormatter.formatAmount(amount, "USD")

    /** Lays the chart out and taps it at the given fraction of its width, in its middle. */
    private fun tap(chart: Chart<*>, xFraction: Float) {
        // The chart is measured, laid out and drawn at a fixed 800 by 400 pixels, so the touch
        // coordinates below fall on its drawn area.
        chart.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        chart.layout(0, 0, 800, 400)
        chart.draw(Canvas(Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888)))
        val t = SystemClock.uptimeMillis()
        // A down and an up at the same point and time make a tap; with xFraction 0.97 the x is 776
        // of 800, at y 200, the vertical middle.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 800 * xFraction, 200f, 0))
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 800 * xFraction, 200f, 0))
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun categoriesReportGivesEachCategoryItsShareOfThePeriod() {
        // Expense lookups rely on the account and the named categories being present after the
        // first start; the test creates neither.
        AppStart.completeFirstStart()
        expense(300.0, "Food")
        expense(100.0, "Transport")
        val report = openReport(R.id.categories_report)
        assertTrue(report is CategoriesReportActivity)
        // Shares are of the period total of 400: 300/400 gives "75.0 %" and 100/400 gives "25.0
        // %", with one decimal and a space before the sign.
        assertEquals(mapOf("Food" to Pair(usd(300.0), "75.0 %"), "Transport" to Pair(usd(100.0), "25.0 %")), rows(report))
        // One pie slice per category row.
        assertEquals(2, report.findViewById<PieChart>(R.id.chart).data.dataSets[0].entries.size)
    }

    @Test
    fun changingThePeriodOrTypeChangesTheCategoriesFigures() {
        AppStart.completeFirstStart()
        expense(300.0, "Food")
        // Day 15 of the previous month exists in every month, so the Health expense falls in last
        // month and outside the current period.
        expense(80.0, "Health", Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 15); add(Calendar.MONTH, -1) }.time)
        val report = openReport(R.id.categories_report)
        // position 6 of the period spinner: last month
        report.findViewById<Spinner>(R.id.period_type).setSelection(6)
        ShadowLooper.idleMainLooper()
        assertEquals(mapOf("Health" to Pair(usd(80.0), "100.0 %")), rows(report))
        // the income report of that month has nothing
        val toolbarSpinner = report.findViewById<Spinner>(R.id.spinner)
        // No income is booked in any month, so switching the toolbar spinner away from expenses
        // leaves only the no_data view.
        toolbarSpinner.setSelection(1)
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, report.findViewById<View>(R.id.no_data).visibility)
    }

    @Test
    fun categoryRowOpensSubcategoryBreakdownOrItsTransactions() {
        AppStart.completeFirstStart()
        // Food gets 40 in Groceries and 60 without a subcategory, 100 in all, so the breakdown
        // shows 40.0 % and 60.0 %. Health has no subcategory.
        expense(40.0, "Food", sub = "Groceries")
        expense(60.0, "Food")
        expense(25.0, "Health")
        val report = openReport(R.id.categories_report)
        val breakdown = AppStart.follow(clickRow(report, "Food"))
        assertTrue(breakdown is SubcategoriesReportActivity)
        val rows = rows(breakdown)
        assertEquals(Pair(usd(40.0), "40.0 %"), rows["Groceries"])
        assertEquals(2, rows.size)
        // The label of Food's part without a subcategory is not fixed by the test, so its row is
        // found by amount and share.
        val withoutSub = rows.entries.first { it.value == Pair(usd(60.0), "60.0 %") }.key
        // each share opens its own transactions
        clickRow(breakdown, "Groceries")
        // nextStartedActivity takes the latest started intent off the shadow, so each click is
        // checked against the intent it produced.
        assertEquals(listOf(40.0), fetch(shadowOf(breakdown).nextStartedActivity))
        clickRow(breakdown, withoutSub)
        assertEquals(listOf(60.0), fetch(shadowOf(breakdown).nextStartedActivity))

        // Health has no subcategories, and its row is expected to open its transactions directly
        // instead of a breakdown.
        clickRow(report, "Health")
        assertEquals(listOf(25.0), fetch(shadowOf(report).nextStartedActivity))
    }

    @Test
    fun balanceReportPointsFollowTheTransactions() {
        AppStart.completeFirstStart()
        // 50 two months back and 50 in the current month (30 Food plus 20 Health), which gives the
        // expected points 50, 0, 50.
        expense(50.0, "Food", monthsAgo(2))
        expense(30.0, "Food")
        expense(20.0, "Health")
        val report = openReport(R.id.balance_report)
        val chart = report.findViewById<LineChart>(R.id.chart)
        val sets = chart.data.dataSets
        // As the asserts below read them, sets[0] holds expenses, sets[2] profit and sets[3] the
        // balance.
        assertEquals(4, sets.size)
        val expenses = sets[0].entries
        // oldest first, ending with the current period (which ends now)
        val periods = expenses.map { it.data as PeriodTotals }
        val thisMonth = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1) }.get(Calendar.MONTH)
        assertEquals(thisMonth, Calendar.getInstance().apply { time = periods.last().from }.get(Calendar.MONTH))
        // Index of the period whose bounds include the date two months back, inclusive at both
        // ends.
        val twoAgo = periods.indexOfFirst { val d = monthsAgo(2); !it.from.after(d) && !it.to.before(d) }
        // From that period on: 50, then the empty month between, then the current 30 plus 20.
        assertEquals(listOf(50f, 0f, 50f), expenses.drop(twoAgo).map { it.y })
        assertTrue(expenses.take(twoAgo).all { it.y == 0f })
        // profit is income less expense; the balance falls by each period's expense
        assertEquals(-50f, sets[2].entries.last().y, 0.001f)
        val balance = sets[3].entries
        // The balance drops by each period's expense. Between the two-months-ago point and the
        // last one it falls by the current 50, since the middle month is empty. The next line
        // checks the 50 drop into the two-months-ago point, which needs at least one earlier
        // period.
        assertEquals(-50f, balance.last().y - balance[twoAgo].y, 0.001f)
        assertEquals(-50f, balance[twoAgo].y - balance[twoAgo - 1].y, 0.001f)

        // tapping the latest point shows its totals; its expense opens the categories report of that period
        tap(chart, 0.97f)
        val selected = expenses.last().data as PeriodTotals
        assertEquals(usd(selected.expense), report.findViewById<TextView>(R.id.expense).text.toString())
        report.findViewById<View>(R.id.expense_container).performClick()
        // The expense total starts the categories report of the selected period, where 30 of 50
        // gives 60.0 % and 20 gives 40.0 %.
        val categories = AppStart.follow(report)
        assertTrue(categories is CategoriesReportActivity)
        assertEquals(mapOf("Food" to Pair(usd(30.0), "60.0 %"), "Health" to Pair(usd(20.0), "40.0 %")), rows(categories))
        // a category row of the period opens that category's transactions of the period
        val groups = report.findViewById<LinearLayout>(R.id.categories_container)
        (0 until groups.childCount).map { groups.getChildAt(it) }.first { it.findViewById<TextView>(R.id.name)?.text?.toString() == "Food" }
                .findViewById<View>(R.id.list_item).performClick()
        assertEquals(listOf(30.0), fetch(shadowOf(report).nextStartedActivity))

        // a new filter starts with everything selected; narrowing the expenses to Health keeps the accounts and incomes
        shadowOf(report).clickMenuItem(R.id.filter)
        ShadowLooper.idleMainLooper()
        // The filter dialog's fragment is found by its "dialog" tag, and its accounts section is
        // expected to be hidden on this screen.
        val filter = (report.fragmentManager.findFragmentByTag("dialog") as DialogFragment).dialog!!
        assertEquals(View.GONE, filter.findViewById<View>(R.id.accounts).visibility)
        // The all-expense-categories toggle is clicked, then the Health box. After OK, the
        // description must read "Expense: Health", and the last expense point must be 20, the
        // Health amount alone.
        filter.findViewById<View>(R.id.all_expense_categories).performClick()
        val items = filter.findViewById<LinearLayout>(R.id.expense)
        (0 until items.childCount).map { items.getChildAt(it).findViewById<CheckBox>(R.id.item_check) }.first { it.text.toString() == "Health" }.performClick()
        filter.findViewById<View>(R.id.ok_btn).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("Expense: Health", report.findViewById<TextView>(R.id.filter_description).text.toString())
        assertEquals(20f, chart.data.dataSets[0].entries.last().y, 0.001f)
    }

    @Test
    fun categoryReportListsItsMonths() {
        AppStart.completeFirstStart()
        // 50 two months back and 30 now; the bars below span twelve months.
        expense(50.0, "Food", monthsAgo(2))
        expense(30.0, "Food")
        val main = AppStart.launch("REPORTS")
        main.findViewById<View>(R.id.category_report).performClick()
        ShadowLooper.idleMainLooper()
        val dialog = main.fragmentManager.findFragmentByTag("dialog") as DialogFragment
        val list = dialog.dialog!!.findViewById<RecyclerView>(R.id.list)
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 800, 4000)
        (0 until list.childCount).map { list.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.name)?.text?.toString() == "Food" }
                .findViewById<View>(R.id.list_item).performClick()
        val report = AppStart.follow(main)
        assertTrue(report is CategoryReportActivity)
        val bars = report.findViewById<BarChart>(R.id.chart).data.dataSets[0].entries
        assertEquals(12, bars.size)
        // oldest first, one month each, the last one now
        val months = bars.map { Calendar.getInstance().apply { time = (it.data as CategoryPeriodData).startDate!! }.get(Calendar.MONTH) }
        // For current month m, position i holds (m − 11 + i + 12) mod 12. In March (m = 2) this
        // runs from April (3) of last year to March (2).
        assertEquals((0 until 12).map { (Calendar.getInstance().get(Calendar.MONTH) - 11 + it + 12) % 12 }, months)
        assertEquals(listOf(50f, 0f, 30f), bars.takeLast(3).map { it.y })
        // The average is over all twelve bars: (50 + 30) / 12 = 6.666…, shown as 6.67.
        assertTrue(report.findViewById<TextView>(R.id.average_amount).text.toString().contains(usd(6.67)))

        // the latest bar (no subcategories booked) opens that month's transactions of the category
        tap(report.findViewById<BarChart>(R.id.chart), 0.97f)
        val next = shadowOf(report).nextStartedActivity
        assertEquals(FilteredTransactionsActivity::class.java.name, next.component!!.className)
        assertEquals(listOf(30.0), fetch(next))
    }

    @Test
    fun tagsReportSumsPerTag() {
        AppStart.completeFirstStart()
        // The two lunch expenses sum to 50 and taxi has 50. The untagged 10 is found by amount,
        // since its row label is not fixed here, and the total row sums all 110.
        expense(20.0, "Food", tag = "lunch")
        expense(30.0, "Food", tag = "lunch")
        expense(50.0, "Transport", tag = "taxi")
        expense(10.0, "Health")
        val report = openReport(R.id.tags_report)
        assertTrue(report is TagsReportActivity)
        val rows = rows(report)
        assertEquals(usd(50.0), rows["lunch"]!!.first)
        assertEquals(usd(50.0), rows["taxi"]!!.first)
        assertEquals(usd(110.0), rows[report.getString(R.string.total)]!!.first)
        val untagged = rows.entries.first { it.value.first == usd(10.0) }.key

        clickRow(report, "taxi")
        assertEquals(listOf(50.0), fetch(shadowOf(report).nextStartedActivity))
        clickRow(report, untagged)
        assertEquals(listOf(10.0), fetch(shadowOf(report).nextStartedActivity))

        // last month has no expenses
        report.findViewById<Spinner>(R.id.period_type).setSelection(6)
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, report.findViewById<View>(R.id.no_data).visibility)
        assertEquals(0, report.findViewById<LinearLayout>(R.id.items_container).childCount)
    }
}
