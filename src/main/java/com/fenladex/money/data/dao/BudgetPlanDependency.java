/*
 * Plain data holder for one BUDGET_PLAN_DEPENDENCY row, filled and read by
 * BudgetPlanDependencyDao.
 */
package com.fenladex.money.data.dao;

/**
 * One thing a BudgetPlan counts: refType 0 category, 1 subcategory, 2 tag; refId is the local id
 * as text.
 */
public class BudgetPlanDependency {

    /**
     * Null until inserted; the DAO then sets it to the new row id.
     */
    private Long id;
    /**
     * A primitive long, so it is always bound and fills the NOT NULL PLAN_ID column that the
     * plan's dependency query filters on.
     */
    private long planId;
    private int refType;
    private String refId;

    public BudgetPlanDependency() {
    }

    public BudgetPlanDependency(Long id) {
        this.id = id;
    }

    public BudgetPlanDependency(Long id, long planId, int refType, String refId) {
        this.id = id;
        this.planId = planId;
        this.refType = refType;
        this.refId = refId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getPlanId() {
        return planId;
    }

    public void setPlanId(long planId) {
        this.planId = planId;
    }

    public int getRefType() {
        return refType;
    }

    public void setRefType(int refType) {
        this.refType = refType;
    }

    public String getRefId() {
        return refId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

}
