/*
 * Each time the service is started, it reads the account totals and pushes them into every placed
 * balance widget, together with three tap targets. onStartCommand must create the
 * CompositeSubscription before loadBalance adds to it. onDestroy unsubscribes it, so a result that
 * arrives after destruction does not reach updateViews. The widget content is built once as
 * RemoteViews and applied to all instances of BalanceAppWidget in a single call.
 */
package com.fenladex.money.widget

import android.app.PendingIntent
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.IBinder
import android.widget.RemoteViews
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.DataManager
import com.fenladex.money.data.model.CurrencyTotals
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.NavigationSection
import com.fenladex.money.ui.activity.NewTransactionActivity
import com.fenladex.money.ui.activity.SplashActivity
import rx.subscriptions.CompositeSubscription

class BalanceWidgetUpdateService : Service() {

    private var subscription: CompositeSubscription? = null

    /**
     * Looked up from the application on every access instead of being stored.
     */
    private val dataManager: DataManager get() = MoneyApp.getInstance().database


    private fun updateViews(totals: CurrencyTotals) {
        val views = RemoteViews(packageName, R.layout.widget_balance)

        // Only the main-currency total is shown, formatted with its currency code.
        views.setTextViewText(R.id.total, LabelFormatter.formatAmount(totals.mainCurrencyTotal, totals.mainCurrencyCode))

        val addTxtIntent = NewTransactionActivity.Builder().withType(0).create(this).apply {
            action = "NewTransaction"
        }
        // Specifying FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        val addTxtPendingIntent = PendingIntent.getActivity(this, 0, addTxtIntent, PendingIntent.FLAG_IMMUTABLE)
        views.setOnClickPendingIntent(R.id.expense_btn, addTxtPendingIntent)

        val openAppIntent = SplashActivity.launcher.createIntent(this, null).apply {
            // Both SplashActivity intents use request code 0, and extras do not count when
            // PendingIntents are matched. Distinct actions keep the second PendingIntent from
            // reusing the first one.
            action = "Main"
        }
        val openAppPendingIntent = PendingIntent.getActivity(this, 0, openAppIntent, PendingIntent.FLAG_IMMUTABLE)
        views.setOnClickPendingIntent(R.id.open_btn, openAppPendingIntent)

        val openBalanceIntent = SplashActivity.launcher.createIntent(this, NavigationSection.ACCOUNTS)
        openBalanceIntent.action = NavigationSection.ACCOUNTS.name
        val openBalancePendingIntent = PendingIntent.getActivity(this, 0, openBalanceIntent, PendingIntent.FLAG_IMMUTABLE)
        views.setOnClickPendingIntent(R.id.balance_container, openBalancePendingIntent)

        val thisWidget = ComponentName(this, BalanceAppWidget::class.java)
        // The same views are applied to every widget id, so all instances show identical content.
        AppWidgetManager.getInstance(this).run { updateAppWidget(getAppWidgetIds(thisWidget), views) }
    }

    private fun loadBalance() {
        val obs = dataManager.accountRepository.getTotals()
        // Errors are only printed, and the widget keeps whatever it showed before.
        val loadSubscription = obs.subscribe({ totals ->
            updateViews(totals)
        }, Throwable::printStackTrace)
        // The !! throws if this runs before onStartCommand has created the subscription.
        subscription!!.add(loadSubscription)
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        if (subscription != null) {
            subscription!!.unsubscribe()
            subscription = null
        }
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        subscription = CompositeSubscription()

        loadBalance()

        return super.onStartCommand(intent, flags, startId)
    }

}
