/*
 * Exposes debt operations as RxJava Observables: each method puts its work in an observable block
 * that runs on subscription, calls an inherited DebtManager method, emits at most one result and
 * completes, or sends any Exception to onError. Every Observable passes through the inherited wrap
 * before it is returned. Only createDebt with a nonzero amount, payDebt and settleDebt call
 * dataManager.notifyDataChanged after a change.
 */
package com.fenladex.money.data.repository

import com.fenladex.money.data.DataManager
import com.fenladex.money.data.dao.Debt
import com.fenladex.money.data.dao.DebtNote
import com.fenladex.money.data.ledger.builder.DebtBuilder
import rx.Observable
import rx.lang.kotlin.observable
import java.util.Date

class DebtRepository(dataManager: DataManager) : DebtManager(dataManager) {

    fun createDebt(debtBuilder: DebtBuilder, categoryType: Int, amount: Double): Observable<Debt> {
        return wrap(observable { s ->
            try {
                // Reuse the debt when exactly one debt with this name exists
                val debts = findDebtsByName(debtBuilder.getName()!!)
                // Zero matches or several, such as two debts with the same name, make the
                // inherited createDebt overload build a new debt rather than pick one.
                val debt = if (debts.size == 1) debts[0] else createDebt(debtBuilder)
                // An amount of exactly 0.0 records no transaction and sends no change
                // notification, but the debt is still emitted.
                if (amount != 0.0) {
                    val categoryId = findDebtCategory(categoryType, true)
                    // Record the initial amount as a transaction linked to the debt
                    dataManager.transactionManager.newBuilder()
                            .withType(categoryType)
                            .withAmount(amount)
                            .withCategoryId(categoryId)
                            .withSourceAccountId(debtBuilder.getAccountId()!!).withDate(Date()).addTagName(debt.name)
                            .withRef("debt_%d".format(debt.id)).fetch()

                    dataManager.notifyDataChanged()
                }
                s.onNext(debt)
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        })
    }

    /**
     * notifyDataChanged runs only when addPayment returns without throwing.
     */
    fun payDebt(id: Long, amount: Double): Observable<Debt> {
        return wrap(observable { s ->
            try {
                val debt = addPayment(id, amount)
                dataManager.notifyDataChanged()
                s.onNext(debt)
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        })
    }

    /**
     * Unlike payDebt, saving a note or a due date does not call notifyDataChanged.
     */
    fun saveNote(id: Long, text: String): Observable<DebtNote> {
        return wrap(observable { s ->
            try {
                s.onNext(updateNote(id, text))
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        })
    }

    fun saveTill(id: Long, till: Date): Observable<Debt> {
        return wrap(observable { s ->
            try {
                s.onNext(updateTill(id, till))
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        })
    }

    /**
     * Emits no item, only completion; it acts like removeDebt(id, true) except that failures are
     * also printed.
     */
    fun deleteDebt(id: Long): Observable<Unit> {
        return wrap(observable { s ->
            try {
                deleteDebt(id, true)
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        })
    }

    fun addNote(id: Long, text: String): Observable<DebtNote> {
        return wrap(observable { s ->
            try {
                // The third argument selects the inherited three-parameter addNote, so this call
                // does not recurse into the method it sits in.
                s.onNext(addNote(id, text, true))
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        })
    }

    /**
     * deleteTransactions is passed straight to deleteDebt; unlike the other methods, errors here
     * reach onError without being printed.
     */
    fun removeDebt(id: Long, deleteTransactions: Boolean): Observable<Unit> {
        return wrap(observable { s ->
            try {
                deleteDebt(id, deleteTransactions)
                s.onCompleted()
            } catch (e: Exception) {
                s.onError(e)
            }
        })
    }

    fun saveDebt(debtBuilder: DebtBuilder): Observable<Debt> {
        return wrap(observable { s ->
            try {
                s.onNext(updateDebt(debtBuilder))
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        })
    }

    fun settleDebt(id: Long) : Observable<Debt> {
        return wrap(observable { s ->
            try {
                val debt = closeDebt(id)
                dataManager.notifyDataChanged()
                s.onNext(debt)
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        })
    }

    fun getDebts() : Observable<List<Debt>> {
        return wrap(observable { s ->
            try {
                s.onNext(getAllDebts())
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        })
    }

    /**
     * Emits loadDebt's result as is, so subscribers may receive null.
     */
    fun getDebt(id: Long) : Observable<Debt?> {
        return wrap(observable { s ->
            try {
                s.onNext(loadDebt(id))
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        })
    }

    fun newDebtBuilder() = DebtBuilder(this)
}
