/*
 * Turns the pattern operations inherited from TransactionPatternManager into Observables. Each one
 * runs its call when subscribed, emits the result once and completes, or prints the exception and
 * signals onError. newPatternBuilder creates a PatternBuilder constructed with this repository.
 * PatternBuilder is the type that observeCreatedPattern and observeUpdatedPattern take.
 */
package com.fenladex.money.data.repository

import com.fenladex.money.data.DataManager
import com.fenladex.money.data.dao.TransactionPattern
import com.fenladex.money.data.ledger.builder.PatternBuilder
import rx.Observable
import rx.lang.kotlin.observable

class TransactionPatternRepository(dataManager: DataManager) : TransactionPatternManager(dataManager) {
    /**
     * Emits the pattern that createPatternFromTransaction returns for transactionId and name.
     * Subscribers get onError only if that call throws.
     */
    fun observeCreatedPatternFromTransaction(transactionId: Long, name: String): Observable<TransactionPattern> {
        return wrap(observable<TransactionPattern>{ subscriber ->
            try {
                subscriber.onNext(createPatternFromTransaction(transactionId, name))
                subscriber.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                subscriber.onError(e)
            }
        })
    }

    /**
     * Emits whatever getPattern returns for id.
     */
    fun observePattern(id: Long): Observable<TransactionPattern> {
        return wrap(observable<TransactionPattern>{ subscriber ->
            try {
                subscriber.onNext(getPattern(id))
                subscriber.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                subscriber.onError(e)
            }
        })
    }

    fun observeCreatedPattern(builder: PatternBuilder): Observable<TransactionPattern> {
        return wrap(observable<TransactionPattern>{ subscriber ->
            try {
                subscriber.onNext(createPattern(builder))
                subscriber.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                subscriber.onError(e)
            }
        })
    }

    fun observeAllPatterns(): Observable<List<TransactionPattern>> {
        return wrap(observable<List<TransactionPattern>>{ subscriber ->
            try {
                subscriber.onNext(allPatterns)
                subscriber.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                subscriber.onError(e)
            }
        })
    }

    /**
     * Success is signalled only by completion after deletePattern returns.
     */
    fun observePatternDeletion(id: Long): Observable<Unit> {
        return wrap(observable<Unit>{ subscriber ->
            try {
                deletePattern(id)
                subscriber.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                subscriber.onError(e)
            }
        })
    }

    /**
     * Emits the pattern that updatePattern returns for the builder's contents.
     */
    fun observeUpdatedPattern(builder: PatternBuilder): Observable<TransactionPattern> {
        return wrap(observable<TransactionPattern>{ subscriber ->
            try {
                subscriber.onNext(updatePattern(builder))
                subscriber.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                subscriber.onError(e)
            }
        })
    }

    /**
     * Returns at once and runs nothing asynchronously. The new builder is given this repository.
     */
    fun newPatternBuilder(): PatternBuilder {
        return PatternBuilder(this)
    }
}
