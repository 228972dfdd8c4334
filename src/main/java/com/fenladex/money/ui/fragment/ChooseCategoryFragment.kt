/*
 * Shows a dialog listing the categories of one type, expense or income as picked in a spinner, and
 * optionally each category's subcategories, then passes the tapped pair to the callback given at
 * creation and dismisses itself. Each spinner selection reloads the list from the category
 * repository and replaces the adapter's rows with the result. Category icons load lazily: the
 * first bind of a row puts an empty holder in the cache and starts an async load, and when it
 * completes the whole list is refreshed so the row rebinds with the bitmap. Loaded icons and the
 * default icon are recycled when the view is destroyed.
 */
package com.fenladex.money.ui.fragment

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.support.v4.util.ArrayMap
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import com.fenladex.money.R
import com.fenladex.money.data.dao.Category
import com.fenladex.money.data.dao.Subcategory
import com.fenladex.money.data.repository.loadIcon
import com.fenladex.money.ui.ObjectHolder
import rx.Subscription

class ChooseCategoryFragment : BaseDialogFragment() {
    /**
     * Invoked by finishWithSelection with the tapped row's pair; when null, a tap only dismisses.
     */
    private var onSelected: ((Pair<Category, Subcategory?>) -> Unit)? = null
    private var recyclerView: RecyclerView? = null
    private var showSubcategories: Boolean = false
    /**
     * Keyed by icon name. An entry exists from the moment its load is requested, and its value
     * stays null until the bitmap arrives, which is how bind tells a pending icon from one never
     * requested.
     */
    private val iconCache = ArrayMap<String, ObjectHolder>()
    /**
     * Decoded on first need and shared by every row without a loaded bitmap of its own.
     */
    private var defaultIcon: Bitmap? = null
    private var categoryTypeSpinner: Spinner? = null
    /**
     * The latest category load, kept so the next load can take it out of subscriptions before
     * adding its own.
     */
    private var categoriesSubscription: Subscription? = null

    companion object {
        /**
         * With addSubcategories true, showCategories adds each category's subcategories as extra
         * rows after it.
         */
        fun newInstance(addSubcategories: Boolean,
                        onSelected: (Pair<Category, Subcategory?>) -> Unit): ChooseCategoryFragment {
            val fragment = ChooseCategoryFragment()
            fragment.onSelected = onSelected
            fragment.showSubcategories = addSubcategories
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_choose_category, container, false)
    }

    /**
     * Holders whose load has not finished have a null value and are skipped. Clearing the cache
     * means a later bind would request its icons again.
     */
    override fun onDestroyView() {
        for (value in iconCache.values) {
            if (value.value != null) {
                value.getAs(Bitmap::class.java).recycle()
            }
        }
        defaultIcon?.let { bmp ->
            if (!bmp.isRecycled) {
                bmp.recycle()
            }
        }
        iconCache.clear()
        defaultIcon = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog.setTitle(R.string.choose_category)

        val progressBar = view.findViewById<View>(R.id.progress_bar)
        val content = view.findViewById<View>(R.id.content)
        setViews(progressBar, content)

        // Position 0 is the expense label and 1 the income label, matching the type codes that
        // loadCategories derives from the position.
        categoryTypeSpinner = view.findViewById(R.id.categories_type) as Spinner
        val context = activity
        val types = arrayOf(getString(R.string.expense_label), getString(R.string.income_label))
        val spinnerAdapter = ArrayAdapter<String>(context, R.layout.fragment_choose_category_item_type,
                android.R.id.text1, types)
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1)
        categoryTypeSpinner!!.adapter = spinnerAdapter
        categoryTypeSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                loadCategories()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }

        recyclerView = view.findViewById(R.id.list) as RecyclerView
        recyclerView!!.layoutManager = LinearLayoutManager(activity)
        recyclerView!!.adapter = ListAdapter()

        // First load, for the spinner's default position 0, which is expense.
        loadCategories()
    }

    private fun finishWithSelection(value:Pair<Category, Subcategory?>) {
        onSelected?.invoke(value)
        dismiss()
    }

    /**
     * Flattens categories into rows: each category as (category, null), then, if showSubcategories
     * is set, one (category, subcategory) row per subcategory. For example, two categories with
     * three and zero subcategories give 1 + 3 + 1 = 5 rows. The list is rebuilt from scratch each
     * time.
     */
    private fun showCategories(categories: List<Category>) {
        val adapter = recyclerView!!.adapter as ListAdapter

        adapter.items.clear()
        for (i in categories) {
            adapter.items.add(Pair(i, null))
            if (showSubcategories) {
                i.subcategories.forEach { adapter.items.add(Pair(i, it)) }
            }
        }

        adapter.notifyDataSetChanged()
    }

    /**
     * The holder is cached before the load starts, so binds that happen while it loads do not
     * request the same icon again. On success the whole adapter is refreshed, since the row's
     * position is not tracked. On error the holder stays empty, so that icon keeps the default
     * image while the cache lives.
     */
    private fun requestIcon(icon: String) {
        val holder = ObjectHolder()
        iconCache.put(icon, holder)
        val subscription = dataManager.loadIcon(icon).subscribe({ bitmap ->
            holder.value = bitmap
            recyclerView!!.adapter!!.notifyDataSetChanged()
        }, {error -> showMessage(error.message)})
        this@ChooseCategoryFragment.subscriptions.add(subscription)
    }

    private fun loadCategories() {
        // spinner position 0 is expense (0), otherwise income (1)
        val type = if (categoryTypeSpinner!!.selectedItemPosition == 0) 0
        else 1

        // Both the success and error paths switch back to the content view.
        showProgressInvisible()
        categoriesSubscription?.let { subscriptions.remove(it) }
        val sub = dataManager.categoryRepository.getCategoriesFiltered(type = type).subscribe(
                { categories ->
                    showContent()
                    showCategories(categories)
                }, { e ->
            showContent()
            showMessage(e.message)
        })
        subscriptions.add(sub)
        categoriesSubscription = sub
    }

    /**
     * A row whose second value is null is a category row; otherwise it is a subcategory row under
     * that category.
     */
    private inner class ListAdapter: RecyclerView.Adapter<CategoryViewHolder>() {
        val items = mutableListOf<Pair<Category, Subcategory?>>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
            val view = LayoutInflater.from(activity).inflate(R.layout.fragment_choose_category_item, parent, false)
            return CategoryViewHolder(view)
        }

        override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int {
            return items.size
        }

    }

    /**
     * After onDestroyView sets defaultIcon to null, the next call decodes the resource again.
     */
    private fun loadDefaultIcon(): Bitmap? {
        if (defaultIcon == null) {
            defaultIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_mock_category)
        }

        return defaultIcon
    }

    private inner class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Views are looked up on every bind rather than kept in the holder. Subcategory rows hide
         * the icon with INVISIBLE, which keeps its space, so their names stay indented. Category
         * rows use the cached bitmap once it has loaded, and the gray-tinted default while it
         * loads or when the category has no icon name.
         */
        fun bind(categoryPair: Pair<Category, Subcategory?>) {
            val nameView = itemView.findViewById(R.id.name) as TextView
            val subcategoryName = itemView.findViewById(R.id.subcategory_name) as TextView
            val iconView = itemView.findViewById(R.id.category_icon) as ImageView

            val category = categoryPair.first
            val subcategory = categoryPair.second
            if (subcategory != null) {
                nameView.visibility = View.GONE
                subcategoryName.visibility = View.VISIBLE
                iconView.visibility = View.INVISIBLE

                subcategoryName.text = subcategory.name
            } else {
                subcategoryName.visibility = View.GONE
                nameView.visibility = View.VISIBLE
                iconView.visibility = View.VISIBLE

                nameView.text = category.name

                val icon = category.icon
                if (icon != null) {
                    val holder = iconCache[icon]
                    if (holder == null) {
                        // The first bind starts the load and shows the default icon; the row is
                        // bound again when the bitmap arrives.
                        requestIcon(icon)
                        val defaultDrawable = BitmapDrawable(resources, loadDefaultIcon())
                        defaultDrawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)
                        iconView.setImageDrawable(defaultDrawable)
                    } else {
                        // A holder with a null value means its load is still pending or has
                        // failed.
                        var bitmap: Bitmap? = if (holder.value != null) {
                            holder.getAs(Bitmap::class.java)
                        } else {
                            loadDefaultIcon()
                        }

                        val bitmapDrawable = BitmapDrawable(resources, bitmap)
                        bitmapDrawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)
                        iconView.setImageDrawable(bitmapDrawable)
                    }
                } else {
                    val bitmapDrawable = BitmapDrawable(resources, loadDefaultIcon())
                    bitmapDrawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)
                    iconView.setImageDrawable(bitmapDrawable)
                }
            }

            val listItem = itemView.findViewById<View>(R.id.list_item)
            // The listener is set on every bind, so a recycled view always selects the pair it
            // currently shows.
            listItem.setOnClickListener { finishWithSelection(categoryPair) }
        }
    }
}
