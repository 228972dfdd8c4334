/*
 * Wraps the inherited FileManager file operations in RxJava Observables whose work runs on
 * subscription. Deletion and folder creation only complete, while listing emits one list of
 * FlaggedValue items and then completes. Any Exception is printed and passed to onError.
 */
package com.fenladex.money.data.repository

import com.fenladex.money.data.DataManager
import com.fenladex.money.ui.FlaggedValue
import rx.Observable
import rx.lang.kotlin.observable
import java.io.File

class FolderRepository(dataManager: DataManager) : FileManager(dataManager) {

    fun observeFileDeletion(file: File): Observable<Unit> {
        return wrap(observable { s ->
            try {
                deleteFile(file)
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        })
    }

    /**
     * The parent file is nullable and goes unchanged to createChildFolder, which decides what a
     * null parent means.
     */
    fun createFolder(file: File?, name: String): Observable<Unit> {
        return wrap(observable { s ->
            try {
                createChildFolder(file, name)
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        })
    }

    /**
     * withHidden defaults to false and is passed unchanged to listFolderItems.
     */
    fun getFolderFiles(folder: File, withHidden: Boolean = false): Observable<List<FlaggedValue>> {
        return wrap(observable { s ->
            try {
                s.onNext(listFolderItems(folder, withHidden))
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        })
    }
}
