/*
 * Exposes three inherited report queries as single-value Observables. Each builder body computes
 * its result when subscribed, emits it once with onNext and completes; any exception is printed
 * and passed to onError instead, with no value emitted. Every Observable is passed through wrap
 * before it is returned.
 */
package com.fenladex.money.data.repository

import com.fenladex.money.data.DataManager
import com.fenladex.money.data.chart.CategoryPieChart
import com.fenladex.money.data.chart.ItemPieChart
import com.fenladex.money.data.model.PeriodTotals
import com.fenladex.money.data.filter.TransactionFilter
import rx.Observable
import rx.lang.kotlin.observable
import java.util.Date

class ReportRepository(dataManager: DataManager) : StatisticsReport(dataManager) {
    /**
     * Emits the list from getPeriodTotals for the filter, with forOverview passed through
     * unchanged.
     */
    fun observeTransactionsByFilter(filter: TransactionFilter, forOverview: Boolean): Observable<List<PeriodTotals>> {
        return wrap(observable<List<PeriodTotals>>{ subscriber ->
            try {
                subscriber.onNext(getPeriodTotals(filter, forOverview))
                subscriber.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                subscriber.onError(e)
            }
        })
    }

    /**
     * Emits the CategoryPieChart built by getGroupedTransactions for the span from startTime to
     * endTime. The filter may be null, and head is passed on as is.
     */
    fun observePeriodSummary(startTime: Date, endTime: Date, filter: TransactionFilter?, head: Int): Observable<CategoryPieChart> {
        return wrap(observable<CategoryPieChart>{ subscriber ->
            try {
                subscriber.onNext(getGroupedTransactions(startTime, endTime, filter, head))
                subscriber.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                subscriber.onError(e)
            }
        })
    }

    /**
     * Same shape as observePeriodSummary, but the chart comes from getChartData and is an
     * ItemPieChart.
     */
    fun observePeriodTotals(startTime: Date, endTime: Date, filter: TransactionFilter?, head: Int): Observable<ItemPieChart> {
        return wrap(observable<ItemPieChart>{ subscriber ->
            try {
                subscriber.onNext(getChartData(startTime, endTime, filter, head))
                subscriber.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                subscriber.onError(e)
            }
        })
    }
}
