package com.fenladex.money.data.repository

import com.fenladex.money.R
import com.fenladex.money.data.AccountBalance
import com.fenladex.money.data.DataManager
import com.fenladex.money.data.dao.Account
import com.fenladex.money.data.dao.AccountDao
import com.fenladex.money.data.dao.CategoryDao
import com.fenladex.money.data.dao.CurrencyRate
import com.fenladex.money.data.dao.Transaction
import com.fenladex.money.data.dao.TransactionDao
import com.fenladex.money.data.model.AccountPeriodData
import com.fenladex.money.data.model.CurrencyTotals
import java.util.Date

/**
 * The synchronous account work on the DAO session; AccountRepository wraps it in Observables.
 * Local changes clear the synced flag, so the next sync sends them; sync passes synced = true.
 */
abstract class AbstractAccountRepository(dataManager: DataManager) : BackupBase(dataManager) {

    /**
     * The accounts in the order the preferences ask for (0 type then name, 1 name, 2 custom
     * order). Deleted accounts are left out unless includeDeleted. balance is filled in when
     * withBalance or withBalanceInMain is set, balanceInMain only with withBalanceInMain.
     */
    fun accountsFor(includeDeleted: Boolean, withBalance: Boolean, withBalanceInMain: Boolean): List<Account> {
        val query = dataManager.daoSession.accountDao.queryBuilder()
        if (!includeDeleted) {
            query.where(AccountDao.Properties.Deleted.eq(false))
        }
        val accounts = query.list()
        when (preferences.accountSortType) {
            0 -> accounts.sortWith(compareBy<Account>({ it.type }, { it.name?.toLowerCase() }))
            1 -> accounts.sortWith(compareBy<Account> { it.name?.toLowerCase() })
            else -> accounts.sortWith(compareBy<Account> { it.customOrder })
        }
        if (withBalance || withBalanceInMain) {
            val mainCurrencyCode = preferences.mainCurrencyCode
            for (account in accounts) {
                val balance = balanceOf(account.id, null)
                account.balance = balance
                if (withBalanceInMain) {
                    account.balanceInMain = inMainCurrency(balance, account.currencyCode, mainCurrencyCode)
                }
            }
        }
        return accounts
    }

    /**
     * The account's transactions, newest first: those it pays from and the transfers it receives.
     * hideTransfers leaves the transfers (type 2) out.
     */
    protected fun transactionsFor(accountId: Long, hideTransfers: Boolean): List<Transaction> {
        val query = dataManager.daoSession.transactionDao.queryBuilder()
        query.whereOr(TransactionDao.Properties.SourceAccountId.eq(accountId),
                TransactionDao.Properties.DestAccountId.eq(accountId))
        if (hideTransfers) {
            query.where(TransactionDao.Properties.Type.notEq(2))
        }
        return query.orderDesc(TransactionDao.Properties.Date).list()
    }

    /**
     * The balances at forDate (now when null) of the accounts that are not deleted and not
     * skipped in the balance, per currency and in total in the main currency.
     */
    fun totalsFor(forDate: Date?): CurrencyTotals {
        val totals = CurrencyTotals()
        val mainCurrencyCode = preferences.mainCurrencyCode
        totals.mainCurrencyCode = mainCurrencyCode
        val accounts = dataManager.daoSession.accountDao.queryBuilder()
                .where(AccountDao.Properties.Deleted.eq(false), AccountDao.Properties.SkipInBalance.eq(false))
                .list()
        for (account in accounts) {
            val balance = balanceOf(account.id, forDate)
            totals.add(account.currencyCode, balance)
            totals.mainCurrencyTotal += inMainCurrency(balance, account.currencyCode, mainCurrencyCode)
        }
        return totals
    }

    /**
     * Figures of the current period (item 0) and the previous one (item 1) of the preferences'
     * period spec, in the account's currency, or in the main currency when inMainCurrency.
     */
    protected fun accountPeriodData(accountId: Long, inMainCurrency: Boolean): List<AccountPeriodData> {
        val account = findAccount(accountId)
        val spec = preferences.periodSpec
        val mainCurrencyCode = preferences.mainCurrencyCode
        val currencyCode = if (inMainCurrency) mainCurrencyCode else account.currencyCode
        val result = ArrayList<AccountPeriodData>()
        for (range in listOf(spec.currentRange(), spec.rangeBefore(spec.currentRange()))) {
            val data = AccountPeriodData(currencyCode, range.first, range.second)
            val period = AccountBalance(accountId, dataManager.daoSession)
            period.update(range.first, range.second)
            val startBalance = balanceOf(accountId, Date(range.first.time - 1))
            val convert = { amount: Double ->
                if (inMainCurrency) inMainCurrency(amount, account.currencyCode, mainCurrencyCode) else amount
            }
            data.startBalance = convert(startBalance)
            data.income = convert(period.incomeAmount)
            data.expense = convert(period.expenseAmount)
            data.transfer = convert(period.transferBalance)
            data.balance = convert(startBalance + period.balance)
            result.add(data)
        }
        return result
    }

    /**
     * Stores the custom order: each account id maps to its position.
     */
    protected fun reorder(orders: Map<Long, Int>) {
        val session = dataManager.daoSession
        session.runInTx {
            for ((id, order) in orders) {
                val account = session.accountDao.load(id) ?: continue
                account.customOrder = order
                session.update(account)
            }
        }
    }

    protected fun findAccount(id: Long): Account {
        return dataManager.daoSession.accountDao.load(id)
    }

    /**
     * Inserts a new account at the end of the custom order. globalId and synced are given by
     * sync; a local creation leaves them null.
     */
    fun buildAccount(name: String, type: Int, currencyCode: String, color: String?, skipInBalance: Boolean,
                     globalId: Long? = null, synced: Boolean? = null): Account {
        val dao = dataManager.daoSession.accountDao
        val account = Account(null, name, currencyCode, color, type, skipInBalance, dao.count().toInt(), false,
                globalId, synced ?: false)
        dao.insert(account)
        return account
    }

    /**
     * Updates the account's fields. A null globalId keeps the stored one.
     */
    fun buildAccount(id: Long, name: String, type: Int, currencyCode: String, color: String?, skipInBalance: Boolean,
                     globalId: Long? = null, synced: Boolean? = null): Account {
        val account = findAccount(id)
        account.name = name
        account.type = type
        account.currencyCode = currencyCode
        account.color = color
        account.skipInBalance = skipInBalance
        if (globalId != null) {
            account.globalId = globalId
        }
        account.synced = synced ?: false
        dataManager.daoSession.update(account)
        return account
    }

    /**
     * Brings the account's balance to balance with one correcting transaction dated now: an
     * income for a rise, an expense for a fall, none when it is already there. It goes to the
     * category named "Balance" of that type, which is created when missing.
     */
    protected fun adjustAccountBalance(account: Account, balance: Double) {
        val difference = balance - balanceOf(account.id, null)
        if (difference == 0.0) {
            return
        }
        val type = if (difference > 0) 1 else 0
        val transaction = Transaction(null, type, Date(), null, null, 0, account.id, Math.abs(difference),
                balanceCategoryId(type), null, null, null, null, false)
        dataManager.daoSession.insert(transaction)
    }

    protected fun adjustAccountBalance(accountId: Long, balance: Double) {
        adjustAccountBalance(findAccount(accountId), balance)
    }

    /**
     * After the account's currency changed to currencyCode, converts its transactions with the
     * rate: the amounts it paid and the amounts it received by transfer. Without a rate the
     * amounts stay as they are.
     */
    protected fun applyCurrencyRate(id: Long, rate: CurrencyRate?, currencyCode: String) {
        if (rate == null) {
            return
        }
        val session = dataManager.daoSession
        val paid = session.transactionDao.queryBuilder()
                .where(TransactionDao.Properties.SourceAccountId.eq(id)).list()
        for (transaction in paid) {
            transaction.amount = rate.convertTo(transaction.amount, currencyCode)
            transaction.synced = false
            session.update(transaction)
        }
        val received = session.transactionDao.queryBuilder()
                .where(TransactionDao.Properties.DestAccountId.eq(id)).list()
        for (transaction in received) {
            val destAmount = transaction.destAmount ?: continue
            transaction.destAmount = rate.convertTo(destAmount, currencyCode)
            transaction.synced = false
            session.update(transaction)
        }
    }

    /**
     * Marks the account deleted; its transactions stay.
     */
    protected fun removeAccount(id: Long) {
        setAccountDeleted(id, true)
    }

    protected fun undeleteAccount(id: Long) {
        setAccountDeleted(id, false)
    }

    protected fun removeTransaction(id: Long) {
        dataManager.transactionManager.deleteTransaction(id)
    }

    private fun setAccountDeleted(id: Long, deleted: Boolean) {
        val account = findAccount(id)
        account.deleted = deleted
        account.synced = false
        dataManager.daoSession.update(account)
    }

    private fun balanceCategoryId(type: Int): Long {
        val name = app.getString(R.string.balance)
        val found = dataManager.daoSession.categoryDao.queryBuilder()
                .where(CategoryDao.Properties.Type.eq(type), CategoryDao.Properties.Name.eq(name))
                .limit(1)
                .list()
                .firstOrNull()
        return (found ?: dataManager.categoryRepository.insertCategory(type, name, null)).id
    }

    /**
     * The balance at date, or now when date is null: later (planned) transactions are left out.
     */
    private fun balanceOf(accountId: Long?, date: Date?): Double {
        val balance = AccountBalance(accountId!!, dataManager.daoSession)
        balance.update(null, date ?: Date())
        return balance.balance
    }

    private fun inMainCurrency(amount: Double, currencyCode: String?, mainCurrencyCode: String): Double {
        if (currencyCode == null || currencyCode == mainCurrencyCode) {
            return amount
        }
        val rate = dataManager.currencyRateRepository.findRate(currencyCode, mainCurrencyCode) ?: return amount
        return rate.convertTo(amount, mainCurrencyCode)
    }
}
