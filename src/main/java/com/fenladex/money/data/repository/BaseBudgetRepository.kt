package com.fenladex.money.data.repository

import com.fenladex.money.data.DataManager
import com.fenladex.money.data.dao.BudgetPlan
import com.fenladex.money.data.dao.BudgetPlanDao
import com.fenladex.money.data.dao.BudgetPlanDependency
import com.fenladex.money.data.dao.Trash
import com.fenladex.money.data.ledger.builder.BudgetPlanBuilder

/**
 * The synchronous budget plan work on the DAO session; BudgetPlanRepository wraps it in
 * Observables. Loaded plans carry their expense, the amount spent so far in the main currency.
 *
 * BudgetPlanBuilder fields are read as: name, startDate → start, endDate → finish, limit, type,
 * references → dependencies, planId → the plan to update, globalId, nextPlanId → next (the
 * successor plan) and synced.
 */
abstract class BaseBudgetRepository(dataManager: DataManager) : BackupBase(dataManager) {

    protected fun loadAllBudgetPlans(): List<BudgetPlan> {
        return withExpenses(dataManager.daoSession.budgetPlanDao.loadAll())
    }

    /**
     * With current, only the plans that have no successor yet (the latest of each periodical
     * plan, and every one-time plan); otherwise all plans.
     */
    protected fun loadBudgetPlans(current: Boolean): List<BudgetPlan> {
        val query = dataManager.daoSession.budgetPlanDao.queryBuilder()
        if (current) {
            query.where(BudgetPlanDao.Properties.Next.isNull())
        }
        return withExpenses(query.list())
    }

    /**
     * The plan's expenses over its period, in the main currency.
     */
    protected fun loadPlanTotal(id: Long): Double {
        return spentAmount(dataManager.daoSession.budgetPlanDao.load(id))
    }

    protected fun loadBudgetPlan(id: Long): BudgetPlan {
        val plan = dataManager.daoSession.budgetPlanDao.load(id)
        plan.expense = spentAmount(plan)
        return plan
    }

    protected fun updatePlanAmount(id: Long, amount: Double) {
        val plan = dataManager.daoSession.budgetPlanDao.load(id)
        plan.limit = amount
        plan.synced = false
        dataManager.daoSession.update(plan)
    }

    fun insertBudgetPlan(builder: BudgetPlanBuilder): BudgetPlan {
        val session = dataManager.daoSession
        val plan = BudgetPlan(null, builder.name, builder.startDate, builder.endDate, builder.limit, builder.type,
                builder.nextPlanId, builder.globalId, builder.synced ?: false)
        session.runInTx {
            session.insert(plan)
            insertDependencies(plan, builder)
        }
        plan.expense = spentAmount(plan)
        return plan
    }

    /**
     * Updates the plan builder.planId. A null nextPlanId keeps the plan's successor and a null
     * globalId its stored one; the dependencies are replaced by the builder's references.
     */
    fun modifyBudgetPlan(builder: BudgetPlanBuilder): BudgetPlan {
        val session = dataManager.daoSession
        val plan = session.budgetPlanDao.load(builder.planId)
        plan.name = builder.name
        plan.start = builder.startDate
        plan.finish = builder.endDate
        plan.limit = builder.limit
        plan.type = builder.type
        if (builder.nextPlanId != null) {
            plan.next = builder.nextPlanId
        }
        if (builder.globalId != null) {
            plan.globalId = builder.globalId
        }
        plan.synced = builder.synced ?: false
        session.runInTx {
            session.update(plan)
            for (dependency in plan.dependencies) {
                session.delete(dependency)
            }
            plan.resetDependencies()
            insertDependencies(plan, builder)
        }
        plan.expense = spentAmount(plan)
        return plan
    }

    /**
     * Deletes the plan with its dependencies; a synced plan leaves a trash record so sync removes
     * it too.
     */
    fun removeBudgetPlan(id: Long) {
        val session = dataManager.daoSession
        val plan = session.budgetPlanDao.load(id)
        session.runInTx {
            for (dependency in plan.dependencies) {
                session.delete(dependency)
            }
            val globalId = plan.globalId
            if (globalId != null) {
                session.insert(Trash(null, 6, globalId))
            }
            session.delete(plan)
        }
    }

    private fun insertDependencies(plan: BudgetPlan, builder: BudgetPlanBuilder) {
        for (reference in builder.references) {
            dataManager.daoSession.insert(BudgetPlanDependency(null, plan.id!!, reference.first, reference.second))
        }
        plan.resetDependencies()
    }

    private fun withExpenses(plans: List<BudgetPlan>): List<BudgetPlan> {
        for (plan in plans) {
            plan.expense = spentAmount(plan)
        }
        return plans
    }

    private fun spentAmount(plan: BudgetPlan): Double {
        val transactions = dataManager.transactionManager.newQueryBuilder()
                .withFromDate(plan.start)
                .withToDate(plan.finish)
                .withFilter(plan.createFilter())
                .withMainCurrencyAmounts(true)
                .fetch()
        return transactions.sumByDouble { it.amountInMainCurrency }
    }
}
