package com.fenladex.money.data.model;

import java.util.Date;

/**
 * Totals of one period from..to: expense and income, profit (income less expense) and balance,
 * the balance of all accounts at the period end.
 */
public class PeriodTotals {

    public Date from;
    public Date to;
    public double expense;
    public double income;
    public double profit;
    public double balance;

    public PeriodTotals(Date from, Date to) {
        this.from = from;
        this.to = to;
    }
}
