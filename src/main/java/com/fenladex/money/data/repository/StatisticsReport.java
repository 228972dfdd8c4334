package com.fenladex.money.data.repository;

import android.support.annotation.NonNull;
import android.util.Pair;

import com.fenladex.money.app.MoneyApp;
import com.fenladex.money.data.DataManager;
import com.fenladex.money.data.chart.CategoryPieChart;
import com.fenladex.money.data.chart.CategorySlice;
import com.fenladex.money.data.chart.ItemPieChart;
import com.fenladex.money.data.chart.ItemSlice;
import com.fenladex.money.data.dao.Transaction;
import com.fenladex.money.data.filter.TransactionFilter;
import com.fenladex.money.data.period.PeriodSpec;
import com.fenladex.money.data.ledger.builder.TransactionQueryBuilder;
import com.fenladex.money.data.model.PeriodTotals;
import com.fenladex.money.ui.grouping.CategoryGrouper;
import com.fenladex.money.ui.grouping.GroupingBase.ReportGroup;
import com.fenladex.money.ui.grouping.TagTypeGrouping;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Statistics queries over the ledger: category and tag pie charts and per-period totals.
 */
public abstract class StatisticsReport extends BackupBase {

    public StatisticsReport(@NonNull DataManager dataManager) {
        super(dataManager);
    }

    /**
     * Get pie chart data based on transactions grouped by category with matching filter and type;
     *
     * @param startTime       begin date/time
     * @param endTime         end date/time
     * @param filter          filter for transactions
     * @param transactionType type of transactions
     */
    public CategoryPieChart getGroupedTransactions(@NonNull Date startTime, @NonNull Date endTime,
                                                   TransactionFilter filter,
                                                   int transactionType) {

        TransactionQueryBuilder builder = getDataManager().getTransactionManager().newQueryBuilder()
                .withFromDate(startTime)
                .withToDate(endTime)
                .withMainCurrencyAmounts(true);
        // A null filter leaves the query restricted only by the date range.
        if (filter != null) {
            builder.withFilter(filter);
        }
        List<Transaction> transactions = builder.fetch();
        CategoryPieChart pieChart = new CategoryPieChart();
        // Transactions are grouped by category for the given type, and each slice's value is that
        // group's total for the same type.
        List<ReportGroup> grouped = new CategoryGrouper(transactionType).group(transactions);
        for (ReportGroup group : grouped) {
            pieChart.slices.add(new CategorySlice(group, group.getTotal(transactionType)));
        }
        // This runs only after every slice is added, so it sees the complete set.
        pieChart.build();
        return pieChart;
    }

    /**
     * Returns totals for the last year or six months
     *
     * @param filter transaction filter;
     * @param annual if true results will be retrieved for the last year, otherwise
     *               for six months;
     * @return totals
     */
    @NonNull
    public List<PeriodTotals> getPeriodTotals(@NonNull TransactionFilter filter, boolean annual) {
        // find date range
        long fromMillis = annual ? System.currentTimeMillis() - Periods.getYearMillis() :
                System.currentTimeMillis() - Periods.getSixMonthsMillis();
        // A LinkedList, because each older period is inserted at the front, which leaves the list
        // ordered oldest first.
        LinkedList<PeriodTotals> totals = new LinkedList<>();
        PeriodSpec period = MoneyApp.getInstance().getAppPreferences().getPeriodSpec();
        Pair<Date, Date> range = period.currentRange();
        // The walk starts at the current period and steps back while a range still ends after
        // fromMillis. A partly covered oldest period is therefore kept. rangeBefore must return an
        // earlier range, or this loop never ends.
        while (fromMillis < range.second.getTime()) {
            totals.add(0, new PeriodTotals(range.first, range.second));
            range = period.rangeBefore(range);
        }
        // query ledger to find period totals
        for (PeriodTotals data : totals) {
            TransactionQueryBuilder builder = getDataManager().getTransactionManager().newQueryBuilder();
            List<Transaction> trx = builder.withFromDate(data.from)
                    .withToDate(data.to)
                    .withFilter(filter)
                    .withMainCurrencyAmounts(true)
                    .fetch();
            for (Transaction tran : trx) {
                // Type 0 counts as an expense and type 1 as an income. Any other type is left out
                // of the totals.
                switch (tran.getType()) {
                    case 0:
                        data.expense += tran.getAmount();
                        break;
                    case 1:
                        data.income += tran.getAmount();
                        break;
                }
            }
            // This is negative when expenses exceed incomes.
            data.profit = data.income - data.expense;
        }
        // find end balance for annual report
        if (annual) {
            // End balances are filled in only for annual results. Six-month entries keep whatever
            // balance PeriodTotals starts with.
            for (PeriodTotals data : totals) {
                data.balance = getDataManager().getAccountRepository().totalsFor(data.to).getMainCurrencyTotal();
            }
        }
        return totals;
    }

    /**
     * Get pie chart data based on transactions grouped by tags with matching filter and type.
     */
    public ItemPieChart getChartData(@NonNull Date startTime, @NonNull Date endTime,
                                     TransactionFilter filter, int transactionType) {

        TransactionQueryBuilder builder = getDataManager().getTransactionManager().newQueryBuilder()
                .withFromDate(startTime)
                .withToDate(endTime)
                .withMainCurrencyAmounts(true);
        if (filter != null) {
            builder.withFilter(filter);
        }
        List<Transaction> transactions = builder.fetch();
        ItemPieChart pieChart = new ItemPieChart();
        TagTypeGrouping grouping = new TagTypeGrouping(MoneyApp.getInstance(), transactionType);
        // The total is computed from the whole transaction list, separately from the per-tag
        // slices below.
        pieChart.total = grouping.totalAmount(transactions);
        List<ReportGroup> projects = grouping.groupTagsOfType(transactions);
        for (ReportGroup projectGroup : projects) {
            pieChart.slices.add(new ItemSlice(projectGroup,projectGroup.getTotal(transactionType)));
        }
        pieChart.build();
        return pieChart;
    }

    static public class Periods {

        /**
         * This is 365 fixed days, not calendar years: 365*24*60*60 = 31,536,000 fits in an int,
         * then *1000L widens to long, giving 31,536,000,000.
         */
        private static long YEAR_MILLIS = 365 * 24 * 60 * 60 * 1000L;
        /**
         * This is 180 fixed days: 180*86,400,000 = 15,552,000,000 ms.
         */
        private static long SIX_MONTHS_MILLIS = 180 * 24 * 60 * 60 * 1000L;

        static private long getYearMillis() {
            return YEAR_MILLIS;
        }

        static private long getSixMonthsMillis() {
            return SIX_MONTHS_MILLIS;
        }
    }

}
