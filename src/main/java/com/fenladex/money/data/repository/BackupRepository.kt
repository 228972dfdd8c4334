/*
 * Exposes listing, writing and reading of backup files as RxJava Observables built on the
 * inherited BackupHelper routines. Each method runs its helper call only on subscription, passes
 * the Observable through wrap, and turns any exception into a printed stack trace plus onError.
 */
package com.fenladex.money.data.repository

import com.fenladex.money.data.DataManager
import rx.Observable
import java.io.File

class BackupRepository(dataManager: DataManager) : BackupHelper(dataManager) {
    /**
     * count defaults to 5 and is passed to listBackupFiles, whose list is emitted as one item.
     */
    fun getLastBackups(count: Int = 5): Observable<List<File>> {
        return wrap(Observable.create { subscriber ->
            try {
                subscriber.onNext(listBackupFiles(count))
                subscriber.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                subscriber.onError(e)
            }
        })
    }

    fun createBackup(file: File): Observable<Unit?> {
        return wrap(Observable.create { subscriber ->
            try {
                writeBackup(file)
                subscriber.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                subscriber.onError(e)
            }
        })
    }

    /**
     * The Observable completes without emitting once readBackup returns.
     */
    fun restoreBackup(sourceFile: File): Observable<Unit?> {
        return wrap(Observable.create { subscriber ->
            try {
                readBackup(sourceFile)
                subscriber.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                subscriber.onError(e)
            }
        })
    }
}
