package com.fenladex.money.data.model

import java.util.Date

/**
 * One account's figures for one period: the balance at the period start, the income, expense and
 * net transfers within it, and the balance at its end, all in currencyCode.
 */
class AccountPeriodData(val currencyCode: String, val startDate: Date, val endDate: Date) {
    var startBalance = 0.0
    var income = 0.0
    var expense = 0.0
    var transfer = 0.0
    var balance = 0.0
}
