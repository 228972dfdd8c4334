package com.fenladex.money.data.ledger.builder;

import com.fenladex.money.data.dao.Debt;
import com.fenladex.money.data.repository.DebtRepository;

import java.util.Date;

/**
 * A fluent pattern builder to simplify debt creation step
 */
public final class DebtBuilder {
    /**
     * Every field is boxed and stays null until its with* method is called. amount is a
     * whole-number Long, not a double.
     */
    private final DebtRepository debtService;
    private Long debtId;
    private Boolean archived;
    private String name;
    private Long currencyId;
    private Long contactId;
    private Date startDate;
    private Date endDate;
    private Boolean closed;
    private String description;
    private Long amount;

    public DebtBuilder(DebtRepository debtService) {
        this.debtService = debtService;
    }

    public DebtBuilder withArchived(Boolean archived) {
        this.archived = archived;
        return this;
    }

    /**
     * Sets debt name
     *
     * @param name debt name
     */
    public DebtBuilder withName(String name) {
        this.name = name;
        return this;
    }

    public DebtBuilder withAmount(long amount) {
        this.amount = amount;
        return this;
    }

    public DebtBuilder withCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
        return this;
    }

    public DebtBuilder withContactId(Long contactId) {
        this.contactId = contactId;
        return this;
    }

    public DebtBuilder withStartDate(Date startDate) {
        this.startDate = startDate;
        return this;
    }

    public DebtBuilder withDescription(String description) {
        this.description = description;
        return this;
    }

    public DebtBuilder withEndDate(Date endDate) {
        this.endDate = endDate;
        return this;
    }

    /**
     * This takes a primitive, so closed is null only when never set.
     */
    public DebtBuilder withClosed(boolean closed) {
        this.closed = closed;
        return this;
    }

    public DebtBuilder withDebtId(long debtId) {
        this.debtId = debtId;
        return this;
    }

    public String getName() {
        return name;
    }

    public Long getDebtId() {
        return debtId;
    }

    public String getDescription() {
        return description;
    }

    public Long getAmount() {
        return amount;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Long getContactId() {
        return contactId;
    }

    public Boolean getClosed() {
        return closed;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public Boolean getArchived() {
        return archived;
    }

    /**
     * observe saves the debt, while observeForPeriod creates one.
     */
    public rx.Observable<Debt> observe() {
        return debtService.saveDebt(this);
    }

    public Debt fetch() {
        return debtService.createDebt(this);
    }

    /**
     * period and timeShare go straight to createDebt without checks.
     */
    public rx.Observable<Debt> observeForPeriod(int period, double timeShare) {
        return debtService.createDebt(this, period, timeShare);
    }

    public Debt fetchLatest() {
        return debtService.updateDebt(this);
    }
}
