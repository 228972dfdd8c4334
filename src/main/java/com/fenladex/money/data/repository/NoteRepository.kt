/*
 * Exposes note deletion and the note list from the inherited NotificationManager as RxJava
 * Observables whose work runs on subscription, with any Exception printed and passed to onError.
 * Deletion emits nothing but completion, while getNotes emits the whole list once and completes.
 */
package com.fenladex.money.data.repository

import com.fenladex.money.data.DataManager
import com.fenladex.money.data.dao.Note
import rx.Observable
import rx.lang.kotlin.observable

class NoteRepository(dataManager: DataManager) : NotificationManager(dataManager) {

    fun observeNoteDeletion(id: Long) : Observable<Unit> {
        return wrap(observable { s ->
            try {
                deleteNote(id)
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        })
    }

    fun getNotes() : Observable<List<Note>> {
        return wrap(observable { s ->
            try {
                s.onNext(getAllNotes())
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        })
    }
}
