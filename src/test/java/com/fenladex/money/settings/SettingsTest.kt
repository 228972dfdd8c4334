/*
 * Robolectric tests of the settings area and the services beside it. Each test completes the first
 * start, either directly or through openSettings, then changes options through the screens or the
 * stores. The checks cover the stored preferences, what home shows, currency rates, the balance
 * widget, planned-transaction alarms and their notes, and the upkeep that runs when the app
 * starts. Helpers share state only through the MoneyApp singleton, its database and its
 * preferences. Most steps click a view and then idle the main looper, so posted work, dialogs and
 * fragment changes settle before the asserts.
 */
package com.fenladex.money.settings

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.fenladex.money.AppStart
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.dao.BudgetPlan
import com.fenladex.money.data.dao.BudgetPlanDependency
import com.fenladex.money.data.dao.Transaction
import com.fenladex.money.data.period.PeriodSpec
import com.fenladex.money.data.repository.BackupHelper
import com.fenladex.money.scheduler.MoneyAppAlarmService
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.activity.CurrenciesActivity
import com.fenladex.money.ui.activity.EditFinancialOptionsActivity
import com.fenladex.money.ui.activity.HomeSettingsActivity
import com.fenladex.money.ui.activity.InterfaceSettingsActivity
import com.fenladex.money.ui.activity.MainActivity
import com.fenladex.money.ui.activity.NewTransactionActivity
import com.fenladex.money.ui.fragment.DonationFragment
import com.fenladex.money.widget.BalanceAppWidget
import com.fenladex.money.widget.BalanceWidgetUpdateService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * Getters, so the app singleton and its database and preferences are read again on each
     * access.
     */
    private val app get() = MoneyApp.getInstance()
    private val db get() = app.database
    private val prefs get() = app.appPreferences

    /**
     * Runs the tasks queued on the main looper, so work posted by a click finishes before the next
     * check.
     */
    private fun idle() = ShadowLooper.idleMainLooper()

    /**
     * Clicks the view and returns whatever activity AppStart.follow reports for that click.
     */
    private fun click(activity: Activity, id: Int): Activity {
        activity.findViewById<View>(id).performClick()
        return AppStart.follow(activity)
    }

    /** Opens the settings section from the side list's section name, as the launcher does. */
    private fun openSettings(): Activity {
        AppStart.completeFirstStart()
        return AppStart.launch("SETTINGS")
    }

    /**
     * Gathers the text of each TextView in the tree, depth first; EditText and Button are
     * TextViews, so their text counts too.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * A RecyclerView creates its rows only once measured and laid out. It gets exactly 1000 wide
     * and at most 8000 tall, so enough rows exist to find the one sought.
     */
    private fun layOut(view: View) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST))
        view.layout(0, 0, 1000, 8000)
    }

    /**
     * daysFromNow(0, -1) is one hour ago; daysFromNow(1) is this time tomorrow.
     */
    private fun daysFromNow(days: Int, hours: Int = 0): Date = Calendar.getInstance().apply {
        add(Calendar.DATE, days); add(Calendar.HOUR_OF_DAY, hours)
    }.time

    private fun accountId(): Long = db.daoSession.accountDao.loadAll()[0].id

    /** Adds an expense (type 0) through the transaction manager with the given status (1 = planned). */
    private fun addExpense(date: Date, amount: Double, status: Int = 0): Transaction =
            db.transactionManager.newBuilder().withType(0).withDate(date).withSourceAccountId(accountId())
                    .withAmount(amount).withCategoryId(db.daoSession.categoryDao.loadAll()[0].id)
                    .withStatus(status).fetch()

    private fun homeUnits(main: Activity): LinearLayout {
        // Idles first, so home has built its units before the container is read.
        idle()
        return main.findViewById<View>(R.id.units_container) as LinearLayout
    }

    // The hub opens its screens; reset puts the interface options back to their defaults.
    @Test
    fun settingsHubOpensScreensAndResetRestoresDefaults() {
        val settings = openSettings()
        assertTrue(settings is MainActivity)
        // Non-default values are set straight on the preferences so that the reset has something
        // to undo; afterwards 0, false and true are expected.
        prefs.balanceType = 2
        prefs.isOpenAmount = true
        prefs.isChartUnitShown = false

        assertTrue(click(settings, R.id.ui_options) is InterfaceSettingsActivity)
        assertTrue(click(settings, R.id.financial_options) is EditFinancialOptionsActivity)
        assertTrue(click(settings, R.id.currencies) is CurrenciesActivity)

        settings.findViewById<View>(R.id.reset).performClick()
        // Reset asks for confirmation; the positive button of the latest alert dialog confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(0, prefs.balanceType)
        assertFalse(prefs.isOpenAmount)
        assertTrue(prefs.isChartUnitShown)
        // After the reset the main currency is USD.
        assertEquals("USD", prefs.mainCurrencyCode)
    }

    // A new main currency and a period starting today change the period's expense home shows.
    @Test
    fun mainCurrencyAndPeriodChangeWhatHomeShows() {
        val options = click(openSettings(), R.id.financial_options)
        // 100 today and 50 two days back; once the period starts today, home's expense must show
        // only the 100, in EUR.
        addExpense(Date(), 100.0)
        addExpense(daysFromNow(-2), 50.0)

        options.findViewById<View>(R.id.main_currency_container).performClick()
        idle()
        val currencyDialog = options.fragmentManager.findFragmentByTag("dialog")
        val list = currencyDialog.view!!.findViewById<RecyclerView>(R.id.list)
        layOut(list)
        // The currency list can start short; if no row mentions EUR, show_all_btn expands it and
        // the list is laid out again.
        if (texts(list).none { it.contains("EUR") }) {
            list.findViewById<View>(R.id.show_all_btn).performClick()
            layOut(list)
        }
        val eurRow = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.name) }
                .first { it.text.contains("EUR") }
        eurRow.performClick()
        idle()
        assertEquals("EUR", prefs.mainCurrencyCode)

        options.findViewById<View>(R.id.period_container).performClick()
        idle()
        val periodView = options.fragmentManager.findFragmentByTag("dialog").view!!
        (periodView.findViewById<View>(R.id.period_type) as Spinner).setSelection(1)
        val days = periodView.findViewById<View>(R.id.day_of_week) as Spinner
        val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        // Items are NamedChoice values whose code is compared with Calendar's DAY_OF_WEEK, so the
        // position is found by code rather than assumed.
        days.setSelection((0 until days.count).first { (days.getItemAtPosition(it) as com.fenladex.money.ui.NamedChoice).code == today })
        periodView.findViewById<View>(R.id.ok_btn).performClick()
        idle()
        assertEquals(PeriodSpec.KIND_DAY_OF_WEEK, prefs.periodSpec.kind)
        // The chosen weekday code must also reach app.dataSession.value.
        assertEquals(today, app.dataSession.value)

        val home = AppStart.launch()
        val units = homeUnits(home)
        // No EUR rate exists, and the expected label is the raw 100 formatted in EUR.
        assertEquals(LabelFormatter.formatAmount(100.0, "EUR"),
                units.findViewById<TextView>(R.id.current_expense).text.toString())
    }

    // Rotated while the period dialog is open, the screen closes the dialog and keeps the stored period.
    @Test
    fun periodDialogClosesWhenItsScreenIsRecreated() {
        val options = click(openSettings(), R.id.financial_options)
        options.findViewById<View>(R.id.period_container).performClick()
        idle()
        val recreated = AppStart.recreate()
        // After recreation no fragment with the "dialog" tag is left.
        assertNull(recreated.fragmentManager.findFragmentByTag("dialog"))
        // The period label must still match the stored spec.
        assertEquals(LabelFormatter.formatPeriod(prefs.periodSpec, recreated),
                recreated.findViewById<TextView>(R.id.period).text.toString())
    }

    // A currency of an account is listed with no rate until one is entered; a zero rate is refused.
    @Test
    fun currenciesListTheAccountsCurrenciesAndStoreANewRate() {
        val settings = openSettings()
        val account = db.daoSession.accountDao.loadAll()[0]
        // The first account is switched to EUR and saved, so the currencies screen has a second
        // currency to list.
        account.currencyCode = "EUR"
        db.daoSession.update(account)

        val screen = click(settings, R.id.currencies)
        val rows = screen.findViewById<View>(R.id.currencies) as LinearLayout
        // Two rows: the main currency first, then EUR described with no_data, since no rate exists
        // yet.
        assertEquals(2, rows.childCount)
        assertEquals(screen.getString(R.string.main_currency), rows.getChildAt(0).findViewById<TextView>(R.id.description).text)
        assertEquals(screen.getString(R.string.no_data), rows.getChildAt(1).findViewById<TextView>(R.id.description).text)

        // Clicks the EUR row, types into the alert's EditText, confirms and idles.
        fun enterRate(value: String) {
            (screen.findViewById<View>(R.id.currencies) as LinearLayout).getChildAt(1).performClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            (shadowOf(dialog).view as EditText).setText(value)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
        enterRate("0")
        // After "0" is confirmed, no EUR-to-USD rate is stored.
        assertNull(db.currencyRateRepository.findRate("EUR", "USD"))
        enterRate("1.1")
        // Converting 1.0 with the stored rate gives 1.1 USD, within 1e-9.
        assertEquals(1.1, db.currencyRateRepository.findRate("EUR", "USD")!!.convertTo(1.0, "USD"), 1e-9)
        val description = (screen.findViewById<View>(R.id.currencies) as LinearLayout).getChildAt(1)
                .findViewById<TextView>(R.id.description).text.toString()
        // The EUR row's description must now mention 1.1; the message shows the actual text if it
        // does not.
        assertTrue(description, description.contains("1.1"))
    }

    // The interface options are stored; a home unit switched off is gone from home.
    @Test
    fun interfaceOptionsAreStoredAndASwitchedOffUnitLeavesHome() {
        val ui = click(openSettings(), R.id.ui_options)
        (ui.findViewById<View>(R.id.balance_types) as Spinner).setSelection(2)
        (ui.findViewById<View>(R.id.open_amount_transaction) as Switch).performClick()
        idle()
        // Position 2 of the spinner is stored as balanceType 2, and the switch click makes
        // isOpenAmount true.
        assertEquals(2, prefs.balanceType)
        assertTrue(prefs.isOpenAmount)

        // Before the change, a fresh home launch contains balances_container.
        assertNotNull(homeUnits(AppStart.launch()).findViewById(R.id.balances_container))
        val homeSettings = click(ui, R.id.units_settings_btn)
        assertTrue(homeSettings is HomeSettingsActivity)
        val list = homeSettings.findViewById<com.woxthebox.draglistview.DragListView>(R.id.units_list).recyclerView
        layOut(list)
        val balanceRow = (0 until list.childCount).map { list.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.name).text == homeSettings.getString(R.string.balance) }
        // Unchecking the show box of the Balance row stores false at once; no idle happens before
        // the check.
        balanceRow.findViewById<CheckBox>(R.id.show).performClick()
        assertFalse(prefs.isBalanceUnitShown)

        val units = homeUnits(AppStart.launch())
        // A fresh home launch no longer contains balances_container.
        assertNull(units.findViewById(R.id.balances_container))
    }

    // The donation button shows the DONATION section, which offers no purchase.
    @Test
    fun donateButtonShowsDonationScreenWithoutPurchase() {
        val settings = openSettings()
        settings.findViewById<View>(R.id.donate_btn).performClick()
        idle()
        // The donation screen is a fragment found by the "DONATION" tag.
        val fragment = settings.fragmentManager.findFragmentByTag("DONATION")
        assertTrue(fragment is DonationFragment)
        assertTrue(texts(fragment.view!!).contains(settings.getString(R.string.donation_unavailable)))
        // No activity was started, so no purchase flow opened.
        assertNull(shadowOf(settings).nextStartedActivity)
    }

    // Placing the widget updates it with the accounts' balance and a new-expense button.
    @Test
    fun widgetUpdateShowsTheBalanceAndOpensANewExpense() {
        AppStart.completeFirstStart()
        addExpense(Date(), 40.0)
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // Creating the widget is expected to start BalanceWidgetUpdateService, which is taken from
        // the shadow next.
        val id = widgets.createWidget(BalanceAppWidget::class.java, R.layout.widget_balance)
        val started = shadowOf(app).nextStartedService
        assertEquals(BalanceWidgetUpdateService::class.java.name, started.component!!.className)
        // The service is built from the started intent and run once, with flags 0 and start id 1.
        Robolectric.buildService(BalanceWidgetUpdateService::class.java, started).create().startCommand(0, 1)
        idle()

        val view = widgets.getViewFor(id)
        // The expected label is the main-currency total that totalsFor(null) reports, in USD.
        val total = db.accountRepository.totalsFor(null)
        assertEquals(LabelFormatter.formatAmount(total.mainCurrencyTotal, "USD"),
                view.findViewById<TextView>(R.id.total).text.toString())
        view.findViewById<View>(R.id.expense_btn).performClick()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(NewTransactionActivity::class.java.name, next.component!!.className)
        // The widget's expense button starts NewTransactionActivity with the action
        // "NewTransaction".
        assertEquals("NewTransaction", next.action)
    }

    // A planned transaction sets the alarm; when it fires the due one gets a note; a reboot sets it again.
    @Test
    fun plannedTransactionAlarmFiresReminderAndIsSetAgainAfterReboot() {
        AppStart.completeFirstStart()
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // A planned expense one hour in the past schedules no alarm; a planned one due tomorrow
        // does, at exactly its date.
        val due = addExpense(daysFromNow(0, -1), 10.0, status = 1)
        assertNull(alarms.peekNextScheduledAlarm())
        val later = addExpense(daysFromNow(1), 20.0, status = 1)
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertNotNull(alarm)
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis())
        assertEquals(later.date.time, alarm.triggerAtTime)

        // Firing the alarm's PendingIntent is expected to start MoneyAppAlarmService.
        alarm.operation!!.send()
        idle()
        val service = shadowOf(app).nextStartedService
        assertEquals(MoneyAppAlarmService::class.java.name, service.component!!.className)
        Robolectric.buildService(MoneyAppAlarmService::class.java, service).create().startCommand(0, 1)
        // The first run adds a note for the overdue transaction only, not for tomorrow's.
        val refs = db.daoSession.noteDao.loadAll().map { it.ref }
        assertTrue(refs.toString(), refs.contains("transaction_${due.id}"))
        assertFalse(refs.contains("transaction_${later.id}"))
        // A second run, with start id 2, must not add a second note for the same transaction.
        Robolectric.buildService(MoneyAppAlarmService::class.java, service).create().startCommand(0, 2)
        assertEquals(1, db.daoSession.noteDao.loadAll().count { it.ref == "transaction_${due.id}" })
        // An alarm is still scheduled after both runs.
        assertNotNull(alarms.peekNextScheduledAlarm())

        (app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(alarms.peekNextScheduledAlarm()!!.operation)
        assertNull(alarms.peekNextScheduledAlarm())
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertNotNull(alarms.peekNextScheduledAlarm())
    }

    // The upkeep at the next start renews a finished periodical budget once, alerts a budget
    // over its limit and a debt due soon, and keeps only the set number of automatic backups.
    @Test
    fun upkeepRenewsBudgetAlertsAndKeepsTheSetNumberOfBackups() {
        AppStart.completeFirstStart()
        val session = db.daoSession
        val category = session.categoryDao.loadAll()[0].id
        // Two plans are tied to the first category: one named Food whose span ended yesterday, and
        // one named Now from yesterday to five days ahead with 1000.0, which the 1200 expense
        // today exceeds.
        val finished = BudgetPlan(null, "Food", daysFromNow(-40), daysFromNow(-1), 500.0, 1, null, null, false)
        session.insert(finished)
        session.insert(BudgetPlanDependency(null, finished.id, 0, category.toString()))
        val current = BudgetPlan(null, "Now", daysFromNow(-1), daysFromNow(5), 1000.0, 0, null, null, false)
        session.insert(current)
        session.insert(BudgetPlanDependency(null, current.id, 0, category.toString()))
        addExpense(Date(), 1200.0)
        // A debt with its till date now and a start two hours ahead; upkeep must add a note for
        // it.
        val debt = db.debtRepository.createDebt(db.debtRepository.newDebtBuilder().withName("Ann")
                .withAccountId(accountId()).withTillDate(Date()).withStartDate(daysFromNow(0, 2)), 0, 50.0)
                .toBlocking().single()

        // Automatic backups go to a cache folder limited to two.
        val dir = File(app.cacheDir, "backups").apply { mkdirs() }
        prefs.backupPath = dir.path
        prefs.isAutoBackup = true
        prefs.autoBackupCount = 2
        for (i in 1..3) {
            // Three old files are modified at 1000, 2000 and 3000 ms, so old1 is the oldest.
            File(dir, "moneyApp_old$i.mappba").apply { writeText("old"); setLastModified(1000L * i) }
        }

        // Two launches; the renewal must happen only once, so three plans remain, not four.
        AppStart.launch()
        AppStart.launch()
        val plans = session.budgetPlanDao.loadAll()
        assertEquals(plans.map { it.name }.toString(), 3, plans.size)
        val renewed = plans.first { it.name == "Food" && it.id != finished.id }
        assertFalse(renewed.isFinished)
        assertEquals(listOf(category.toString()), renewed.dependencies.map { it.refId })
        // The finished plan's next field points to the renewed plan.
        assertEquals(renewed.id, session.budgetPlanDao.load(finished.id).next)

        val refs = session.noteDao.loadAll().map { it.ref }
        assertTrue(refs.toString(), refs.contains("debt_${debt.id}"))
        assertTrue(refs.toString(), refs.contains("budget_${current.id}"))
        // Only two files that match the backup filter remain, and the oldest, old1, is among those
        // removed.
        val backups = dir.listFiles(BackupHelper.BackupFileFilter)!!.map { it.name }
        assertEquals(backups.toString(), 2, backups.size)
        assertFalse(backups.contains("moneyApp_old1.mappba"))
    }
}
