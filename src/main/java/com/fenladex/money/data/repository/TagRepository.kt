package com.fenladex.money.data.repository

import com.fenladex.money.data.DataManager
import com.fenladex.money.data.dao.Tag
import com.fenladex.money.data.dao.TagAmount
import rx.Observable
import rx.lang.kotlin.observable

/**
 * Each method wraps one TagManager call in an Observable whose body runs on subscription; errors
 * are printed, then passed to onError. Changes to tags send the data-changed notification.
 */
class TagRepository(dataManager: DataManager) : TagManager(dataManager) {

    companion object {
        /**
         * Tag id and type of the row in which getTagAmounts sums the transactions without tags; no
         * stored tag has this id.
         */
        const val TAG_WITHOUT_TAG = -1
    }

    /**
     * All tags, the most recently used first.
     */
    fun getTags(): Observable<List<Tag>> {
        return wrap(observable { s ->
            try {
                s.onNext(updatedTags)
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        })
    }

    /**
     * Per-tag totals of the current period for one transaction type, as getTagAmounts gives them.
     */
    fun loadTags(type: Int): Observable<List<TagAmount>> {
        return wrap(observable { s ->
            try {
                s.onNext(getTagAmounts(type))
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        })
    }

    /**
     * Emits no item, only completion.
     */
    fun delete(name: String): Observable<Unit> {
        return wrap(observable { s ->
            try {
                removeTag(name)
                dataManager.notifyDataChanged()
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        })
    }

    /**
     * Emits no item, only completion.
     */
    fun rename(oldName: String, newName: String): Observable<Unit> {
        return wrap(observable { s ->
            try {
                renameTag(oldName, newName)
                dataManager.notifyDataChanged()
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        })
    }
}
