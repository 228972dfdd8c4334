package com.fenladex.money.data.repository

import com.fenladex.money.data.DataManager
import com.fenladex.money.data.currency.ExchangeRateConverter
import com.fenladex.money.data.dao.CurrencyRate
import com.fenladex.money.data.dao.CurrencyRateDao
import rx.Observable
import java.util.Date

/**
 * Exchange rates: the stored CurrencyRate rows and, for the screens, a quote from the rate steps
 * when no row is stored.
 */
class CurrencyRateRepository(private val dataManager: DataManager) {

    /**
     * The newest stored rate between the two codes, in either direction (convertTo handles both),
     * or null when none is stored.
     */
    fun findRate(from: String, to: String): CurrencyRate? {
        return newestRate(from, to) ?: newestRate(to, from)
    }

    /**
     * Emits the stored rate, or else a rate quoted by ExchangeRateConverter (not stored), or null
     * when neither is found. The work runs where the caller subscribes.
     */
    fun getRate(from: String, to: String): Observable<CurrencyRate?> {
        return Observable.fromCallable<CurrencyRate?> { findRate(from, to) ?: quoteRate(from, to) }
    }

    private fun newestRate(source: String, dest: String): CurrencyRate? {
        return dataManager.daoSession.currencyRateDao.queryBuilder()
                .where(CurrencyRateDao.Properties.SourceCurrencyCode.eq(source),
                        CurrencyRateDao.Properties.DestCurrencyCode.eq(dest))
                .orderDesc(CurrencyRateDao.Properties.Date)
                .limit(1)
                .list()
                .firstOrNull()
    }

    private fun quoteRate(from: String, to: String): CurrencyRate? {
        val converter = ExchangeRateConverter()
        converter.setCodes(from, to)
        converter.convert()
        val quote = converter.rate ?: return null
        // The converter may swap the codes, so they are read back from it.
        val rate = CurrencyRate()
        rate.date = Date()
        rate.sourceCurrencyCode = converter.fromCode
        rate.destCurrencyCode = converter.toCode
        rate.rate = quote
        return rate
    }
}
