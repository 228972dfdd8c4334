package com.fenladex.money.data.model;

import java.util.Date;
import java.util.Map;

/**
 * One category's total for one period, in the main currency, with the part of it that falls on
 * each subcategory (keyed by subcategory id; subcategories without transactions have no entry).
 */
public class CategoryPeriodData {

    private final Date startDate;
    private final Date endDate;
    private final double amount;
    private final Map<Long, Double> subcategoryAmounts;

    public CategoryPeriodData(Date startDate, Date endDate, double amount, Map<Long, Double> subcategoryAmounts) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.amount = amount;
        this.subcategoryAmounts = subcategoryAmounts;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public double getAmount() {
        return amount;
    }

    public Map<Long, Double> getSubcategoryAmounts() {
        return subcategoryAmounts;
    }
}
