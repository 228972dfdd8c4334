/*
 * Keeps one wake-up alarm aimed at the earliest planned transaction dated after now. reschedule
 * first cancels any existing alarm and disables the boot receiver, then reads planned
 * transactions, picks the earliest future date and, if one exists, sets the alarm and re-enables
 * the boot receiver. The boot receiver is therefore enabled only while an alarm is set.
 */
package com.fenladex.money.scheduler

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.DataManager
import com.fenladex.money.data.dao.Transaction
import java.util.Calendar
import java.util.Comparator
import java.util.Date

class TransactionAlarmScheduler(private val appContext : Context) {
    val alarmManager : AlarmManager by lazy {
        context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    }
    private var alarmIntent: PendingIntent? = null


    private fun scheduleAlarm(time: Long) {
        val intent = Intent(appContext, MoneyAppAlarmReceiver::class.java)
        // Request code 0 and an identical intent let cancelAlarm rebuild a matching PendingIntent,
        // and a new call replaces any earlier alarm with the same match.
        alarmIntent = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the time arrives.
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, alarmIntent)
        //enable on boot listener
        val pm = appContext.packageManager
        val compName = ComponentName(appContext, MoneyAppBootReceiver::class.java)
        pm.setComponentEnabledSetting(compName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
    }

    private fun cancelAlarm() {
        // Null means this instance set no alarm, but one may remain from an earlier process, so the
        // same PendingIntent is rebuilt to cancel it.
        if (alarmIntent == null) {
            alarmIntent = PendingIntent.getBroadcast(appContext, 0, Intent(appContext, MoneyAppAlarmReceiver::class.java), PendingIntent.FLAG_IMMUTABLE)
        }
        alarmManager.cancel(alarmIntent)
        //disable on boot listener
        val pm = appContext.packageManager
        val compName = ComponentName(appContext, MoneyAppBootReceiver::class.java)
        pm.setComponentEnabledSetting(compName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
        // Cleared so the next cancel rebuilds the intent instead of reusing a stale one.
        alarmIntent = null
    }

    internal class TransactionDateComparator : Comparator<Transaction> {
        override fun compare(tran1: Transaction, tran2: Transaction): Int {
            return compareValues(tran1.date, tran2.date)
        }
    }



    private fun findNextTransactionDate(): Date? {
        val now = Date()
        // Status 1 is planned.
        val transactions = dataManager.transactionManager.newQueryBuilder().withStatus(1).fetch()
        // Strictly later than now, so a transaction dated exactly now is skipped; no matches gives
        // null and no alarm.
        val nextTransactions = transactions.filter { tran -> tran.date.after(now) }
                .sortedWith(TransactionDateComparator())
        return if (nextTransactions.isNotEmpty()) nextTransactions[0].date else null
    }

    val context : Context
        get() = appContext

    val dataManager : DataManager
        get() = MoneyApp.getInstance().database

    fun reschedule() {
        // Cancelling first leaves at most one alarm, and none when no future transaction is found.
        cancelAlarm()
        findNextTransactionDate()?.let {
            // The Calendar round trip returns the same milliseconds as the date, so a date at T
            // fires at T.
            var calendar = Calendar.getInstance()
            // The alarm is set at the found transaction's date.
            calendar.time = it
            scheduleAlarm(calendar.timeInMillis)
        }
    }
}
