package com.fenladex.money.ui.activity

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.fenladex.money.R
import com.fenladex.money.data.dao.Account
import com.fenladex.money.data.dao.CurrencyRate
import rx.Observable
import java.math.BigDecimal
import java.math.MathContext
import java.util.Date

/**
 * The currencies in use: the main currency, then the other currencies of the accounts, each with
 * its stored rate to the main currency. Tapping one of them stores a new rate for it, which the
 * totals in the main currency use from then on.
 */
class CurrenciesActivity : BaseActivity("CurrenciesActivity") {

    private lateinit var progressView: View
    private lateinit var contentView: View
    private lateinit var currenciesView: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_currencies)
        setupToolbar()

        progressView = findViewById<View>(R.id.progress_bar)
        contentView = findViewById<View>(R.id.content)
        currenciesView = findViewById<View>(R.id.currencies) as LinearLayout

        loadCurrencies()
    }

    private fun loadCurrencies() {
        progressView.visibility = View.VISIBLE
        contentView.visibility = View.GONE
        val mainCode = app.appPreferences.mainCurrencyCode
        subscriptions.add(dataProvider.accountRepository.getAccounts()
                .map { accounts -> currencyRates(mainCode, accounts) }
                .subscribe({ rows ->
                    progressView.visibility = View.GONE
                    contentView.visibility = View.VISIBLE
                    showCurrencies(mainCode, rows)
                }, { error ->
                    progressView.visibility = View.GONE
                    contentView.visibility = View.VISIBLE
                    showMessage(error.message)
                }))
    }

    /**
     * The main currency first (with no rate), then the other currencies of the accounts by code,
     * each with its newest stored rate to the main currency or null.
     */
    private fun currencyRates(mainCode: String, accounts: List<Account>): List<Pair<String, CurrencyRate?>> {
        val rates = dataProvider.currencyRateRepository
        val codes = accounts.mapNotNull { it.currencyCode }.filter { it != mainCode }.distinct().sorted()
        return listOf(Pair<String, CurrencyRate?>(mainCode, null)) + codes.map { Pair(it, rates.findRate(it, mainCode)) }
    }

    private fun showCurrencies(mainCode: String, rows: List<Pair<String, CurrencyRate?>>) {
        currenciesView.removeAllViews()
        for ((code, rate) in rows) {
            val row = View.inflate(this, R.layout.activity_currencies_item, null)
            (row.findViewById<View>(R.id.name) as TextView).text = app.currencyManager.findCurrency(code).format()
            val description = row.findViewById<View>(R.id.description) as TextView
            if (code == mainCode) {
                description.setText(R.string.main_currency)
            } else {
                // A stored rate may run either way; convertTo gives what one unit is worth.
                description.text = if (rate == null) getString(R.string.no_data)
                        else getString(R.string.rate_pattern, "1 $code", formatRate(rate.convertTo(1.0, mainCode)) + " " + mainCode)
                row.setOnClickListener { showRateDialog(code, mainCode, rate) }
            }
            currenciesView.addView(row)
        }
    }

    private fun showRateDialog(code: String, mainCode: String, rate: CurrencyRate?) {
        val input = EditText(this)
        input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        input.hint = mainCode
        if (rate != null) {
            input.setText(formatRate(rate.convertTo(1.0, mainCode)))
        }
        AlertDialog.Builder(this)
                .setTitle(R.string.rate_label)
                .setMessage("1 $code =")
                .setView(input)
                .setPositiveButton(R.string.save) { _, _ ->
                    val value = input.text.toString().trim().replace(',', '.').toDoubleOrNull()
                    if (value == null || value <= 0.0) {
                        showMessage(getString(R.string.amount_must_be_more_than_zero))
                    } else {
                        saveRate(code, mainCode, value)
                    }
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
    }

    /**
     * Stores the rate as a new row dated now, so it becomes the newest one of the pair.
     */
    private fun saveRate(code: String, mainCode: String, value: Double) {
        subscriptions.add(Observable.fromCallable {
            val rate = CurrencyRate()
            rate.date = Date()
            rate.sourceCurrencyCode = code
            rate.destCurrencyCode = mainCode
            rate.rate = value
            dataProvider.daoSession.insert(rate)
            dataProvider.notifyDataChanged()
        }.subscribe({ loadCurrencies() }, { error -> showMessage(error.message) }))
    }

    /** Six significant digits, without trailing zeros: 90.5, 0.0110742. */
    private fun formatRate(value: Double): String {
        return BigDecimal(value).round(MathContext(6)).stripTrailingZeros().toPlainString()
    }

    class CurrenciesLauncher {

        fun start(context: Context) {
            context.startActivity(Intent(context, CurrenciesActivity::class.java))
        }
    }

    companion object {

        @JvmField
        val launcher = CurrenciesLauncher()
    }
}
