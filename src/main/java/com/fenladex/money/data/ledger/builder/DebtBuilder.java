/*
 * Collects debt fields through chained with* calls and hands the whole builder to a
 * DebtRepository, which reads the values back through the getters. Each terminal method passes
 * this builder to one repository call: observe to saveDebt, fetch and observeWithAmount to the two
 * createDebt overloads, and fetchLatest to updateDebt. Nothing is checked or defaulted here, so
 * any field left unset reaches the repository as null.
 */
package com.fenladex.money.data.ledger.builder;

import com.fenladex.money.data.dao.Debt;
import com.fenladex.money.data.repository.DebtRepository;

import java.util.Date;

/**
 * A fluent pattern builder to simplify debt creation step
 */
public final class DebtBuilder {
    /**
     * Every field is boxed and stays null until its with* method is called.
     */
    private final DebtRepository debtService;
    private Long debtId;
    private Boolean synced;
    private String name;
    private Long globalId;
    private Long contactId;
    private Date tillDate;
    private Date startDate;
    private Boolean closed;
    private String phone;
    private Long accountId;

    /**
     * The repository given here is the only one this builder talks to; every terminal method
     * passes this builder to it.
     */
    public DebtBuilder(DebtRepository debtService) {
        this.debtService = debtService;
    }

    public DebtBuilder withSynced(Boolean synced) {
        this.synced = synced;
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

    /**
     * The primitive argument is boxed on assignment, so once this is called getAccountId can no
     * longer return null; withClosed and withDebtId work the same way.
     */
    public DebtBuilder withAccountId(long accountId) {
        this.accountId = accountId;
        return this;
    }

    public DebtBuilder withGlobalId(Long globalId) {
        this.globalId = globalId;
        return this;
    }

    public DebtBuilder withContactId(Long contactId) {
        this.contactId = contactId;
        return this;
    }

    public DebtBuilder withTillDate(Date tillDate) {
        this.tillDate = tillDate;
        return this;
    }

    public DebtBuilder withPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public DebtBuilder withStartDate(Date startDate) {
        this.startDate = startDate;
        return this;
    }

    /**
     * Unlike withSynced, which takes a Boolean and can store null, this accepts only true or
     * false, so it cannot reset closed to unset.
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

    public String getPhone() {
        return phone;
    }

    public Long getAccountId() {
        return accountId;
    }

    public Date getTillDate() {
        return tillDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Long getContactId() {
        return contactId;
    }

    public Boolean getClosed() {
        return closed;
    }

    public Long getGlobalId() {
        return globalId;
    }

    public Boolean getSynced() {
        return synced;
    }

    /**
     * observe saves the debt, while observeWithAmount creates one.
     */
    public rx.Observable<Debt> observe() {
        return debtService.saveDebt(this);
    }

    /**
     * Returns the created Debt directly from the one-argument createDebt, while observeWithAmount
     * goes through the three-argument overload and returns an rx Observable.
     */
    public Debt fetch() {
        return debtService.createDebt(this);
    }

    /**
     * categoryType and amount go straight to createDebt without checks.
     */
    public rx.Observable<Debt> observeWithAmount(int categoryType, double amount) {
        return debtService.createDebt(this, categoryType, amount);
    }

    /**
     * The only terminal method that reaches updateDebt, so this is the call that sends the
     * builder's current values as an update rather than a save or a create.
     */
    public Debt fetchLatest() {
        return debtService.updateDebt(this);
    }
}
