/*
 * Exposes category and subcategory operations as lazy RxJava 1 observables, each delegating to a
 * method inherited from the base category repository. Every public method uses one pattern:
 * Observable.create runs the base call on subscription, emits the single result and completes, or
 * prints the stack trace and signals onError on any Exception. The methods returning
 * Observable<Unit>, which are the deletes and order saves, complete without emitting, so callers
 * must react in onCompleted. Results go through wrap before they are returned, and the DataManager
 * is only passed to the base class.
 */
package com.fenladex.money.data.repository

import com.fenladex.money.data.DataManager
import com.fenladex.money.data.model.BalanceSummary
import com.fenladex.money.data.model.CategoryPeriodData
import com.fenladex.money.data.dao.Category
import com.fenladex.money.data.dao.Subcategory
import rx.Observable

class CategoryRepository : BaseCategoryRepository {

    constructor(dataManager : DataManager): super(dataManager)

    /**
     * Creates new category
     */
    fun createCategory(type: Int, name: String, op: String?): Observable<Category> {
        // The type, name and op values go straight to insertCategory, and the emitted Category is
        // the one it returns. Each subscription calls insertCategory again, so the observable
        // should be subscribed once per intended insert.
        return wrap(Observable.create<Category>({ s ->
            try {
                val c = insertCategory(type, name, op)
                s.onNext(c)
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        }))
    }

    /**
     * Updates the category's name and icon
     */
    fun updateCategory(id: Long, name: String, op: String?): Observable<Category> {
        return wrap(Observable.create<Category>({ s ->
            try {
                val c = doUpdateCategory(id, name, op)
                s.onNext(c)
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        }))
    }

    /**
     * The include flag defaults to false and is passed as is to loadCategories, so
     * getCategories(type) behaves exactly like getCategories(type, false).
     */
    fun getCategories(type: Int, include : Boolean = false): Observable<List<Category>> {
        return wrap(Observable.create<List<Category>>({ s ->
            try {
                val c = loadCategories(type, include)
                s.onNext(c)
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        }))
    }

    /**
     * All categories of the type by name; deleted ones only when include is true.
     */
    fun getCategoriesFiltered(type: Int, include : Boolean = false): Observable<List<Category>> {
        return wrap(Observable.create<List<Category>>({ s ->
            try {
                val c = loadCategoriesFiltered(type, include)
                s.onNext(c)
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        }))
    }

    fun getCategoryById(cat_id: Long): Observable<Category> {
        return wrap(Observable.create<Category>({ s ->
            try {
                // The load result goes straight to onNext, so an exception from loadCategoryById
                // skips both onNext and onCompleted and reaches the subscriber through onError.
                s.onNext(loadCategoryById(cat_id))
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        }))
    }

    /**
     * Unlike getCategoryById, the item type is nullable, so whatever searchCategory returns, null
     * included, reaches subscribers through onNext rather than as an error.
     */
    fun findCategory(id: Long): Observable<Category?> {
        return wrap(Observable.create<Category?>({ s ->
            try {
                s.onNext(searchCategory(id))
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        }))
    }

    /**
     * Completion is the only success signal, and each further subscription calls removeCategory
     * again.
     */
    fun deleteCategory(cat_id: Long): Observable<Unit> {
        return wrap(Observable.create<Unit>({ s ->
            try {
                removeCategory(cat_id)
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        }))
    }

    /**
     * With the defaults, getCategoryPeriodsData(id) passes count 3 and withDeleted false to
     * loadCategoryPeriodsData.
     */
    fun getCategoryPeriodsData(category_id: Long, count : Int = 3, withDeleted : Boolean = false): Observable<List<CategoryPeriodData>> {
        return wrap(Observable.create<List<CategoryPeriodData>>({ s ->
            try {
                s.onNext(loadCategoryPeriodsData(category_id, count, withDeleted))
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        }))
    }

    /**
     * Emits the Category returned by undeleteCategory, so callers get the restored entity without
     * a separate getCategoryById call.
     */
    fun restoreCategory(id: Long): Observable<Category> {
        return wrap(Observable.create<Category>({ s ->
            try {
                s.onNext(undeleteCategory(id))
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        }))
    }

    /**
     * The emitted item is typed as nullable, so subscribers must be ready for a null from
     * loadSubcategoriesByParent.
     */
    fun getSubcategoryByParent(id: Long): Observable<Subcategory?> {
        return wrap(Observable.create<Subcategory?>({ s ->
            try {
                s.onNext(loadSubcategoriesByParent(id))
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        }))
    }

    fun deleteSubcategory(subcat_id: Long): Observable<Unit> {
        return wrap(Observable.create<Unit>({ s ->
            try {
                removeSubcategory(subcat_id)
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        }))
    }

    fun restoreSubcategory(subcat_id: Long): Observable<Subcategory> {
        return wrap(Observable.create<Subcategory>({ s ->
            try {
                s.onNext(undeleteSubcategory(subcat_id))
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        }))
    }

    /**
     * Turns the subcategory into a category and emits it.
     */
    fun convertToCategory(subcat_id: Long): Observable<Category> {
        return wrap(Observable.create<Category>({ s ->
            try {
                s.onNext(doConvertToCategory(subcat_id))
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        }))
    }

    fun getSubcategoryById(subcat_id: Long): Observable<Subcategory> {
        return wrap(Observable.create<Subcategory>({ s ->
            try {
                s.onNext(loadSubcategoryById(subcat_id))
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        }))
    }

    /**
     * The summary is built by loadCategoriesSummary on each subscription, so a later subscriber
     * sees the data as of its own subscription, not the first one's.
     */
    fun getCategoriesSummary(): Observable<BalanceSummary> {
        return wrap(Observable.create<BalanceSummary>({ s ->
            try {
                s.onNext(loadCategoriesSummary())
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        }))
    }

    /**
     * globalId and synced default to null and are forwarded unchanged, so a call with only id and
     * name leaves their handling to doUpdateSubcategory.
     */
    fun updateSubcategory(subcat_id: Long, name: String, globalId : Long? = null, synced : Boolean? = null): Observable<Subcategory> {
        return wrap(Observable.create<Subcategory>({ s ->
            try {
                s.onNext(doUpdateSubcategory(subcat_id, name, globalId, synced))
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        }))
    }

    /**
     * The optional globalId and synced are passed on as null when callers leave them out.
     */
    fun createSubcategory(cat_id: Long, name: String, globalId : Long? = null, synced : Boolean? = null): Observable<Subcategory> {
        return wrap(Observable.create<Subcategory>({ s ->
            try {
                s.onNext(doCreateSubcategory(cat_id, name, globalId, synced))
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        }))
    }

    /**
     * The map goes to saveSubcategoryOrders as given; for example, {5 to 0, 9 to 1} sends id 5
     * with position 0 and id 9 with position 1. Only completion or an error follows.
     */
    fun updateSubcategoryOrders(orders: Map<Long, Int>): Observable<Unit> {
        return wrap(Observable.create<Unit>({ s ->
            try {
                saveSubcategoryOrders(orders)
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        }))
    }

    /**
     * Stores the custom order of the categories (id to position). Completes without emitting an
     * item.
     */
    fun updateCategoryOrders(orders: Map<Long, Int>): Observable<Unit> {
        // An empty map is still handed to saveCategoryOrders, since this method adds no check of
        // its own.
        return wrap(Observable.create<Unit>({ s ->
            try {
                saveCategoryOrders(orders)
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        }))
    }

    /**
     * Turns the category into a subcategory of the target category and emits it.

     */
    fun convertToSubcategory(catId: Long, targetCatId: Long): Observable<Subcategory?> {
        // The item is typed as nullable like findCategory's, so a null from doConvertToSubcategory
        // reaches subscribers as onNext(null), not as an error.
        return wrap(Observable.create<Subcategory?>({ s ->
            try {
                s.onNext(doConvertToSubcategory(catId, targetCatId))
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        }))
    }

}
