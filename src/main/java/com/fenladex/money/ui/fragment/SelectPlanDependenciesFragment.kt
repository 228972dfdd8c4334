/*
 * A dialog that lets the user pick categories, their subcategories or tags, check them one by one
 * or all at once, and report each checked item to a listener by its type. A spinner chooses
 * between categories and tags; each choice runs a repository request whose result is flattened
 * into the adapter's list of FlaggedValue items, whose code is also the row's view type. The
 * select-all flag `selected`, the adapter's item list and the icon cache are shared state, and
 * every change to them ends in a full list refresh. The listener must be set through newInstance
 * before the dialog is used. The RecyclerView and its adapter must exist before any load result
 * arrives.
 */
package com.fenladex.money.ui.fragment

import android.graphics.Bitmap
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
import com.fenladex.money.data.dao.Tag
import com.fenladex.money.data.repository.loadIcon
import com.fenladex.money.ui.FlaggedValue

class SelectPlanDependenciesFragment : BaseDialogFragment() {
    companion object {
        // list item view types
        private val CATEGORY_TYPE = 0
        private var SUBCATEGORY_TYPE = 1
        private var TAG_TYPE = 2

        /**
         * The listener is stored only in a field of this instance, not in the argument bundle, so
         * callers must pass it here.
         */
        fun newInstance(planDependenciesListener: PlanDependenciesListener) =
                SelectPlanDependenciesFragment().apply { setListener(planDependenciesListener) }

    }

    private var listener: PlanDependenciesListener? = null
    private var recyclerView: RecyclerView? = null
    private var selectionIcon: ImageView? = null
    /**
     * State of the select-all box. It is cleared whenever the list is repopulated or any item is
     * unchecked, and only toggleSelectAll sets it to true.
     */
    private var selected = false
    /**
     * Maps an icon name to its holder. A holder whose bitmap is still null means the load is in
     * flight or has failed, and no new request is made for that name.
     */
    private val bitmapCache = ArrayMap<String, IconHolder>()

    private inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindCategory(item: FlaggedValue) {
            val category = item.value as Category
            val name = itemView.findViewById(R.id.name) as TextView
            name.text = category.name
            name.visibility = View.VISIBLE
            itemView.findViewById<View>(R.id.subcategory_name).visibility = View.GONE
            val icon = itemView.findViewById(R.id.icon) as ImageView
            icon.visibility = View.VISIBLE
            // The placeholder is set first so a recycled row never keeps the previous row's icon
            // while this one is missing or loading.
            icon.setImageResource(R.drawable.ic_mock_icon)
            val iconName = category.icon
            if (iconName != null) {
                val holder = bitmapCache[iconName]
                // The first bind of a name starts the load, and loadIcon puts a holder in the
                // cache at once. Later binds that find the holder but no bitmap keep the
                // placeholder. Once the bitmap arrives the list is refreshed, and the rebind takes
                // the else-if branch.
                if (holder == null) {
                    loadIcon(iconName)
                } else if (holder.bitmap != null) {
                    // Each bind wraps the shared cached bitmap in a new drawable. The gray
                    // SRC_ATOP filter keeps the icon's alpha shape and replaces its colours with
                    // gray.
                    val drawable = BitmapDrawable(resources, holder.bitmap)
                    drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)
                    icon.setImageDrawable(drawable)
                }
            }
            val selectionView = itemView.findViewById(R.id.selection) as ImageView
            selectionView.setImageResource(if (item.isSelected) R.drawable.ic_checked_primary_24dp else R.drawable.ic_unchecked_primary_24dp)
            itemView.findViewById<View>(R.id.list_item).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The FlaggedValue is flipped in place. The adapter holds these same objects,
                    // so the new state survives rebinds and is what confirmSelection later reads.
                    item.setSelected(!item.isSelected)
                    updateSelection(item.isSelected)
                }
            })
        }

        fun bindSubcategory(item: FlaggedValue) {
            val subcategory = item.value as Subcategory
            itemView.findViewById<View>(R.id.name).visibility = View.GONE
            //just show empty space
            itemView.findViewById<View>(R.id.icon).visibility = View.INVISIBLE
            // Rows are recycled across types, so every bind sets the visibility of name,
            // subcategory_name and icon again.
            val name = itemView.findViewById(R.id.subcategory_name) as TextView
            name.text = subcategory.name
            name.visibility = View.VISIBLE
            val selectionView = itemView.findViewById(R.id.selection) as ImageView
            selectionView.setImageResource(if (item.isSelected) R.drawable.ic_checked_primary_24dp else R.drawable.ic_unchecked_primary_24dp)
            itemView.findViewById<View>(R.id.list_item).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    item.setSelected(!item.isSelected)
                    updateSelection(item.isSelected)
                }
            })
        }

        fun bindTag(item: FlaggedValue) {
            val tag = item.value as Tag
            val name = itemView.findViewById(R.id.name) as TextView
            name.text = tag.name
            name.visibility = View.VISIBLE
            itemView.findViewById<View>(R.id.subcategory_name).visibility = View.GONE
            val icon = itemView.findViewById(R.id.icon) as ImageView
            icon.visibility = View.VISIBLE
            icon.setImageResource(R.drawable.ic_tags)
            val selectionView = itemView.findViewById(R.id.selection) as ImageView
            selectionView.setImageResource(if (item.isSelected) R.drawable.ic_checked_primary_24dp else R.drawable.ic_unchecked_primary_24dp)
            itemView.findViewById<View>(R.id.list_item).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    item.setSelected(!item.isSelected)
                    updateSelection(item.isSelected)
                }
            })
        }

    }

    private inner class ListAdapter : RecyclerView.Adapter<ItemViewHolder>() {
        private val items = ArrayList<FlaggedValue>()

        /**
         * Returns the live list. The populate methods and toggleSelectAll change it directly and
         * must call notifyDataSetChanged afterwards.
         */
        fun getItems() = items

        /**
         * All three types share one layout, so viewType is not used here.
         */
        fun createItemViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val view = LayoutInflater.from(activity).inflate(R.layout.fragment_select_plan_dependencies_item, parent, false)
            return ItemViewHolder(view)
        }

        fun bindItem(holder: ItemViewHolder, position: Int) {
            val item = items[position]
            // A code other than the three constants binds nothing, and the row keeps whatever a
            // recycled holder showed before.
            when (getItemViewType(position)) {
                CATEGORY_TYPE -> holder.bindCategory(item)
                SUBCATEGORY_TYPE -> holder.bindSubcategory(item)
                TAG_TYPE -> holder.bindTag(item)
            }
        }

        override fun getItemCount() = items.size

        /**
         * The item's code doubles as the view type, for example 1 for a subcategory row.
         */
        override fun getItemViewType(position: Int) = items[position].code

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) = bindItem(holder, position)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = createItemViewHolder(parent, viewType)
    }

    /**
     * Pushes the new select-all state to every item, subcategories included. For example, with all
     * items unchecked, the first tap checks all and a second tap unchecks all.
     */
    private fun toggleSelectAll() {
        selected = !selected
        updateSelectionIcon()
        val adapter = recyclerView!!.adapter as ListAdapter
        for (item in adapter.getItems()) {
            item.setSelected(selected)
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Unchecking any item clears the select-all box, while checking one leaves it as it is. The
     * full refresh redraws the tapped row's check mark.
     */
    private fun updateSelection(value: Boolean) {
        if (!value) {
            selected = false
            updateSelectionIcon()
        }
        if (recyclerView != null) {
            val adapter = recyclerView!!.adapter
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Checked items are collected first and then reported in list order. A checked category and
     * its checked subcategories are each reported separately. If no listener is set, nothing is
     * reported, but the dialog still closes.
     */
    private fun confirmSelection() {
        val adapter = recyclerView!!.adapter as ListAdapter
        val selectedItems = ArrayList<FlaggedValue>()
        for (item in adapter.getItems()) {
            if (item.isSelected) {
                selectedItems.add(item)
            }
        }
        for (item in selectedItems) {
            val code = item.code
            if (code == CATEGORY_TYPE) {
                listener?.onCategorySelected(item.value as Category)
            } else if (code == SUBCATEGORY_TYPE) {
                listener?.onSubcategorySelected(item.value as Subcategory)
            } else if (code == TAG_TYPE) {
                listener?.onTagSelected(item.value as Tag)
            }
        }
        dismiss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog.setTitle(R.string.add_dependency)

        setViews(view.findViewById(R.id.progress_bar), view.findViewById(R.id.content))

        val spinner = view.findViewById(R.id.type) as Spinner
        // The spinner's two entries match positions 0 and 1 in onItemSelected, so their order must
        // stay in line with that when.
        val adapter = ArrayAdapter(activity, R.layout.fragment_select_plan_dependencies_item_type,
                android.R.id.text1,
                arrayOf(getString(R.string.category_label), getString(R.string.tag_label)))
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_1)
        spinner.adapter = adapter
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                when (position) {
                    0 -> loadCategories()
                    1 -> loadTags()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }

        view.findViewById<View>(R.id.cancel_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })
        view.findViewById<View>(R.id.ok_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                confirmSelection()
            }
        })
        recyclerView = view.findViewById(R.id.list) as RecyclerView
        recyclerView!!.layoutManager = LinearLayoutManager(activity)
        // The adapter has to be attached before any load finishes, since the populate methods and
        // toggleSelectAll cast it with `!!`.
        recyclerView!!.adapter = ListAdapter()

        // The cast allows null; when the view is absent, updateSelectionIcon does nothing.
        selectionIcon = view.findViewById(R.id.selection) as ImageView?
        updateSelectionIcon()
        view.findViewById<View>(R.id.selection_container).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                toggleSelectAll()
            }
        })
        // Categories are loaded at start, matching the spinner's first entry.
        loadCategories()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_select_plan_dependencies, container, false)
    }

    override fun onDestroyView() {
        // Recycles every loaded bitmap; holders still loading have a null bitmap and are skipped.
        // Clearing the map makes a new view start with an empty cache.
        for ((_, value) in bitmapCache) {
            if (value.bitmap != null) {
                value.bitmap!!.recycle()
            }
        }
        bitmapCache.clear()
        super.onDestroyView()
    }

    private fun updateSelectionIcon() {
        selectionIcon?.setImageResource(if (selected) R.drawable.ic_checked_primary_24dp else R.drawable.ic_unchecked_primary_24dp)
    }

    /**
     * The holder goes into the cache before subscribing. On error it stays there with a null
     * bitmap, so that name is not requested again and its rows keep the placeholder.
     */
    private fun loadIcon(icon: String) {
        val holder = IconHolder()
        bitmapCache[icon] = holder
        subscriptions.add(dataManager.loadIcon(icon).subscribe({ bitmap ->
            holder.bitmap = bitmap
            // The whole list is refreshed because several categories may share the same icon name.
            recyclerView!!.adapter!!.notifyDataSetChanged()
        }, { throwable ->
            showMessage(throwable.message)
        }))
    }

    /**
     * Flattens each category followed by its subcategories. For example, Food[Groceries, Cafe] and
     * Transport[] give the rows Food, Groceries, Cafe, Transport. The old list and the select-all
     * state are discarded first.
     */
    private fun populateCategories(categories: List<Category>) {
        val adapter = recyclerView!!.adapter as ListAdapter
        adapter.getItems().clear()
        selected = false
        updateSelectionIcon()
        for (category in categories) {
            adapter.getItems().add(FlaggedValue(CATEGORY_TYPE, category))
            for (subcategory in category.subcategories) {
                adapter.getItems().add(FlaggedValue(SUBCATEGORY_TYPE, subcategory))
            }
        }
        adapter.notifyDataSetChanged()
    }

    private fun loadCategories() {
        // The progress view is shown first, and both the success and error paths return to the
        // content view.
        showProgressInvisible()
        subscriptions.add(dataManager.categoryRepository.getCategories(0)
                .subscribe({ categories ->
                    showContent()
                    populateCategories(categories)
                }, { throwable ->
                    showContent()
                    showMessage(throwable.message)
                }))
    }

    private fun loadTags() {
        showProgressInvisible()
        subscriptions.add(dataManager.tagRepository.getTags().subscribe({ tags ->
            showContent()
            populateTags(tags)
        }, { throwable ->
            showContent()
            showMessage(throwable.message)
        }))
    }

    /**
     * Tags are flat, one row per tag, and replace whatever list was shown before.
     */
    private fun populateTags(tags: List<Tag>) {
        val adapter = recyclerView!!.adapter as ListAdapter
        adapter.getItems().clear()
        selected = false
        updateSelectionIcon()
        for (tag in tags) {
            adapter.getItems().add(FlaggedValue(TAG_TYPE, tag))
        }
        adapter.notifyDataSetChanged()
    }

    fun setListener(listener: PlanDependenciesListener) {
        this.listener = listener
    }

    /**
     * Called once per checked item from confirmSelection, with the callback chosen by the item's
     * code.
     */
    interface PlanDependenciesListener {
        fun onCategorySelected(category: Category)

        fun onSubcategorySelected(subcategory: Subcategory)

        fun onTagSelected(tag: Tag)
    }

    /**
     * A mutable box, so the load callback can fill in the entry that is already in the cache.
     */
    private class IconHolder {
        var bitmap: Bitmap? = null
    }
}
