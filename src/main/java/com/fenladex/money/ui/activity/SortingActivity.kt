package com.fenladex.money.ui.activity

import android.app.Activity
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import com.fenladex.money.R
import com.woxthebox.draglistview.DragItemAdapter
import com.woxthebox.draglistview.DragListView
import rx.Observable

/**
 * The sorting screens: a spinner of sort kinds and, while the custom kind (2) is chosen, a list of
 * the items that the user drags into place. Save stores the kind and, for the custom order, each
 * item's position (saveOrders). Returns RESULT_OK when saved.
 */
abstract class SortingActivity<T>(tag: String) : ProgressActivity(tag) {

    private lateinit var sortTypeSpinner: Spinner
    private lateinit var itemList: DragListView
    protected abstract val adapter: DragItemAdapter<T, *>

    /** The title, the sort kinds as the preferences number them and the stored kind. */
    protected abstract fun titleId(): Int
    protected abstract fun sortTypeNames(): Array<String>
    protected abstract fun storedSortType(): Int
    protected abstract fun storeSortType(sortType: Int)

    /** The items in their current order, and storing each item id's position as its order. */
    protected abstract fun loadItems(): Observable<List<T>>
    protected abstract fun idOf(item: T): Long
    protected abstract fun saveOrders(orders: Map<Long, Int>): Observable<*>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sorting)
        setupToolbar()
        setTitle(titleId())
        bindViews()

        sortTypeSpinner = findViewById<Spinner>(R.id.sort_type)
        val typeAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, sortTypeNames())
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

        itemList = findViewById<DragListView>(R.id.list)
        itemList.setLayoutManager(LinearLayoutManager(this))
        itemList.setAdapter(adapter, true)
        itemList.setCanDragHorizontally(false)

        findViewById<View>(R.id.save_btn).setOnClickListener { save() }

        updateListVisibility()
        showProgress()
        val subscription = loadItems()
                .subscribe({ items ->
                    showContent()
                    adapter.itemList = items.toMutableList()
                }, {
                    showContent()
                    showError(it.message)
                })
        subscriptions.add(subscription)
    }

    /** The list of the custom order is shown only while the custom order is chosen. */
    private fun updateListVisibility() {
        itemList.visibility = if (sortTypeSpinner.selectedItemPosition == CUSTOM_SORT) View.VISIBLE else View.GONE
    }

    private fun save() {
        val sortType = sortTypeSpinner.selectedItemPosition
        if (sortType != CUSTOM_SORT) {
            storeSortType(sortType)
            finishWithOk()
            return
        }
        // Each item's position in the list becomes its order.
        val orders = HashMap<Long, Int>()
        adapter.itemList.forEachIndexed { position, item -> orders[idOf(item)] = position }
        showProgressDialog(getString(R.string.waiting))
        val subscription = saveOrders(orders)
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
    }
}
