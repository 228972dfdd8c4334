/*
 * Exposes budget-plan reads and writes as lazy RxJava 1 observables over loading and saving
 * methods inherited from the base repository. Each method builds an Observable.create body that
 * runs the base call once per subscription, emits its result and then completes; any Exception is
 * printed and passed to onError instead. Every observable goes through wrap before it is returned.
 * New or changed plans come from createBuilder, whose builder is then passed to createBudgetPlan
 * or updateBudgetPlan.
 */
package com.fenladex.money.data.repository

import com.fenladex.money.data.DataManager
import com.fenladex.money.data.dao.BudgetPlan
import com.fenladex.money.data.ledger.builder.BudgetPlanBuilder
import rx.Observable

class BudgetPlanRepository: BaseBudgetRepository {

    /**
     * The DataManager is only forwarded to the base repository; this class keeps no state of its
     * own.
     */
    constructor(dataManager : DataManager): super(dataManager)

    fun getAllBudgetPlans(): Observable<List<BudgetPlan>> {
        // Nothing is loaded until a subscriber arrives, and each new subscriber triggers a fresh
        // call to loadAllBudgetPlans.
        return wrap(Observable.create<List<BudgetPlan>>({s ->
            try {
                val plans = loadAllBudgetPlans()
                s.onNext(plans)
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        }))
    }

    /**
     * The current flag goes unchanged to loadBudgetPlans, so any filtering it implies happens
     * there.
     */
    fun getBudgetPlans(current: Boolean): Observable<List<BudgetPlan>> {
        return wrap(Observable.create<List<BudgetPlan>>({ s ->
            try {
                val plans = loadBudgetPlans(current)
                s.onNext(plans)
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        }))
    }

    fun getPlanTotal(id: Long): Observable<Double> {
        return wrap(Observable.create<Double>({ s ->
            try {
                val total = loadPlanTotal(id)
                s.onNext(total)
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        }))
    }

    fun getBudgetPlan(id: Long) : Observable<BudgetPlan> {
        return wrap(Observable.create<BudgetPlan>({ s ->
            try {
                val plan = loadBudgetPlan(id)
                s.onNext(plan)
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        }))
    }

    /**
     * Emits no item, so subscribers learn of success only through onCompleted and an onNext
     * handler never fires. Because the write runs per subscription, subscribing twice calls
     * updatePlanAmount twice.
     */
    fun setPlanAmount(id: Long, amount: Double) : Observable<Unit> {
        return wrap(Observable.create<Unit>({ s ->
            try {
                updatePlanAmount(id, amount)
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        }))
    }

    fun createBuilder(): BudgetPlanBuilder {
        // The builder is given this repository instance, and the same builder is later the input
        // to createBudgetPlan or updateBudgetPlan.
        return BudgetPlanBuilder(this)
    }

    fun createBudgetPlan(builder : BudgetPlanBuilder): Observable<BudgetPlan> {
        return wrap(Observable.create<BudgetPlan>({ s ->
            try {
                val plan = insertBudgetPlan(builder)
                s.onNext(plan)
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        }))
    }

    fun updateBudgetPlan(builder: BudgetPlanBuilder): Observable<BudgetPlan> {
        return wrap(Observable.create<BudgetPlan>({ s ->
            try {
                val plan = modifyBudgetPlan(builder)
                s.onNext(plan)
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        }))
    }

    /**
     * Like setPlanAmount, this completes without an item, and removeBudgetPlan runs again for
     * every extra subscriber.
     */
    fun deleteBudgetPlan(id: Long) : Observable<Unit> {
        return wrap(Observable.create<Unit>({ s ->
            try {
                removeBudgetPlan(id)
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        }))
    }

}
