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
     * The repository reads this builder through its getters. limit and type are boxed and stay
     * null until withLimit and withType are called.
     */
    private final BudgetPlanRepository budgetService;
    private String name;
    private Long globalId;
    private Long planId;
    private Long nextPlanId;
    private Date startDate;
    private Date endDate;
    private Boolean synced;
    private Double limit;
    private Integer type;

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

    public BudgetPlanBuilder withGlobalId(Long globalId) {
        this.globalId = globalId;
        return this;
    }

    public BudgetPlanBuilder withNextPlanId(Long nextPlanId) {
        this.nextPlanId = nextPlanId;
        return this;
    }

    /**
     * Sets synced
     *
     * @param synced is plan synced
     */
    public BudgetPlanBuilder withSynced(Boolean synced) {
        this.synced = synced;
        return this;
    }

    public BudgetPlanBuilder withLimit(double limit) {
        this.limit = limit;
        return this;
    }

    public BudgetPlanBuilder withType(int type) {
        this.type = type;
        return this;
    }

    public String getName() {
        return name;
    }

    /**
     * Unboxes limit, so this throws NullPointerException unless withLimit was called first.
     */
    public double getLimit() {
        return limit;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * Unboxes type, so this throws NullPointerException unless withType was called first.
     */
    public int getType() {
        return type;
    }

    public Long getNextPlanId() {
        return nextPlanId;
    }

    public Long getGlobalId() {
        return globalId;
    }

    public Boolean getSynced() {
        return synced;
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
