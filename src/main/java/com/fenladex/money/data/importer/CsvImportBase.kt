/*
 * Base for CSV importers that maps account, category and subcategory names from rows to references
 * kept in the cache catalog. The ensure methods check the cache, then look for one non-deleted
 * database match, and otherwise store a placeholder ref; the find methods later read ids back from
 * those refs. session, cache and counter are dereferenced with !!, so they must be set before any
 * of these calls, and errors are appended to counter's item list.
 */
package com.fenladex.money.data.importer

import com.fenladex.money.data.DataManager
import com.fenladex.money.data.dao.AccountDao
import com.fenladex.money.data.dao.CategoryDao
import com.fenladex.money.data.dao.SubcategoryDao

abstract class CsvImportBase : ExportProcessor {

    protected var session: DataManager? = null

    /**
     * Accounts are keyed by name plus currency and categories by name plus expense flag, so one
     * name can have several entries.
     */
    var cache: AccountCatalog? = null

    var row: ImportRow? = null

    protected var counter: ExportBatch? = null

    fun reportError(e: Exception, lineNumber: Int) {
        e.printStackTrace()
        addError(e.message, lineNumber + 1)
    }

    protected fun addError(message: String?, line: Int) {
        counter!!.items.add(ExportBatch.ExportItem(message, line))
    }

    /**
     * Проверить, есть ли счет с таким именем - если нет, то заполнить
     */
    fun ensureAccount(accountName: String, currencyCode: String?) {
        // The query filters on name, currency and Deleted = false and keeps at most one row, so
        // duplicate accounts in the database resolve to the first row returned.
        if (cache!!.getAccount(accountName, currencyCode) == null) {
            val item = session!!.daoSession.accountDao.queryBuilder()
                    .where(
                            AccountDao.Properties.Name.eq(accountName),
                            AccountDao.Properties.CurrencyCode.eq(currencyCode),
                            AccountDao.Properties.Deleted.eq(false))
                    .limit(1).list()
            // если нашли, то используем найденный, иначе создаем новый
            var accountProvider: AccountProvider
            if (item.isNotEmpty()) {
                accountProvider = SingleAccountStrategy(item[0])
            } else {
                accountProvider = NewAccountProvider(accountName)
            }
            cache!!.putAccount(accountName, currencyCode, AccountRef(accountName, currencyCode, accountProvider))
        }
    }

    /**
     * Проверить, есть ли подкатегория с таким именем - если нет, то заполнить
     *
     * @param categoryName    имя категории, по которой проверяется подкатегория
     * @param subcategoryName проверяемое имя подкатегории
     */
    fun ensureSubcategory(categoryName: String, subcategoryName: String, isExpense: Boolean) {
        val categoryRef = cache!!.getCategory(categoryName, isExpense)
        // Subcategories are cached inside their category ref, so calling this before
        // ensureCategory for the same name and flag throws on categoryRef!!.
        if (categoryRef!!.cache.get(subcategoryName) == null) {
            val categoryId = categoryRef.defaultId
            // Without a defaultId there is nothing to query by, so the subcategory always gets a
            // DefaultNameIdLookup.
            if (categoryId != null) {
                val matchingSubcategories = session!!.daoSession.subcategoryDao.queryBuilder()
                        .where(
                                SubcategoryDao.Properties.CategoryId.eq(categoryId),
                                SubcategoryDao.Properties.Name.eq(subcategoryName),
                                SubcategoryDao.Properties.Deleted.eq(false))
                        .limit(1).list()
                val ref: SubcategoryRef
                if (matchingSubcategories.isEmpty()) {
                    ref = SubcategoryRef(categoryRef, subcategoryName, DefaultNameIdLookup())
                } else {
                    ref = SubcategoryRef(categoryRef, subcategoryName, SubcategoryIdResolver(matchingSubcategories[0]))
                }
                categoryRef.cache.put(subcategoryName, ref)
            } else {
                val ref = SubcategoryRef(categoryRef, subcategoryName, DefaultNameIdLookup())
                categoryRef.cache.put(subcategoryName, ref)
            }
        }
    }

    /**
     * Проверить, есть ли категория с таким именем
     *
     * @param categoryName имя категории
     * @param isExpense    расход или доход ищем
     */
    fun ensureCategory(categoryName: String, isExpense: Boolean) {
        // The type is stored as 0 for expense and 1 for income, both in the query and in the ref.
        if (cache!!.getCategory(categoryName, isExpense) == null) {
            // найти соответствующую категорию и если нет, то создать
            val item = session!!.daoSession.categoryDao.queryBuilder()
                    .where(
                            CategoryDao.Properties.Name.eq(categoryName),
                            CategoryDao.Properties.Type.eq(if (isExpense) 0 else 1),
                            CategoryDao.Properties.Deleted.eq(false))
                    .limit(1).list()
            var ref: CategoryRef
            if (item.isNotEmpty()) {
                ref = CategoryRef(if (isExpense) 0 else 1, categoryName, SingleCategoryStrategy(item[0]))
            } else {
                // The inverted condition still gives 0 for expense and 1 for income; with no
                // database match, the ref holds a NameIdResolver built from the category name.
                ref = CategoryRef(if (!isExpense) 1 else 0, categoryName, NameIdResolver(categoryName))
            }
            cache!!.putCategory(categoryName, isExpense, ref)
        }
    }

    protected fun findAccountId(accountName: String, currencyCode: String?): Long? {
        val ref = cache!!.getAccount(accountName, currencyCode)
        // This throws if the account was never registered; the returned id may still be null, and
        // callers dereference it.
        return ref!!.accountId
    }

    protected fun findSubcategoryId(categoryName: String, subcategory: String, isExpense: Boolean): Long? {
        val ref = cache!!.getCategory(categoryName, isExpense)
        val subRef = ref!!.cache.get(subcategory)
        // A subcategory that was never registered yields null, but a category that was never
        // registered throws.
        return subRef?.id
    }

    protected fun findCategoryId(category: String, isExpense: Boolean): Long? {
        val ref = cache!!.getCategory(category, isExpense)
        return ref!!.resolvedId
    }

    /**
     * A plain mutable holder whose text fields are null and whose kind is 0 until they are
     * assigned.
     */
    class ImportRow {
        var value: String?=null
        var date: String?=null
        var account: String?=null
        var category: String?=null
        var kind: Int = 0
    }
}
