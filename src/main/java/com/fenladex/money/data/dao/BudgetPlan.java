package com.fenladex.money.data.dao;

import com.fenladex.money.data.filter.AndFilter;
import com.fenladex.money.data.filter.CategoryFilter;
import com.fenladex.money.data.filter.OrFilter;
import com.fenladex.money.data.filter.SubcategoryFilter;
import com.fenladex.money.data.filter.TagIdFilter;
import com.fenladex.money.data.filter.TransactionFilter;
import com.fenladex.money.data.filter.TransactionTypeFilter;
import de.greenrobot.dao.DaoException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Budget plan: a spending limit over start..finish for its dependencies (categories,
 * subcategories, tags). type 0 is one-time, 1 periodical (renewed when finished; next is the id of
 * the successor plan). expense, the amount spent so far, is not persisted; the budget repository
 * fills it in. It takes part in sync through globalId and synced.
 */
public class BudgetPlan implements ISyncObject {

    private Long id;
    private String name;
    private java.util.Date start;
    private java.util.Date finish;
    private double limit;
    private int type;
    private Long next;
    private Long globalId;
    private Boolean synced;
    private double expense;
    private Map<BudgetPlanDependency, Object> dependencyObjects;
    private List<BudgetPlanDependency> dependencyObjects__resolvedList;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient BudgetPlanDao myDao;

    private List<BudgetPlanDependency> dependencies;

    public BudgetPlan() {
    }

    public BudgetPlan(Long id) {
        this.id = id;
    }

    public BudgetPlan(Long id, String name, java.util.Date start, java.util.Date finish, double limit, int type, Long next, Long globalId, Boolean synced) {
        this.id = id;
        this.name = name;
        this.start = start;
        this.finish = finish;
        this.limit = limit;
        this.type = type;
        this.next = next;
        this.globalId = globalId;
        this.synced = synced;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getBudgetPlanDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public java.util.Date getStart() {
        return start;
    }

    public void setStart(java.util.Date start) {
        this.start = start;
    }

    public java.util.Date getFinish() {
        return finish;
    }

    public void setFinish(java.util.Date finish) {
        this.finish = finish;
    }

    public double getLimit() {
        return limit;
    }

    public void setLimit(double limit) {
        this.limit = limit;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Long getNext() {
        return next;
    }

    public void setNext(Long next) {
        this.next = next;
    }

    @Override
    public Long getGlobalId() {
        return globalId;
    }

    @Override
    public void setGlobalId(Long globalId) {
        this.globalId = globalId;
    }

    @Override
    public Boolean getSynced() {
        return synced;
    }

    @Override
    public void setSynced(Boolean synced) {
        this.synced = synced;
    }

    public double getExpense() {
        return expense;
    }

    public void setExpense(double expense) {
        this.expense = expense;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<BudgetPlanDependency> getDependencies() {
        if (dependencies == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            BudgetPlanDependencyDao targetDao = daoSession.getBudgetPlanDependencyDao();
            List<BudgetPlanDependency> dependenciesNew = targetDao._queryBudgetPlan_Dependencies(id);
            synchronized (this) {
                if(dependencies == null) {
                    dependencies = dependenciesNew;
                }
            }
        }
        return dependencies;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetDependencies() {
        dependencies = null;
    }

    /** Deletes this entity through its DAO. Entity must be attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Updates this entity through its DAO. Entity must be attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Reloads this entity through its DAO. Entity must be attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * The objects the dependencies refer to, by refType: 0 a Category, 1 a Subcategory, 2 a Tag
     * (null when the row is gone). Loaded on first access and again after resetDependencies.
     */
    public Map<BudgetPlanDependency, Object> getDependencyObjects() {
        List<BudgetPlanDependency> dependencies = getDependencies();
        if (dependencyObjects == null || dependencyObjects__resolvedList != dependencies) {
            Map<BudgetPlanDependency, Object> objects = new HashMap<BudgetPlanDependency, Object>();
            for (BudgetPlanDependency dependency : dependencies) {
                long refId = Long.parseLong(dependency.getRefId());
                Object object = null;
                switch (dependency.getRefType()) {
                    case 0:
                        object = daoSession.getCategoryDao().load(refId);
                        break;
                    case 1:
                        object = daoSession.getSubcategoryDao().load(refId);
                        break;
                    case 2:
                        object = daoSession.getTagDao().load(refId);
                        break;
                }
                objects.put(dependency, object);
            }
            synchronized (this) {
                dependencyObjects = objects;
                dependencyObjects__resolvedList = dependencies;
            }
        }
        return dependencyObjects;
    }

    /** Whether the plan's period is over, that is its finish date has passed. */
    public boolean isFinished() {
        return finish.getTime() < System.currentTimeMillis();
    }

    /**
     * Matches the transactions the plan counts: expenses (type 0) with any of the plan's
     * categories, subcategories or tags.
     */
    public TransactionFilter createFilter() {
        OrFilter dependencyFilter = new OrFilter();
        for (BudgetPlanDependency dependency : getDependencies()) {
            long refId = Long.parseLong(dependency.getRefId());
            switch (dependency.getRefType()) {
                case 0:
                    dependencyFilter.addFilter(new CategoryFilter(refId));
                    break;
                case 1:
                    dependencyFilter.addFilter(new SubcategoryFilter(refId));
                    break;
                case 2:
                    dependencyFilter.addFilter(new TagIdFilter(refId));
                    break;
            }
        }
        AndFilter filter = new AndFilter();
        filter.addFilter(new TransactionTypeFilter(0));
        filter.addFilter(dependencyFilter);
        return filter;
    }

}
