package com.fenladex.money.ui.activity

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import com.fenladex.money.R
import com.fenladex.money.data.dao.Category
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.widget.CategoriesAdapter
import com.woxthebox.draglistview.DragListView

/**
 * Chooses how the categories of one type (0 expense, 1 income) are sorted: by name (0), by
 * frequency of use (1) or in a custom order (2) that the user drags into place. Save stores the
 * kind in the preferences and, for the custom order, each category's position; the category
 * lists read both. Returns RESULT_OK when saved.
 */
class SortingCategoriesActivity : ProgressActivity("SortingCategoriesActivity") {

    private var categoryType = 0
    private lateinit var sortTypeSpinner: Spinner
    private lateinit var categoryList: DragListView
    private lateinit var adapter: CategoriesAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        categoryType = intent.getIntExtra(RequestCodes.EXTRA_TYPE, 0)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sorting)
        setupToolbar()
        setTitle(if (categoryType == 0) R.string.expense_categories else R.string.income_categories)
        bindViews()

        sortTypeSpinner = findViewById<Spinner>(R.id.sort_type)
        val sortTypes = arrayOf(getString(R.string.sorting_name), getString(R.string.sorting_frequency),
                getString(R.string.sorting_custom))
        val typeAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, sortTypes)
        typeAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1)
        sortTypeSpinner.adapter = typeAdapter
        sortTypeSpinner.setSelection(storedSortType().coerceIn(0, CUSTOM_SORT))
        sortTypeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                updateListVisibility()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        adapter = CategoriesAdapter(this)
        categoryList = findViewById<DragListView>(R.id.list)
        categoryList.setLayoutManager(LinearLayoutManager(this))
        categoryList.setAdapter(adapter, true)
        categoryList.setCanDragHorizontally(false)

        findViewById<View>(R.id.save_btn).setOnClickListener { save() }

        updateListVisibility()
        loadCategories()
    }

    override fun onDestroy() {
        adapter.recycleBitmaps()
        super.onDestroy()
    }

    private fun storedSortType(): Int {
        val preferences = app.appPreferences
        return if (categoryType == 0) preferences.expenseSortType else preferences.incomeSortType
    }

    private fun storeSortType(sortType: Int) {
        val preferences = app.appPreferences
        if (categoryType == 0) {
            preferences.expenseSortType = sortType
        } else {
            preferences.incomeSortType = sortType
        }
    }

    /** The list of the custom order is shown only while the custom order is chosen. */
    private fun updateListVisibility() {
        categoryList.visibility = if (sortTypeSpinner.selectedItemPosition == CUSTOM_SORT) View.VISIBLE else View.GONE
    }

    /** The categories in the order they are sorted in now, the start of a new custom order. */
    private fun loadCategories() {
        showProgress()
        val subscription = dataProvider.categoryRepository.getCategories(categoryType)
                .subscribe({ categories -> showCategories(categories) }, {
                    showContent()
                    showError(it.message)
                })
        subscriptions.add(subscription)
    }

    private fun showCategories(categories: List<Category>) {
        showContent()
        adapter.itemList = categories.toMutableList()
    }

    private fun save() {
        val sortType = sortTypeSpinner.selectedItemPosition
        if (sortType != CUSTOM_SORT) {
            storeSortType(sortType)
            finishWithOk()
            return
        }
        // Each category's position in the list becomes its order.
        val orders = HashMap<Long, Int>()
        adapter.itemList.forEachIndexed { position, category -> orders[category.id] = position }
        showProgressDialog(getString(R.string.waiting))
        val subscription = dataProvider.categoryRepository.updateCategoryOrders(orders)
                .subscribe({ }, {
                    hideProgress()
                    showError(it.message)
                }) {
                    hideProgress()
                    storeSortType(CUSTOM_SORT)
                    finishWithOk()
                }
        subscriptions.add(subscription)
    }

    private fun finishWithOk() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    companion object {
        /** The sort kind of the custom order, as the preferences store it. */
        private const val CUSTOM_SORT = 2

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
