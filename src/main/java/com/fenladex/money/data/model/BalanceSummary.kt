package com.fenladex.money.data.model

/**
 * Current-period totals in the main currency, keyed by category id and by subcategory id. An id
 * with no transactions in the period has no entry.
 */
class BalanceSummary(private val categoryTotals: Map<Long, Double>, private val subcategoryTotals: Map<Long, Double>) {

    fun categoryAmounts(): Map<Long, Double> = categoryTotals

    fun subcategoryAmounts(): Map<Long, Double> = subcategoryTotals
}
