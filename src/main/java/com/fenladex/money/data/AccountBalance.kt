/*
 * Totals one account's transactions over an optional date window and derives its balance from
 * them. update makes four calls to sumTransactions and stores the results in three properties that
 * only this class can set. Each call filters by a transaction type code, by this account on the
 * source or destination side, and by the dates. Until update runs, all three totals stay 0.0, so
 * balance also reads 0.0.
 */
package com.fenladex.money.data

import de.greenrobot.dao.query.WhereCondition
import com.fenladex.money.data.dao.DaoSession
import com.fenladex.money.data.dao.TransactionDao
import java.util.ArrayList
import java.util.Date

class AccountBalance(private val accountId: Long, private val daoSession: DaoSession) {

    var expenseAmount = 0.0
        private set

    var incomeAmount = 0.0
        private set

    var transferBalance = 0.0
        private set

    val balance: Double
        get() = DataUtils.INSTANCE.round(incomeAmount - expenseAmount + transferBalance, 2)

    fun update(startDate: Date?, finishDate: Date?) {
        expenseAmount = sumExpenses(startDate, finishDate)
        incomeAmount = sumIncome(startDate, finishDate)
        transferBalance = computeTransferDifference(startDate, finishDate)
    }

    /**
     * The result is positive when more arrived by transfer than left: 50.0 in and 20.0 out gives
     * 30.0.
     */
    private fun computeTransferDifference(startDate: Date?, finishDate: Date?): Double {
        val incomingTotal = sumIncomingTransfers(startDate, finishDate)
        val outgoingTotal = sumOutgoingTransfers(startDate, finishDate)
        return incomingTotal - outgoingTotal
    }

    private fun sumOutgoingTransfers(startDate: Date?, finishDate: Date?): Double {
        return sumTransactions(startDate, finishDate, 2, true)
    }

    private fun sumIncomingTransfers(startDate: Date?, finishDate: Date?): Double {
        return sumTransactions(startDate, finishDate, 2, false)
    }

    private fun sumIncome(startDate: Date?, finishDate: Date?): Double {
        return sumTransactions(startDate, finishDate, 1, true)
    }

    private fun sumExpenses(startDate: Date?, finishDate: Date?): Double {
        return sumTransactions(startDate, finishDate, 0, true)
    }

    // Sums amounts of the given type where this account is the source (or the destination).
    private fun sumTransactions(startDate: Date?, finishDate: Date?, type: Int, source: Boolean): Double {
        var total = 0.0
        val criteria = ArrayList<WhereCondition>()
        if (source) {
            criteria.add(TransactionDao.Properties.SourceAccountId.eq(accountId))
        } else {
            criteria.add(TransactionDao.Properties.DestAccountId.eq(accountId))
        }
        // A null date drops that bound, so passing two nulls covers every date.
        if (startDate != null) {
            criteria.add(TransactionDao.Properties.Date.ge(startDate))
        }
        if (finishDate != null) {
            criteria.add(TransactionDao.Properties.Date.le(finishDate))
        }
        val builder = daoSession.transactionDao.queryBuilder()
        // greenDAO ANDs the type condition with every collected criterion; the list is spread into
        // the varargs parameter.
        builder.where(TransactionDao.Properties.Type.eq(type), *criteria.toTypedArray())
        val rows = builder.list()
        for (transaction in rows) {
            // Source-side sums add amount and destination-side sums add destAmount, so incoming
            // transfers are read from a different field than outgoing ones.
            val amount = if (source) transaction.amount else transaction.destAmount
            total += amount
        }
        return total
    }

}
