/*
 * Lets the user pick a category or subcategory of a requested type and returns the choice to the
 * calling activity as a result. onCreate reads the type from the intent or saved state, attaches a
 * CategoryAdapter and calls loadCategories. loadCategories subscribes to the repository and hands
 * the list to renderCategories, which flattens each category and its non-deleted subcategories
 * into FlaggedValue rows, optionally ending with a show-all row. Search text goes through
 * applyQuery, which filters the rows and also switches to the show-all query. Icons load lazily
 * into iconCache, and onDestroy recycles the loaded bitmaps and the placeholder.
 */
package com.fenladex.money.ui.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.support.v4.util.ArrayMap
import android.support.v4.view.MenuItemCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.fenladex.money.R
import com.fenladex.money.data.dao.Category
import com.fenladex.money.data.dao.Subcategory
import com.fenladex.money.data.repository.loadIcon
import com.fenladex.money.ui.FlaggedValue
import com.fenladex.money.ui.ObjectHolder
import com.fenladex.money.ui.RequestCodes

/**
 * Category selection.
 */
class SelectCategoryActivity : ProgressActivity("SelectCategoryActivity") {

    /**
     * Set in onCreate. Later code uses !! and casts the adapter to CategoryAdapter, so it must run
     * only after onCreate.
     */
    private var recyclerView: RecyclerView? = null
    /**
     * Passed to both repository queries and to EditCategoryActivity. It stays 0 when the launching
     * intent has no TYPE extra.
     */
    private var requestedType: Int = 0
    /**
     * While false, getCategories is used and a show-all row is appended. Once set to true, nothing
     * here sets it back.
     */
    private var showAll: Boolean = false
    /**
     * Maps an icon name to its holder. The holder is stored before its load finishes, so further
     * binds do not start a second load. An empty holder means the icon is still loading or the
     * load failed.
     */
    private val iconCache = ArrayMap<String, ObjectHolder>()
    /**
     * Decoded on first use by the placeholder getter and recycled in onDestroy.
     */
    private var placeholderBitmap: Bitmap? = null

    private fun readExtras() {
        val extras = intent.extras
        if (extras != null && extras.containsKey(RequestCodes.TYPE)) {
            requestedType = extras.getInt(RequestCodes.TYPE)
        }
    }

    /**
     * The holder goes into iconCache synchronously, before any result arrives. On success the
     * whole list is redrawn. On error the holder stays empty, so rows keep the placeholder, and no
     * retry happens because the key is already cached.
     */
    private fun loadIcon(icon: String) {
        val holder = ObjectHolder()
        iconCache[icon] = holder
        val sub =
                dataProvider.loadIcon(icon)
                        .subscribe({
                            holder.value = it
                            (recyclerView!!.adapter as CategoryAdapter).notifyDataSetChanged()
                        }, { throwable ->
                            showError(throwable.message)
                        })
        subscriptions.add(sub)
    }

    /**
     * Decodes the resource once and shares that one bitmap across every row without an icon.
     */
    private val placeholder: Bitmap?
        get() {
            if (placeholderBitmap == null) {
                placeholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mock_category)
            }
            return placeholderBitmap
        }


    /**
     * allItems is the full flattened list and visibleItems is the filtered view that all positions
     * index into. After allItems changes, applyFilter and then notifyDataSetChanged must be
     * called; the adapter does not notify itself.
     */
    private inner class CategoryAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(){

        private var query: String? = null
        private val visibleItems: MutableList<FlaggedValue> = mutableListOf()
        private val allItems: MutableList<FlaggedValue> = mutableListOf()

        /**
         * Exposes allItems itself, not a copy, so renderCategories can rebuild it in place.
         */
        val items : MutableList<FlaggedValue>
          get() {
              return allItems
          }

        /**
         * viewType is a FlaggedValue code, and each of the three codes picks its own layout. All
         * three layouts share the same ViewHolder.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val layout = when(viewType) {
                categoryType -> R.layout.activity_select_category_item
                subcategoryType -> R.layout.activity_select_category_subcategory_item
                showAllType ->  R.layout.activity_select_category_show_all
                else -> 0
            }
            val itemView = LayoutInflater.from(parent!!.context)
                    .inflate(layout, parent, false)
            return ViewHolder(itemView)
        }

        fun setQuery(query: String?) {
            this.query = query
            applyFilter()
        }

        /**
         * Example: with query "foo", a category named "Food" is kept by the case-insensitive
         * contains check, a subcategory "Rent" is dropped, and the show-all row is kept by the
         * else branch. Rows are tested on their own, so a matching subcategory can appear without
         * its parent category. A null or blank query restores all rows.
         */
        fun applyFilter() {
            val query = this.query
            if (query.isNullOrBlank()) {
                visibleItems.clear()
                visibleItems.addAll(allItems)
            } else {
                visibleItems.clear()
                allItems.forEach {
                    val matches = when(it.code) {
                        categoryType -> {
                            val category = it.value as Category
                            category.name.contains(query, true)
                        }
                        subcategoryType -> {
                            val subcategory = it.value as Subcategory
                            subcategory.name.contains(query, true)
                        }
                        else -> true
                    }
                    if (matches) {
                        visibleItems.add(it)
                    }
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindItem(holder as ViewHolder?, position)
        }

        /**
         * Dispatches on the row's code. A null holder binds nothing.
         */
        fun bindItem(holder: ViewHolder?, position: Int) {
            val viewType = getItemViewType(position)
            if (viewType == categoryType) {
                holder?.bindCategory(visibleItems[position].value as Category)
            } else if (viewType == subcategoryType) {
                holder?.bindSubcategory(visibleItems[position].value as Subcategory)
            } else if (viewType == showAllType) {
                holder?.bindShowAll()
            }
        }

        override fun getItemCount(): Int {
            return visibleItems.size
        }

        override fun getItemViewType(position: Int): Int {
            return visibleItems[position].code
        }
    }

    /**
     * The flag is set before the reload, so loadCategories uses getCategoriesFiltered and
     * renderCategories leaves out the show-all row.
     */
    private fun enableShowAll() {
        showAll = true
        loadCategories()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindShowAll() {
            // If the layout has no show_all_btn, the ?. call leaves the row without a listener.
            itemView.findViewById<View>(R.id.show_all_btn)?.setOnClickListener {
                enableShowAll()
            }
        }

        fun bindCategory(category: Category) {
            (itemView.findViewById(R.id.name) as TextView).setText(category.name)

            loadCategoryIcon(itemView, category)

            // Picking a category finishes this activity at once with that category.
            itemView.findViewById<View>(R.id.list_item).setOnClickListener { finishWithCategory(category) }
        }

        fun bindSubcategory(subcategory: Subcategory) {
            (itemView.findViewById(R.id.name) as TextView).setText(subcategory.name)
            // Subcategory rows get a name and click handler but no icon.
            itemView.findViewById<View>(R.id.list_item).setOnClickListener { finishWithSubcategory(subcategory) }
        }
    }

    /**
     * The first bind of an icon starts its load. Each bind shows the bitmap, or the placeholder
     * while the holder is missing or still empty, tinted gray.
     */
    private fun loadCategoryIcon(itemView: View, category: Category) {
        val icon = itemView.findViewById(R.id.category_icon) as ImageView
        if (category.icon != null) {
            val holder = iconCache.get(category.icon)
            if (holder == null) {
                loadIcon(category.icon)
            }
            // On a first bind, holder was read before loadIcon inserted its entry, so it is null
            // here and the placeholder is shown until the load's notify rebinds the row.
            val bm = if (holder?.value != null) holder.getAs(Bitmap::class.java) else placeholder
            val bitmapDrawable = BitmapDrawable(resources, bm)
            bitmapDrawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)
            icon.setImageDrawable(bitmapDrawable)
        } else {
            val bitmapDrawable = BitmapDrawable(resources, placeholder)
            bitmapDrawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)
            icon.setImageDrawable(bitmapDrawable)
        }
    }

    /**
     * The result carries the category id and type only; subcategoryIdExtra is absent.
     */
    private fun finishWithCategory(category: Category) {
        val data = Intent()
        data.putExtra(RequestCodes.categoryIdExtra, category.id)
        data.putExtra(RequestCodes.categoryTypeExtra, category.type)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    /**
     * The category id and type in the result come from the subcategory's parent category.
     */
    private fun finishWithSubcategory(subcategory: Subcategory) {
        val category = subcategory.category
        val data = Intent()
        data.putExtra(RequestCodes.categoryIdExtra, category.id)
        data.putExtra(RequestCodes.subcategoryIdExtra, subcategory.id)
        data.putExtra(RequestCodes.categoryTypeExtra, category.type)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    /**
     * Rebuilds allItems from scratch on each call. A null list while showAll is false triggers one
     * reload with the filtered query instead of rendering. A null list after that renders no rows
     * at all.
     */
    private fun renderCategories(categories: List<Category>?) {
        if (categories == null && !showAll) {
            showAll = true
            loadCategories()
            return
        }
        val adapter = recyclerView!!.adapter as CategoryAdapter
        adapter.items.clear()
        categories?.forEach {
            adapter.items.add(FlaggedValue(categoryType, it))
            // also append subcategories
            it.subcategories.filter { !it.deleted }.forEach {
                adapter.items.add(FlaggedValue(subcategoryType, it))
            }
        }
        // add 'show all' button
        if (!showAll) {
            adapter.items.add(FlaggedValue(showAllType, null))
        }
        // Re-applying the filter keeps the current search text in effect after a reload.
        adapter.applyFilter()
        adapter.notifyDataSetChanged()
    }

    /**
     * Any text change, including clearing, switches to the show-all query once. That reload's rows
     * then pass through the stored query in renderCategories.
     */
    private fun applyQuery(query: String?) {
        val adapter = recyclerView!!.adapter as CategoryAdapter
        adapter.setQuery(query)
        adapter.notifyDataSetChanged()
        if (!showAll) {
            enableShowAll()
        }
    }

    private fun clearQuery() {
        applyQuery(null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A fresh launch takes the type from the intent. A recreated activity takes it from the
        // bundle written in onSaveInstanceState.
        if (savedInstanceState == null) {
            readExtras()
        } else {
            readState(savedInstanceState)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_category)
        bindViews()
        setupToolbar()

        recyclerView = findViewById(R.id.list) as RecyclerView
        recyclerView!!.layoutManager = LinearLayoutManager(this)
        // The adapter is attached before loadCategories, because its callbacks cast recyclerView's
        // adapter.
        recyclerView!!.adapter = CategoryAdapter()
        loadCategories()
    }

    private fun readState(savedInstanceState: Bundle) {
        requestedType = savedInstanceState.getInt(RequestCodes.TYPE)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_select_category, menu)
        val searchItem = menu.findItem(R.id.action_search)
        val searchView = MenuItemCompat.getActionView(searchItem) as SearchView
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Called on every text change. Returning false leaves the default SearchView handling
            // in place.
            override fun onQueryTextChange(query: String?): Boolean {
                applyQuery(query)
                return false
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }
        })
        searchView.setOnCloseListener(object : SearchView.OnCloseListener {
            override fun onClose(): Boolean {
                // Same as applyQuery(null): all rows become visible, and show-all is enabled if it
                // was not yet.
                clearQuery()
                return false
            }
        })
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.new_category -> {
                openNewCategory()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun openNewCategory() {
        // The editor is opened with requestedType, and its result is handled in onActivityResult.
        EditCategoryActivity.startWithType(this, RequestCodes.NEW_CATEGORY_REQUEST_CODE, requestedType)
    }

    private fun loadCategories() {
        // The progress state lasts until the subscription either renders content or shows an
        // error; both paths call showContent first.
        showProgress()
        // showAll picks which service query runs; both are keyed by requestedType.
        val observable = if (showAll) dataProvider.categoryRepository.getCategoriesFiltered(requestedType)
        else dataProvider.categoryRepository.getCategories(requestedType)
        val sub =
                observable
                        .subscribe({
                            showContent()
                            renderCategories(it)
                        }, {
                            showContent()
                            showError(it.message)
                        })
        subscriptions.add(sub)
    }

    override fun onDestroy() {
        // Only holders whose load succeeded hold a bitmap to recycle; empty ones are skipped.
        for ((_, icon) in iconCache) {
            if (icon.value != null) {
                icon.getAs(Bitmap::class.java).recycle()
            }
        }
        // Skips a placeholder that is already recycled, and does nothing if it was never decoded.
        placeholderBitmap?.let { if (!it.isRecycled) {
            it.recycle()
        } }
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCodes.NEW_CATEGORY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // pass further category id
                val returnData = Intent()
                // Falls back to -1 when the editor's result has no category id extra.
                returnData.putExtra(RequestCodes.categoryIdExtra, data.getLongExtra(RequestCodes.EXTRA_CATEGORY_ID, -1))
                // The new category was opened with requestedType as its type, so that value is
                // returned as the type.
                returnData.putExtra(RequestCodes.categoryTypeExtra, requestedType)
                returnData.putExtra(RequestCodes.categoriesChangedExtra, true) // flag that it was newly created
                setResult(Activity.RESULT_OK, returnData)
                finish()
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        // Only requestedType is saved. showAll and the query are not, so a recreated activity
        // starts again with getCategories and no filter.
        outState?.let { it.putInt(RequestCodes.TYPE, requestedType) }
        super.onSaveInstanceState(outState)
    }

    companion object {
        /**
         * The TYPE extra set here is what readExtras reads in onCreate.
         */
        fun start(activity: Activity, requestCode: Int, type: Int) {
            val intent = Intent(activity, SelectCategoryActivity::class.java)
            intent.putExtra(RequestCodes.TYPE, type)
            activity.startActivityForResult(intent, requestCode)
        }

        /**
         * These three codes serve as both the FlaggedValue code and the RecyclerView view type, so
         * they must stay distinct.
         */
        val categoryType: Int = 0

        val subcategoryType: Int = 1

        val showAllType: Int = 2
    }
}
