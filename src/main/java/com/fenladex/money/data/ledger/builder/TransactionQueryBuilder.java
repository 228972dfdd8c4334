package com.fenladex.money.data.ledger.builder;

import com.fenladex.money.data.dao.Transaction;
import com.fenladex.money.data.filter.TransactionFilter;
import com.fenladex.money.data.repository.TransactionManager;

import java.util.Date;
import java.util.List;

/**
 * Query builder
 */
public final class TransactionQueryBuilder {
    /**
     * Unset filters stay null, while status defaults to 0 and mainCurrencyAmounts to false. limit
     * is boxed, so null marks it as unset.
     */
    private final TransactionManager transactionService;
    private Integer limit;
    private int status;
    private Integer excludedStatus;
    private Long accountId;
    private Date fromDate;
    private Date toDate;
    private Long categoryId;
    private Long subcategoryId;
    private String ref;
    private TransactionFilter filter;
    private boolean mainCurrencyAmounts;

    public TransactionQueryBuilder(TransactionManager service) {
        this.transactionService = service;
    }

    /**
     * Fetches result synchronously
     */
    public List<Transaction> fetch() {
        // fetch, observe and count all hand over this builder itself, so changing it after the
        // call is made is not isolated from the query.
        return transactionService.listTransactions(this);
    }

    public rx.Observable<List<Transaction>> observe() {
        return transactionService.listTransactionsAsync(this);
    }

    /**
     * Sets excluded status filter
     *
     * @param status transaction status to leave out
     */
    public TransactionQueryBuilder withExcludedStatus(int status) {
        this.excludedStatus = status;
        return this;
    }

    /**
     * Sets account ID filter
     *
     * @param accountId account ID
     */
    public TransactionQueryBuilder withAccountId(long accountId) {
        this.accountId = accountId;
        return this;
    }

    /**
     * Sets from date filter
     *
     * @param d from date
     */
    public TransactionQueryBuilder withFromDate(Date d) {
        this.fromDate = d;

        return this;
    }

    /**
     * Sets to date filter
     *
     * @param d to date
     */
    public TransactionQueryBuilder withToDate(Date d) {
        this.toDate = d;

        return this;
    }

    /**
     * Sets ref filter
     *
     * @param ref ref to match exactly
     */
    public TransactionQueryBuilder withRef(String ref) {
        this.ref = ref;

        return this;
    }

    /**
     * Sets result limit
     *
     * @param limit number or records to fetch
     */
    public TransactionQueryBuilder withLimit(int limit) {
        // The int is boxed, so getLimit returns null only when this was never called.
        this.limit = limit;

        return this;
    }

    /**
     * Sets status filter
     *
     * @param status transaction status
     */
    public TransactionQueryBuilder withStatus(int status) {
        this.status = status;

        return this;
    }

    /**
     * Sets category ID filter
     *
     * @param categoryId category ID
     */
    public TransactionQueryBuilder withCategoryId(long categoryId) {
        this.categoryId = categoryId;

        return this;
    }

    /**
     * Sets subcategory ID filter
     *
     * @param subcategoryId subcategory ID
     */
    public TransactionQueryBuilder withSubcategoryId(long subcategoryId) {
        this.subcategoryId = subcategoryId;

        return this;
    }

    /**
     * Sets the filter
     */
    public TransactionQueryBuilder withFilter(TransactionFilter f) {
        this.filter = f;

        return this;
    }

    public TransactionQueryBuilder withMainCurrencyAmounts(boolean mainCurrencyAmounts) {
        this.mainCurrencyAmounts = mainCurrencyAmounts;

        return this;
    }

    public boolean isMainCurrencyAmounts() {
        return mainCurrencyAmounts;
    }

    public Integer getExcludedStatus() {
        return excludedStatus;
    }

    public Long getAccountId() {
        return accountId;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public Long getSubcategoryId() {
        return subcategoryId;
    }

    public String getRef() {
        return ref;
    }

    public int getStatus() {
        return status;
    }

    public Integer getLimit() {
        return limit;
    }

    public TransactionFilter getFilter() {
        return filter;
    }

    /**
     * Counts result synchronously
     */
    public long count() {
        return transactionService.count(this);
    }

}
