/*
 * Exposes account, transaction, balance and totals operations as RxJava Observables over the
 * helpers inherited from AbstractAccountRepository. Each public method wraps one inherited call in
 * Observable.create, so the work runs only when, and each time, a subscriber subscribes, and the
 * result passes through wrap before being returned. Lookups emit one value and then complete,
 * while methods returning Observable<Unit?> emit nothing and only complete. Any exception is
 * printed and delivered to onError rather than thrown to the caller.
 */
package com.fenladex.money.data.repository

import com.fenladex.money.data.DataManager
import com.fenladex.money.data.dao.Account
import com.fenladex.money.data.dao.CurrencyRate
import com.fenladex.money.data.dao.Transaction
import com.fenladex.money.data.model.AccountPeriodData
import com.fenladex.money.data.model.CurrencyTotals
import rx.Observable
import java.util.Date
import java.util.concurrent.Callable

class AccountRepository(dataManager: DataManager) : AbstractAccountRepository(dataManager) {
    /**
     * All three flags default to false and go unchanged to accountsFor, and the whole list is
     * emitted as one item.
     */
    fun getAccounts(withHidden: Boolean = false, withArchived: Boolean = false, withDeleted: Boolean = false): Observable<List<Account>> {
        return wrap(Observable.create { subscriber ->
            try {
                subscriber.onNext(accountsFor(withHidden, withArchived, withDeleted))
                subscriber.onCompleted()
            } catch (e: Exception) {
                // The exception is caught rather than rethrown because a create body must report
                // failure through onError; every method below repeats this pattern.
                e.printStackTrace()
                subscriber.onError(e)
            }
        })
    }

    fun getTransactions(accountId: Long, withHideTransfers: Boolean): Observable<List<Transaction>> {
        return wrap(Observable.create { subscriber ->
            try {
                subscriber.onNext(transactionsFor(accountId, withHideTransfers))
                subscriber.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                subscriber.onError(e)
            }
        })
    }

    /**
     * A null forDate, the default, is passed straight to totalsFor.
     */
    fun getTotals(forDate: Date? = null): Observable<CurrencyTotals> {
        return wrap(Observable.create { subscriber ->
            try {
                subscriber.onNext(totalsFor(forDate))
                subscriber.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                subscriber.onError(e)
            }
        })
    }

    /**
     * Item 0 holds the current period of the preferences' period spec, item 1 the previous one.
     */
    fun getAccountPeriodData(accountId: Long, inMainCurrency: Boolean): Observable<List<AccountPeriodData>> {
        return wrap(Observable.create { subscriber ->
            try {
                subscriber.onNext(accountPeriodData(accountId, inMainCurrency))
                subscriber.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                subscriber.onError(e)
            }
        })
    }

    /**
     * orders maps account ids to order values and is handed whole to reorder; no item is emitted,
     * so subscribers react in onCompleted.
     */
    fun reorderAccounts(orders: Map<Long, Int>): Observable<Unit?> {
        return wrap(Observable.create { subscriber ->
            try {
                reorder(orders)
                subscriber.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                subscriber.onError(e)
            }
        })
    }

    fun getAccount(accountId: Long): Observable<Account> {
        return wrap(Observable.create { subscriber ->
            try {
                subscriber.onNext(findAccount(accountId))
                subscriber.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                subscriber.onError(e)
            }
        })
    }

    /**
     * The emitted account is the one returned by buildAccount, and initialBalance is applied to
     * that same object.
     */
    fun createAccount(name: String, type: Int, currencyCode: String, note: String?, hidden: Boolean, initialBalance: Double): Observable<Account> {
        return wrap(Observable.create { subscriber ->
            try {
                val account = buildAccount(name, type, currencyCode, note, hidden)
                // The initial balance is applied to the account once it has been built, and
                // notifyDataChanged follows so that both steps are done before listeners are told.
                adjustAccountBalance(account, initialBalance)
                dataManager.notifyDataChanged()
                subscriber.onNext(account)
                subscriber.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                subscriber.onError(e)
            }
        })
    }

    fun updateAccount(id: Long, name: String, type: Int, currencyCode: String, note: String?, hidden: Boolean, rate: CurrencyRate?): Observable<Account> {
        return wrap(Observable.create { subscriber ->
            try {
                // The old code is read before the transaction so the comparison sees the value
                // stored before buildAccount overwrites it. For example, an account in EUR updated
                // to USD gives EUR != USD and triggers applyCurrencyRate, while EUR to EUR skips
                // it and ignores rate even when it is non-null.
                val oldIso = findAccount(id).currencyCode
                // The rate is applied only when the currency code actually changed. Its writes
                // share one transaction with buildAccount.
                val account = dataManager.daoSession.callInTx(Callable {
                    val built = buildAccount(id, name, type, currencyCode, note, hidden)
                    // The comparison uses the code on the built account, while applyCurrencyRate
                    // receives the currencyCode parameter.
                    if (oldIso != built.currencyCode) {
                        applyCurrencyRate(id, rate, currencyCode)
                    }
                    built
                })
                subscriber.onNext(account)
                subscriber.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                subscriber.onError(e)
            }
        })
    }

    /**
     * deleteAccount and restoreAccount are counterparts that call removeAccount and
     * undeleteAccount; neither emits an item.
     */
    fun deleteAccount(id: Long): Observable<Unit?> {
        return wrap(Observable.create { subscriber ->
            try {
                removeAccount(id)
                subscriber.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                subscriber.onError(e)
            }
        })
    }

    fun restoreAccount(id: Long): Observable<Unit?> {
        return wrap(Observable.create { subscriber ->
            try {
                undeleteAccount(id)
                subscriber.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                subscriber.onError(e)
            }
        })
    }

    fun deleteTransaction(id: Long): Observable<Unit?> {
        return wrap(Observable.create { subscriber ->
            try {
                removeTransaction(id)
                subscriber.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                subscriber.onError(e)
            }
        })
    }

    /**
     * Like createAccount, this method calls notifyDataChanged after the balance change; of the
     * methods here, only these two call it directly.
     */
    fun adjustBalance(accountId: Long, amount: Double): Observable<Unit?> {
        return wrap(Observable.create { subscriber ->
            try {
                adjustAccountBalance(accountId, amount)
                dataManager.notifyDataChanged()
                subscriber.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                subscriber.onError(e)
            }
        })
    }
}
