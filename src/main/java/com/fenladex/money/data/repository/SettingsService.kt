package com.fenladex.money.data.repository

import com.fenladex.money.data.DataManager
import com.fenladex.money.data.DefaultCurrencyResolver
import com.fenladex.money.data.period.PeriodSpec
import rx.Observable
import rx.lang.kotlin.observable

/**
 * Saves and resets the user's settings in the app preferences.
 */
class SettingsService(dataManager: DataManager) : BackupBase(dataManager) {

    /**
     * Stores the main currency and the accounting period. Saved on a first start, they end it:
     * the starting data is then prepared in the chosen currency.
     */
    fun saveSettings(period: PeriodSpec, currencyCode: String): Observable<Unit> {
        val save = wrap(observable<Unit> { s ->
            try {
                preferences.mainCurrencyCode = currencyCode
                preferences.periodSpec = period
                // The app caches the period; the next read picks up the new one.
                app.clearDataSession()
                s.onNext(Unit)
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        })
        return if (preferences.isFirstStart) save.concatWith(dataManager.startupService.prepareData()) else save
    }

    /**
     * Puts the financial, interface and sorting options back to their defaults: the main currency
     * of the device's locale, periods from the first of the month, the first date style, the
     * current period's balance, no calculator on a new transaction, every home unit shown in the
     * built-in order, the first sort type for accounts and categories. The password, the sync
     * connection and the backup options stay as they are.
     */
    fun resetToDefaults(): Observable<Unit> {
        return wrap(observable { s ->
            try {
                with(preferences) {
                    mainCurrencyCode = DefaultCurrencyResolver.INSTANCE.defaultCurrencyCode
                    periodSpec = PeriodSpec(PeriodSpec.KIND_DAY_OF_MONTH, 1)
                    dateStyleId = 0
                    balanceType = 0
                    isOpenAmount = false
                    accountSortType = 0
                    expenseSortType = 0
                    incomeSortType = 0
                    setUnitOrder("")
                    isAccountsUnitShown = true
                    isBalanceUnitShown = true
                    isBudgetUnitShown = true
                    isBudgetSummaryUnitShown = true
                    isCategoriesUnitShown = true
                    isChartUnitShown = true
                    isDebtsUnitShown = true
                    isPatternsUnitShown = true
                    isReportsUnitShown = true
                    isTagsUnitShown = true
                    isTransactionsUnitShown = true
                }
                app.clearDataSession()
                // Totals are now shown in another currency and period.
                dataManager.notifyDataChanged()
                s.onNext(Unit)
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        })
    }
}
