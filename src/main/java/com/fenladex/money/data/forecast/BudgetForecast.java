package com.fenladex.money.data.forecast;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Contains the calculated forecast information
 */
public class BudgetForecast {

    public static final int STATUS_UNDETERMINED = 0;
    public static final int STATUS_GOOD = 2;
    public static final int STATUS_BAD = 1;

    /**
     * The date the budget will deplete if patterns stay the same
     */
    private Date depletionDate;
    /**
     * The daily spending rate for budget category (calculated average)
     */
    private double dailySpend;
    /**
     * The amount of budget left for budget category within period
     */
    private double remaining;
    /**
     * If the depletionDate is earlier than period end while budget is left - the budget status is bad
     * Otherwise the budget status is good
     */
    private int status = STATUS_UNDETERMINED;

    public int getStatus() {
        return status;
    }

    /**
     * Status stays undetermined when begin is in the future, less than one whole day has passed,
     * or nothing has been spent.
     */
    public void calculate(Date beginDate, Date endDate, double totalSpent, double budgetGoal) {
        status = STATUS_UNDETERMINED;
        remaining = budgetGoal - totalSpent;
        long nowTime = System.currentTimeMillis();
        long beginTime = beginDate.getTime();
        if (beginTime > nowTime) {
            status = STATUS_UNDETERMINED;
        } else {

            long d = nowTime - beginTime;
            // days in period
            int days = (int) TimeUnit.MILLISECONDS.toDays(d);
            if (days <= 0) {
                status = STATUS_UNDETERMINED;
            } else {

                // daily spend for category, so far
                dailySpend = totalSpent / days;
                if (dailySpend <= 0) {
                    status = STATUS_UNDETERMINED;
                } else {
                    // days left to have spend until budget left is 0
                    int left = (int) (Math.max(0, remaining) / dailySpend);

                    // Depletion is counted forward from now, not from beginDate or endDate.
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.DATE, left);
                    depletionDate = calendar.getTime();
                    if (remaining > 0 && depletionDate.getTime() < endDate.getTime()) {
                        status = STATUS_BAD;
                    } else {
                        status = STATUS_GOOD;
                    }
                }
            }
        }
    }

    public Date getDepletionDate() {
        return depletionDate;
    }

    public double getDailySpend() {
        return dailySpend;
    }

    public double getRemaining() {
        return remaining;
    }
}
