/*
 * Shows and edits two settings, the main currency and the accounting period, which are read from
 * the app preferences into two fields when the screen is created. Tapping either row opens its
 * chooser dialog. The dialog's callback replaces that field, rewrites the row's text and calls
 * saveSettings. saveSettings sends both fields to the settings service each time, so the choice
 * not just made is written again with its current value. onCreate sets the fields before its first
 * update calls, which read them.
 */
package com.fenladex.money.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.fenladex.money.R
import com.fenladex.money.data.currency.CurrencyInfo
import com.fenladex.money.data.period.PeriodSpec
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.fragment.ChooseCurrencyFragment
import com.fenladex.money.ui.fragment.ChooseModelPeriodFragment

/**
 * The financial options: the main currency totals are shown in and the accounting period. Each
 * choice is saved as soon as it is made.
 */
class EditFinancialOptionsActivity : BaseActivity("EditFinancialOptionsActivity") {

    private lateinit var currencyView: TextView
    private lateinit var periodView: TextView

    /**
     * Both choices live here between dialogs; either callback replaces one of them, and
     * saveSettings reads both.
     */
    private lateinit var mainCurrency: CurrencyInfo
    private lateinit var period: PeriodSpec

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_financial_options)
        setupToolbar()

        val preferences = app.appPreferences
        mainCurrency = app.currencyManager.findCurrency(preferences.mainCurrencyCode)
        period = preferences.periodSpec

        currencyView = findViewById<View>(R.id.main_currency) as TextView
        findViewById<View>(R.id.main_currency_container).setOnClickListener { showCurrencyDialog() }
        periodView = findViewById<View>(R.id.period) as TextView
        findViewById<View>(R.id.period_container).setOnClickListener { showPeriodDialog() }

        updateMainCurrencyText()
        updatePeriodText()
    }

    private fun showCurrencyDialog() {
        val dialog = ChooseCurrencyFragment.newInstance(getString(R.string.main_currency))
        dialog.setOnCurrencySelected { currency ->
            mainCurrency = currency
            updateMainCurrencyText()
            saveSettings()
        }
        dialog.show(fragmentManager, "dialog")
    }

    private fun showPeriodDialog() {
        val dialog = ChooseModelPeriodFragment.create(getString(R.string.period), period)
        // The callback receives the chosen period as its receiver, so this is that PeriodSpec, not
        // the activity.
        dialog.setOnPeriodSelected {
            period = this
            updatePeriodText()
            saveSettings()
        }
        dialog.show(fragmentManager, "dialog")
    }

    private fun updateMainCurrencyText() {
        currencyView.text = mainCurrency.format()
    }

    private fun updatePeriodText() {
        periodView.text = LabelFormatter.formatPeriod(period, this)
    }

    /**
     * Stores both options; the screens are told, as totals now come in another currency or
     * period.
     */
    private fun saveSettings() {
        // The data provider is told only when the save completes; an error shows its message and
        // sends no notice.
        subscriptions.add(dataProvider.settingsService.saveSettings(period, mainCurrency.code)
                .subscribe({ }, { error -> showMessage(error.message) }) { dataProvider.notifyDataChanged() })
    }

    class EditFinancialOptionsLauncher {

        fun start(context: Context) {
            context.startActivity(Intent(context, EditFinancialOptionsActivity::class.java))
        }
    }

    companion object {

        @JvmField
        val launcher = EditFinancialOptionsLauncher()
    }
}
