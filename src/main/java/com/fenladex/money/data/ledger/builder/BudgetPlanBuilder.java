package com.fenladex.money.data.ledger.builder;

import com.fenladex.money.data.dao.BudgetPlan;
import com.fenladex.money.data.repository.BudgetPlanRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kotlin.Pair;

/**
 * A fluent pattern builder to simplify plan creation step
 */
public final class BudgetPlanBuilder {
    /**
     * The repository reads this builder through its getters. amount and period are boxed and stay
     * null until withAmount and withPeriod are called.
     */
    private final BudgetPlanRepository budgetService;
    private String name;
    private Long accountId;
    private Long planId;
    private Long categoryId;
    private Date startDate;
    private Date endDate;
    private Boolean enabled;
    private Double amount;
    private Integer period;

    private final List<Pair<Integer, String>> references = new ArrayList<Pair<Integer, String>>();

    public BudgetPlanBuilder(BudgetPlanRepository budgetService) {
        this.budgetService = budgetService;
    }

    public Long getPlanId() {
        return planId;
    }

    public BudgetPlanBuilder withPlanId(long planId) {
        this.planId = planId;
        return this;
    }

    /**
     * Adds a reference to the plan
     */
    public void addReference(int entityId, String refId) {
        references.add(new Pair<Integer, String>(entityId, refId));
    }


    /**
     * Sets plan name
     *
     * @param name plan name
     */
    public BudgetPlanBuilder withName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Sets start date
     *
     * @param from start date
     */
    public BudgetPlanBuilder withStartDate(Date from) {
        this.startDate = from;
        return this;
    }

    /**
     * Sets end date
     *
     * @param to end date
     */
    public BudgetPlanBuilder withEndDate(Date to) {
        this.endDate = to;
        return this;
    }

    public BudgetPlanBuilder withAccountId(Long accountId) {
        this.accountId = accountId;
        return this;
    }

    public BudgetPlanBuilder withCategoryId(Long categoryId) {
        this.categoryId = categoryId;
        return this;
    }

    /**
     * Sets enabled
     *
     * @param enabled is plan enabled
     */
    public BudgetPlanBuilder withEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public BudgetPlanBuilder withAmount(double amount) {
        this.amount = amount;
        return this;
    }

    public BudgetPlanBuilder withPeriod(int period) {
        this.period = period;
        return this;
    }

    public String getName() {
        return name;
    }

    /**
     * Unboxes amount, so this throws NullPointerException unless withAmount was called first.
     */
    public double getAmount() {
        return amount;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * Unboxes period, so this throws NullPointerException unless withPeriod was called first.
     */
    public int getPeriod() {
        return period;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public Long getAccountId() {
        return accountId;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Pair<Integer, String>> getReferences() {
        return references;
    }

    /**
     * observe and fetch go to the create and fetch paths; the *Recent variants go to update and
     * fetch-recent.
     */
    public rx.Observable<BudgetPlan> observe() {
        return budgetService.createBudgetPlan(this);
    }

    public BudgetPlan fetch() {
        return budgetService.insertBudgetPlan(this);
    }

    public rx.Observable<BudgetPlan> observeRecent() {
        return budgetService.updateBudgetPlan(this);
    }

    public BudgetPlan fetchRecent() {
        return budgetService.modifyBudgetPlan(this);
    }
}
