/*
 * Runs sync jobs and small sync queries as Observables. The three sync methods share one loop over
 * app.syncManager: prepare it with a DataManager, read the step count, emit (0, total), then call
 * nextStep while hasNextStep holds, emitting (step, total) after each step, and finally call
 * finish. They differ in the DataManager they pass and in their setup and cleanup. The other
 * methods each wrap one inherited call, and the companion holds three status codes.
 */
package com.fenladex.money.data.repository

import com.fenladex.money.R
import com.fenladex.money.data.DataManager
import rx.Observable
import rx.lang.kotlin.observable

class SyncRepository(dataManager: DataManager) : SyncOperations(dataManager) {
    /**
     * Runs the sync through a second DataManager opened on the same database that getDataManager()
     * uses. A failure closes it, clears the sync settings stored at the start, and reports
     * onError. With a total of 4, subscribers see (0,4), (1,4), (2,4), (3,4) and (4,4).
     */
    fun syncWithBackup(syncType: Int, accessToken: String): Observable<Pair<Int, Int>> {
        return wrap(observable<Pair<Int, Int>>{ subscriber ->
            var dm: DataManager? = null
            val settings = preferences
            try {
                settings.syncType = syncType
                settings.syncToken = accessToken
                val localDB = getDataManager().database
                dm = DataManager(localDB)
                val sr = app.syncManager
                sr.prepare(dm)
                val total = sr.getStepCount()
                subscriber.onNext(Pair(0, total))
                var step = 0
                // The pre-increment makes the first progress after a step (1, total), and nothing
                // in the loop caps step at total.
                while (sr.hasNextStep()) {
                    sr.nextStep()
                    subscriber.onNext(Pair(++step, total))
                }
                sr.finish()
                dm.close()
                // Nulled after closing so that if refresh throws, the catch block does not close
                // it a second time.
                dm = null
                getDataManager().refresh()
                subscriber.onCompleted()
            } catch (e: Exception) {
                dm?.close()
                settings.resetSyncSettings()
                e.printStackTrace()
                subscriber.onError(e)
            }
        })
    }

    /**
     * Uses the shared DataManager directly and leaves the stored type and token in place on
     * failure. The data reset waits through toBlocking().single(), which throws, and so reaches
     * onError, unless the reset emits exactly one item.
     */
    fun syncFromServer(syncType: Int, accessToken: String): Observable<Pair<Int, Int>> {
        return wrap(observable<Pair<Int, Int>>{ subscriber ->
            try {
                val settings = preferences
                settings.syncType = syncType
                settings.syncToken = accessToken
                val sr = app.syncManager
                // The folder's data replaces the local data; reset() runs before prepare(), which the
                // other sync paths do not call.
                getDataManager().dataManagementService.reset().toBlocking().single()
                sr.reset()
                sr.prepare(getDataManager())
                val total = sr.getStepCount()
                subscriber.onNext(Pair(0, total))
                var step = 0
                while (sr.hasNextStep()) {
                    sr.nextStep()
                    subscriber.onNext(Pair(++step, total))
                }
                sr.finish()
                subscriber.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                subscriber.onError(e)
            }
        })
    }

    fun verifyToken(token: String): Observable<Boolean> {
        return wrap(observable<Boolean>{ subscriber ->
            try {
                // The Boolean is whatever hasSyncFolder(token) returns. If that call throws,
                // subscribers get onError, not false.
                subscriber.onNext(hasSyncFolder(token))
                subscriber.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                subscriber.onError(e)
            }
        })
    }

    fun observeErrorSummary(): Observable<String> {
        return wrap(observable<String>{ subscriber ->
            try {
                subscriber.onNext(errorSummary)
                subscriber.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                subscriber.onError(e)
            }
        })
    }

    /**
     * Emits no onNext, only completion or an error from resetSyncState. checkForChanges has the
     * same shape around lookForChanges.
     */
    fun resetSync(): Observable<Unit> {
        return wrap(observable<Unit>{ subscriber ->
            try {
                resetSyncState()
                subscriber.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                subscriber.onError(e)
            }
        })
    }

    /**
     * First deletes earlier notes referenced by sync_error. On any failure, it posts a new note
     * with the localized sync_error text and the exception message. lastSyncTime is written only
     * after finish returns.
     */
    fun syncWithErrorReporting(): Observable<Pair<Int, Int>> {
        return wrap(observable<Pair<Int, Int>>{ subscriber ->
            try {
                getDataManager().noteRepository.deleteNotesByRef("sync_error")
                val sr = app.syncManager
                sr.prepare(getDataManager())
                val total = sr.getStepCount()
                subscriber.onNext(Pair(0, total))
                var step = 0
                while (sr.hasNextStep()) {
                    sr.nextStep()
                    subscriber.onNext(Pair(++step, total))
                }
                sr.finish()
                preferences.lastSyncTime = System.currentTimeMillis()
                subscriber.onCompleted()
            } catch (e: Exception) {
                getDataManager().noteRepository.notifySyncError(app.getString(R.string.sync_error, e.message))
                e.printStackTrace()
                subscriber.onError(e)
            }
        })
    }

    fun checkForChanges(): Observable<Unit> {
        return wrap(observable<Unit>{ subscriber ->
            try {
                lookForChanges()
                subscriber.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                subscriber.onError(e)
            }
        })
    }

    fun observeSyncStatus(): Observable<Int> {
        return wrap(observable<Int>{ subscriber ->
            try {
                subscriber.onNext(syncStatus)
                subscriber.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                subscriber.onError(e)
            }
        })
    }

    /**
     * Fixed codes: ok is 1, pending is 2 and none is 3. The fields are private, so they are read
     * only through the getters.
     */
    companion object SyncStatusCode {
        private val  okCode = 1
        private val  pendingCode = 2
        private val  noneCode = 3

        fun getOk(): Int {
            return  okCode
        }

        fun getPending(): Int {
            return  pendingCode
        }

        fun getNone(): Int {
            return  noneCode
        }
    }
}
