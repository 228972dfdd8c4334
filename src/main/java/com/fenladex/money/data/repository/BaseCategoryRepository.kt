package com.fenladex.money.data.repository

import com.fenladex.money.data.DataManager
import com.fenladex.money.data.dao.BudgetPlanDependencyDao
import com.fenladex.money.data.dao.Category
import com.fenladex.money.data.dao.CategoryDao
import com.fenladex.money.data.dao.DaoSession
import com.fenladex.money.data.dao.Subcategory
import com.fenladex.money.data.dao.SubcategoryDao
import com.fenladex.money.data.dao.TransactionDao
import com.fenladex.money.data.dao.TransactionPatternDao
import com.fenladex.money.data.dao.Trash
import com.fenladex.money.data.filter.CategoryFilter
import com.fenladex.money.data.model.BalanceSummary
import com.fenladex.money.data.model.CategoryPeriodData

/**
 * The synchronous category and subcategory work on the DAO session; CategoryRepository wraps it
 * in Observables. Local changes clear the synced flag, so the next sync sends them; sync passes
 * its globalId and synced = true.
 */
abstract class BaseCategoryRepository(dataManager: DataManager) : BackupBase(dataManager) {

    fun insertCategory(type: Int, name: String, icon: String?, globalId: Long? = null, synced: Boolean? = null): Category {
        val category = Category(null, name, type, icon, false, globalId, synced ?: false)
        dataManager.daoSession.categoryDao.insert(category)
        return category
    }

    /**
     * A null globalId keeps the stored one.
     */
    fun doUpdateCategory(id: Long, name: String, icon: String?, globalId: Long? = null, synced: Boolean? = null): Category {
        val category = loadCategoryById(id)
        category.name = name
        category.icon = icon
        if (globalId != null) {
            category.globalId = globalId
        }
        category.synced = synced ?: false
        dataManager.daoSession.update(category)
        return category
    }

    fun doCreateSubcategory(categoryId: Long, name: String, globalId: Long? = null, synced: Boolean? = null): Subcategory {
        val subcategory = Subcategory(null, name, categoryId, false, globalId, synced ?: false)
        dataManager.daoSession.subcategoryDao.insert(subcategory)
        resetSubcategoriesOf(categoryId)
        return subcategory
    }

    /**
     * A null globalId keeps the stored one.
     */
    fun doUpdateSubcategory(id: Long, name: String, globalId: Long? = null, synced: Boolean? = null): Subcategory {
        val subcategory = loadSubcategoryById(id)
        subcategory.name = name
        if (globalId != null) {
            subcategory.globalId = globalId
        }
        subcategory.synced = synced ?: false
        dataManager.daoSession.update(subcategory)
        return subcategory
    }

    /**
     * The categories of the type (deleted ones only with includeDeleted) in the preferences' order:
     * 0 by name, 1 most used first, 2 in the custom order saved by saveCategoryOrders (categories it
     * does not name last, in the order they were created). Their subcategories follow the order
     * saved by saveSubcategoryOrders.
     */
    protected fun loadCategories(type: Int, includeDeleted: Boolean = false): List<Category> {
        val categories = loadCategoriesFiltered(type, includeDeleted)
        val orders = app.getSharedPreferences(SUBCATEGORY_ORDERS, android.content.Context.MODE_PRIVATE)
        for (category in categories) {
            category.subcategories.sortBy { orders.getInt(it.id.toString(), Int.MAX_VALUE) }
        }
        val sortType = if (type == 0) preferences.expenseSortType else preferences.incomeSortType
        when (sortType) {
            1 -> {
                val transactionDao = dataManager.daoSession.transactionDao
                val counts = categories.associateBy({ it.id }, {
                    transactionDao.queryBuilder().where(TransactionDao.Properties.CategoryId.eq(it.id)).count()
                })
                return categories.sortedByDescending { counts[it.id] }
            }
            2 -> {
                val categoryOrders = app.getSharedPreferences(CATEGORY_ORDERS, android.content.Context.MODE_PRIVATE)
                return categories.sortedWith(compareBy({ categoryOrders.getInt(it.id.toString(), Int.MAX_VALUE) }, { it.id }))
            }
        }
        return categories
    }

    /**
     * The categories of the type by name; deleted ones only when includeDeleted.
     */
    fun loadCategoriesFiltered(type: Int, includeDeleted: Boolean): List<Category> {
        val query = dataManager.daoSession.categoryDao.queryBuilder().where(CategoryDao.Properties.Type.eq(type))
        if (!includeDeleted) {
            query.where(CategoryDao.Properties.Deleted.eq(false))
        }
        return query.list().sortedBy { it.name?.toLowerCase() }
    }

    protected fun loadCategoryById(id: Long): Category {
        return dataManager.daoSession.categoryDao.load(id)
    }

    protected fun searchCategory(id: Long): Category? {
        return dataManager.daoSession.categoryDao.load(id)
    }

    /**
     * Marks the category deleted; its transactions keep it.
     */
    protected fun removeCategory(id: Long) {
        setCategoryDeleted(id, true)
    }

    protected fun undeleteCategory(id: Long): Category {
        return setCategoryDeleted(id, false)
    }

    /**
     * count periods of the preferences' period spec, the current one first, each with the
     * category's total and its split over the subcategories, in the main currency. Deleted
     * subcategories get an entry only with withDeleted.
     */
    protected fun loadCategoryPeriodsData(id: Long, count: Int, withDeleted: Boolean): List<CategoryPeriodData> {
        val spec = preferences.periodSpec
        val result = ArrayList<CategoryPeriodData>()
        var range = spec.currentRange()
        for (i in 0 until count) {
            val transactions = dataManager.transactionManager.newQueryBuilder()
                    .withFromDate(range.first)
                    .withToDate(range.second)
                    .withFilter(CategoryFilter(id))
                    .withMainCurrencyAmounts(true)
                    .fetch()
            var amount = 0.0
            val subcategoryAmounts = HashMap<Long, Double>()
            for (transaction in transactions) {
                amount += transaction.amountInMainCurrency
                val subcategory = transaction.subcategory ?: continue
                if (withDeleted || !subcategory.deleted) {
                    subcategoryAmounts[subcategory.id] = (subcategoryAmounts[subcategory.id] ?: 0.0) + transaction.amountInMainCurrency
                }
            }
            result.add(CategoryPeriodData(range.first, range.second, amount, subcategoryAmounts))
            range = spec.rangeBefore(range)
        }
        return result
    }

    /**
     * The category's first subcategory that is not deleted, or null when it has none.
     */
    protected fun loadSubcategoriesByParent(id: Long): Subcategory? {
        return dataManager.daoSession.subcategoryDao.queryBuilder()
                .where(SubcategoryDao.Properties.CategoryId.eq(id), SubcategoryDao.Properties.Deleted.eq(false))
                .orderAsc(SubcategoryDao.Properties.Id)
                .limit(1)
                .list()
                .firstOrNull()
    }

    /**
     * Marks the subcategory deleted; its transactions keep it.
     */
    protected fun removeSubcategory(id: Long) {
        setSubcategoryDeleted(id, true)
    }

    protected fun undeleteSubcategory(id: Long): Subcategory {
        return setSubcategoryDeleted(id, false)
    }

    protected fun loadSubcategoryById(id: Long): Subcategory {
        return dataManager.daoSession.subcategoryDao.load(id)
    }

    /**
     * The current period's totals in the main currency, per category and per subcategory.
     */
    protected fun loadCategoriesSummary(): BalanceSummary {
        val range = preferences.periodSpec.currentRange()
        val transactions = dataManager.transactionManager.newQueryBuilder()
                .withFromDate(range.first)
                .withToDate(range.second)
                .withMainCurrencyAmounts(true)
                .fetch()
        val categoryAmounts = HashMap<Long, Double>()
        val subcategoryAmounts = HashMap<Long, Double>()
        for (transaction in transactions) {
            val categoryId = transaction.categoryId ?: continue
            categoryAmounts[categoryId] = (categoryAmounts[categoryId] ?: 0.0) + transaction.amountInMainCurrency
            val subcategoryId = transaction.subcategoryId ?: continue
            subcategoryAmounts[subcategoryId] = (subcategoryAmounts[subcategoryId] ?: 0.0) + transaction.amountInMainCurrency
        }
        return BalanceSummary(categoryAmounts, subcategoryAmounts)
    }

    /**
     * Stores the order of the subcategories: each id maps to its position. Subcategory rows have
     * no order column, so the positions are kept in a preferences file of their own, which
     * loadCategories reads.
     */
    protected fun saveSubcategoryOrders(orders: Map<Long, Int>) {
        val editor = app.getSharedPreferences(SUBCATEGORY_ORDERS, android.content.Context.MODE_PRIVATE).edit()
        for ((id, order) in orders) {
            editor.putInt(id.toString(), order)
        }
        editor.apply()
    }

    /**
     * Stores the custom order of the categories: each id maps to its position, kept in a
     * preferences file of their own (category rows have no order column), which loadCategories
     * reads for sort type 2.
     */
    protected fun saveCategoryOrders(orders: Map<Long, Int>) {
        val editor = app.getSharedPreferences(CATEGORY_ORDERS, android.content.Context.MODE_PRIVATE).edit()
        for ((id, order) in orders) {
            editor.putInt(id.toString(), order)
        }
        editor.apply()
    }

    /**
     * Turns the category into a subcategory of the target category with its name. Its
     * transactions, templates and budget references move to the new subcategory (those of its
     * own subcategories too), then the category and its subcategories are deleted.
     */
    protected fun doConvertToSubcategory(categoryId: Long, targetCategoryId: Long): Subcategory {
        val session = dataManager.daoSession
        val category = loadCategoryById(categoryId)
        var subcategory: Subcategory? = null
        session.runInTx {
            val created = doCreateSubcategory(targetCategoryId, category.name)
            val newId = created.id!!
            moveBookings(session, 0, categoryId, targetCategoryId, newId)
            moveBudgetReferences(session, 0, categoryId, 1, newId)
            for (old in category.subcategories) {
                moveBudgetReferences(session, 1, old.id!!, 1, newId)
                deleteWithTrace(session, old, 2, old.globalId)
            }
            deleteWithTrace(session, category, 1, category.globalId)
            subcategory = created
        }
        return subcategory!!
    }

    /**
     * Turns the subcategory into a category of its category's type, with its name and its
     * category's icon. Its transactions, templates and budget references move to the new category,
     * then the subcategory is deleted.
     */
    protected fun doConvertToCategory(subcategoryId: Long): Category {
        val session = dataManager.daoSession
        val subcategory = loadSubcategoryById(subcategoryId)
        val parent = loadCategoryById(subcategory.categoryId)
        var category: Category? = null
        session.runInTx {
            val created = insertCategory(parent.type, subcategory.name, parent.icon)
            val newId = created.id!!
            moveBookings(session, 1, subcategoryId, newId, null)
            moveBudgetReferences(session, 1, subcategoryId, 0, newId)
            deleteWithTrace(session, subcategory, 2, subcategory.globalId)
            parent.resetSubcategories()
            category = created
        }
        return category!!
    }

    /**
     * Moves the transactions and templates of a category (fromType 0) or a subcategory (1) to
     * the given category and subcategory; they are sent again at the next sync.
     */
    private fun moveBookings(session: DaoSession, fromType: Int, fromId: Long, categoryId: Long, subcategoryId: Long?) {
        val transactions = session.transactionDao.queryBuilder()
                .where((if (fromType == 0) TransactionDao.Properties.CategoryId else TransactionDao.Properties.SubcategoryId).eq(fromId))
                .list()
        for (transaction in transactions) {
            transaction.categoryId = categoryId
            transaction.subcategoryId = subcategoryId
            transaction.synced = false
            session.update(transaction)
        }
        val patterns = session.transactionPatternDao.queryBuilder()
                .where((if (fromType == 0) TransactionPatternDao.Properties.CategoryId else TransactionPatternDao.Properties.SubcategoryId).eq(fromId))
                .list()
        for (pattern in patterns) {
            pattern.categoryId = categoryId
            pattern.subcategoryId = subcategoryId
            pattern.synced = false
            session.update(pattern)
        }
    }

    private fun moveBudgetReferences(session: DaoSession, fromType: Int, fromId: Long, toType: Int, toId: Long) {
        val dependencies = session.budgetPlanDependencyDao.queryBuilder()
                .where(BudgetPlanDependencyDao.Properties.RefType.eq(fromType),
                        BudgetPlanDependencyDao.Properties.RefId.eq(fromId.toString()))
                .list()
        for (dependency in dependencies) {
            dependency.refType = toType
            dependency.refId = toId.toString()
            session.update(dependency)
            val plan = session.budgetPlanDao.load(dependency.planId) ?: continue
            plan.synced = false
            plan.resetDependencies()
            session.update(plan)
        }
    }

    /**
     * Deletes the row; a synced one leaves a trash record of its type so sync removes it too.
     */
    private fun deleteWithTrace(session: DaoSession, entity: Any, trashType: Int, globalId: Long?) {
        if (globalId != null) {
            session.insert(Trash(null, trashType, globalId))
        }
        session.delete(entity)
    }

    private fun setCategoryDeleted(id: Long, deleted: Boolean): Category {
        val category = loadCategoryById(id)
        category.deleted = deleted
        category.synced = false
        dataManager.daoSession.update(category)
        return category
    }

    private fun setSubcategoryDeleted(id: Long, deleted: Boolean): Subcategory {
        val subcategory = loadSubcategoryById(id)
        subcategory.deleted = deleted
        subcategory.synced = false
        dataManager.daoSession.update(subcategory)
        return subcategory
    }

    private fun resetSubcategoriesOf(categoryId: Long) {
        dataManager.daoSession.categoryDao.load(categoryId)?.resetSubcategories()
    }

    private companion object {
        const val SUBCATEGORY_ORDERS = "subcategory_orders"
        const val CATEGORY_ORDERS = "category_orders"

    }
}
