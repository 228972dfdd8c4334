package com.fenladex.money.ui.activity

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.os.Bundle
import com.fenladex.money.R
import com.fenladex.money.data.dao.Category
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.widget.CategoriesAdapter

/**
 * Chooses how the categories of one type (0 expense, 1 income) are sorted: by name (0), by
 * frequency of use (1) or in a custom order (2) that the user drags into place. Save stores the
 * kind in the preferences and, for the custom order, each category's position; the category
 * lists read both. Returns RESULT_OK when saved.
 */
class SortingCategoriesActivity : SortingActivity<Category>("SortingCategoriesActivity") {

    private var categoryType = 0
    override val adapter = CategoriesAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        categoryType = intent.getIntExtra(RequestCodes.EXTRA_TYPE, 0)
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        adapter.recycleBitmaps()
        super.onDestroy()
    }

    override fun titleId() = if (categoryType == 0) R.string.expense_categories else R.string.income_categories

    override fun sortTypeNames() = arrayOf(getString(R.string.sorting_name), getString(R.string.sorting_frequency),
            getString(R.string.sorting_custom))

    override fun storedSortType(): Int {
        val preferences = app.appPreferences
        return if (categoryType == 0) preferences.expenseSortType else preferences.incomeSortType
    }

    override fun storeSortType(sortType: Int) {
        val preferences = app.appPreferences
        if (categoryType == 0) {
            preferences.expenseSortType = sortType
        } else {
            preferences.incomeSortType = sortType
        }
    }

    /** The categories in the order they are sorted in now, the start of a new custom order. */
    override fun loadItems() = dataProvider.categoryRepository.getCategories(categoryType)

    override fun idOf(item: Category) = item.id

    override fun saveOrders(orders: Map<Long, Int>) = dataProvider.categoryRepository.updateCategoryOrders(orders)

    companion object {
        fun start(activity: Activity, type: Int, requestCode: Int) {
            val intent = Intent(activity, SortingCategoriesActivity::class.java)
            intent.putExtra(RequestCodes.EXTRA_TYPE, type)
            activity.startActivityForResult(intent, requestCode)
        }

        /** The result goes to the fragment's onActivityResult. */
        fun start(fragment: Fragment, type: Int, requestCode: Int) {
            val intent = Intent(fragment.activity, SortingCategoriesActivity::class.java)
            intent.putExtra(RequestCodes.EXTRA_TYPE, type)
            fragment.startActivityForResult(intent, requestCode)
        }
    }
}
