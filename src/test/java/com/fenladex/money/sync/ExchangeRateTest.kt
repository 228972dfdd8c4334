/*
 * Drives a transfer from the first, USD account to a new account in another currency through the
 * editor screens. It checks which quote pairs RateStandIn is asked for, the rate row the editor
 * shows and the rates the currency-rate repository keeps. transferTo does the setup both tests
 * share: first start, a new destination account, the editor opened from the main screen, and the
 * account picker's result handed back. Each test wraps that in a RateStandIn built from a map of
 * pair to quote, then reads its asked list.
 */
package com.fenladex.money.sync

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.fenladex.money.AppStart
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.standin.RateStandIn
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.activity.NewTransactionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Exchange rates fetched for a transfer between currencies, against the rate stand-in. */
@RunWith(RobolectricTestRunner::class)
class ExchangeRateTest {

    /**
     * Read again on each use, so it follows the application instance of the current test.
     */
    private val db get() = MoneyApp.getInstance().database

    /** Opens a new transfer from the first account to a new account in [currency], as the account screen does. */
    private fun transferTo(currency: String): Activity {
        val main = AppStart.completeFirstStart()
        val source = db.accountRepository.accountsFor(false, false, false).first()
        // The pairs checked below all start from USD, so the first account must be in USD.
        assertEquals("USD", source.currencyCode)
        val dest = db.accountRepository.createAccount("Card $currency", 0, currency, null, false, 0.0).toBlocking().single()
        NewTransactionActivity.Builder().withSourceAccount(source.id).withType(2).start(main, RequestCodes.transactionRequestCode())
        val editor = AppStart.follow(main)
        // Popping every queued start empties the list, so the next nextStartedActivity after the
        // click below is the picker that click opened.
        generateSequence { shadowOf(editor).nextStartedActivity }.toList()
        editor.findViewById<View>(R.id.dest_account_container).performClick()
        shadowOf(editor).receiveResult(shadowOf(editor).nextStartedActivity, Activity.RESULT_OK,
                Intent().putExtra(RequestCodes.accountIdExtra(), dest.id))
        // Runs the work posted after the picker's result, so the rate row is set before the caller
        // checks it.
        ShadowLooper.idleMainLooper()
        return editor
    }

    @Test
    fun rateFromRateServerIsUsedForTransfer() {
        // use closes RateStandIn when the block ends, also when an assertion fails.
        RateStandIn(mapOf("USDEUR" to 0.9123, "EURUSD" to 1.0961)).use { rates ->
            val editor = transferTo("EUR")
            // A quote below 1 is asked again the other way round.
            assertEquals(listOf("USDEUR", "EURUSD"), rates.asked.distinct())
            assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.rate_container).visibility)
            assertEquals(editor.getString(R.string.rate_pattern, LabelFormatter.formatAmount(1.0, "EUR"),
                    LabelFormatter.formatAmount(1.0961, "USD")), editor.findViewById<TextView>(R.id.rate).text.toString())

            editor.findViewById<View>(R.id.amount_container).performClick()
            shadowOf(editor).receiveResult(shadowOf(editor).nextStartedActivity, Activity.RESULT_OK,
                    Intent().putExtra(RequestCodes.amountKey(), 100.0))
            editor.findViewById<View>(R.id.save_btn).performClick()
            ShadowLooper.idleMainLooper()
            val transfer = db.daoSession.transactionDao.loadAll().single { it.type == 2 }
            assertEquals(100.0, transfer.amount, 0.001)
            // The shown rate is 1 EUR = 1.0961 USD, so 100 USD becomes 100 / 1.0961 ≈ 91.23 EUR on
            // the destination side.
            assertEquals(100.0 / 1.0961, transfer.destAmount, 0.01)
        }
    }

    @Test
    fun unknownPairKeepsPlaceholderRateAndFixedPairAsksNoServer() {
        RateStandIn(mapOf("USDEUR" to 0.9123, "BYNUSD" to 0.3)).use { rates ->
            val editor = transferTo("CHF")
            assertEquals(listOf("USDCHF", "CHFUSD"), rates.asked.distinct())
            // No quote: the rate row keeps 1.0 for the user to enter one.
            assertEquals(editor.getString(R.string.rate_pattern, LabelFormatter.formatAmount(1.0, "USD"),
                    LabelFormatter.formatAmount(1.0, "CHF")), editor.findViewById<TextView>(R.id.rate).text.toString())

            rates.asked.clear()
            val fixed = db.currencyRateRepository.getRate("BYR", "BYN").toBlocking().single()!!
            assertEquals("BYN" to "BYR", fixed.sourceCurrencyCode to fixed.destCurrencyCode)
            assertEquals(10000.0, fixed.rate, 0.0)
            assertTrue(rates.asked.isEmpty())
            // EURUSD is not quoted: the rate keeps its own direction.
            val quoted = db.currencyRateRepository.getRate("USD", "EUR").toBlocking().single()!!
            // A List of Doubles is compared with equals, so the stored rate must be exactly 0.9123
            // here and exactly 33333.3333 below, not just close.
            assertEquals(listOf("USD", "EUR", 0.9123), listOf(quoted.sourceCurrencyCode, quoted.destCurrencyCode, quoted.rate))
            // BYR goes through the BYN quote divided by 10000, turned round to stay above 1.
            val cross = db.currencyRateRepository.getRate("BYR", "USD").toBlocking().single()!!
            // 0.3 / 10000 = 0.00003 USD per BYR; turned round, 1 / 0.00003 ≈ 33333.3333 BYR per
            // USD.
            assertEquals(listOf("USD", "BYR", 33333.3333), listOf(cross.sourceCurrencyCode, cross.destCurrencyCode, cross.rate))
        }
    }
}
