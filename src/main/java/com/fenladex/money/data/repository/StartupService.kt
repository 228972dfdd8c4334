package com.fenladex.money.data.repository

import com.fenladex.money.data.DataManager
import com.fenladex.money.data.InitialDataLoader
import com.fenladex.money.data.MaintenanceRunner
import rx.Observable
import rx.lang.kotlin.observable

/**
 * Readies the data when the app starts.
 */
class StartupService(dataManager: DataManager) : BackupBase(dataManager) {

    /**
     * On a first start the database gets its starting accounts (in the main currency) and
     * categories, and the first start is over; on any later start the upkeep runs (renewed
     * budgets, budget and debt alerts, auto-backup). Emits one Unit, then completes.
     */
    fun prepareData(): Observable<Unit> {
        return wrap(observable { s ->
            try {
                if (preferences.isFirstStart) {
                    InitialDataLoader().loadInitialData(dataManager.daoSession)
                    preferences.isFirstStart = false
                } else {
                    MaintenanceRunner(dataManager).runMaintenance()
                }
                s.onNext(Unit)
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        })
    }
}
