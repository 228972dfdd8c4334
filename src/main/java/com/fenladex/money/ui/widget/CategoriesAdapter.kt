/*
 * Adapts Category objects to a drag-sortable list, with each row showing the name and an icon
 * tinted gray. Icons are loaded asynchronously by name through the activity's dataProvider and
 * kept in iconCache, one ObjectHolder per name. A holder's value stays null until its bitmap
 * arrives, and rows bound before then use a placeholder that is decoded once and shared. The
 * activity owns the load subscriptions and shows load errors, and recycleBitmaps frees every
 * cached bitmap and the placeholder once the rows are no longer shown.
 */
package com.fenladex.money.ui.widget

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.support.v4.util.ArrayMap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.fenladex.money.R
import com.fenladex.money.data.dao.Category
import com.fenladex.money.data.repository.loadIcon
import com.fenladex.money.ui.ObjectHolder
import com.fenladex.money.ui.activity.SortingCategoriesActivity
import com.woxthebox.draglistview.DragItemAdapter

class CategoriesAdapter(private val activity: SortingCategoriesActivity) : DragItemAdapter<Category, CategoriesAdapter.CategoryViewHolder>() {

    private val dragAreaId = R.id.drag_area
    /**
     * An entry with a null value means the load for that name is still running or has failed.
     */
    private val iconCache = ArrayMap<String, ObjectHolder>()
    private var placeholderBitmap: Bitmap? = null

    init {
        setHasStableIds(true)
    }

    fun recycleBitmaps() {
        for ((_, holder) in iconCache) {
            if (holder.value != null) {
                holder.getAs(Bitmap::class.java).recycle()
            }
        }
        // The isRecycled check keeps a second call from recycling the placeholder again.
        if (placeholderBitmap != null && !placeholderBitmap!!.isRecycled) {
            placeholderBitmap!!.recycle()
        }
    }

    private fun loadIcon(name: String) {
        val holder = ObjectHolder()
        // The holder goes into the cache before subscribing, so later binds of the same name find
        // it and start no second load.
        iconCache.put(name, holder)
        val subscription = activity.dataProvider.loadIcon(name)
            .subscribe(
                { bitmap ->
                    holder.value = bitmap
                    // The whole list is rebound, which replaces the placeholder in every row that
                    // uses this name.
                    notifyDataSetChanged()
                },
                { throwable -> activity.showMessage(throwable.message) })
        activity.subscriptions.add(subscription)
    }

    private val placeHolder: Bitmap?
        get() {
            // The placeholder is decoded on first use only, and all rows share this one bitmap.
            if (placeholderBitmap == null) {
                placeholderBitmap = BitmapFactory.decodeResource(activity.resources, R.drawable.ic_mock_category)
            }
            return placeholderBitmap
        }

    override fun getItemId(position: Int): Long {
        val category = mItemList[position]
        // Every category in the list must have a non-null id, otherwise this throws.
        return category.id!!.toLong()
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val category = itemList[position]
        holder.bind(category)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.activity_sorting_categories_list_item, parent, false)
        return CategoryViewHolder(view)
    }

    inner class CategoryViewHolder(itemView: View) : DragItemAdapter.ViewHolder(itemView, dragAreaId, false) {

        fun bind(category: Category) {
            bindIcon(category)
            itemView.findViewById<TextView>(R.id.name).text = category.name
        }

        private fun bindIcon(category: Category) {
            val name = category.icon

            if (name != null) {
                var holder: ObjectHolder? = iconCache[name]
                // The first bind of a name starts the load and shows the placeholder. The icon is
                // set when notifyDataSetChanged rebinds the row.
                if (holder == null) {
                    loadIcon(name)
                    val placeholderDrawable = BitmapDrawable(activity.resources, placeHolder)
                    placeholderDrawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)
                    itemView.findViewById<ImageView>(R.id.icon).setImageDrawable(placeholderDrawable)
                } else {
                    val bitmap = if (holder.value != null)
                        holder.getAs(Bitmap::class.java)
                    else
                        placeHolder
                    val bitmapDrawable = BitmapDrawable(activity.resources, bitmap)
                    bitmapDrawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)
                    itemView.findViewById<ImageView>(R.id.icon).setImageDrawable(bitmapDrawable)
                }
            } else {
                // A category without an icon name starts no load and always gets the placeholder.
                val bitmapDrawable = BitmapDrawable(activity.resources, placeHolder)
                bitmapDrawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)
                itemView.findViewById<ImageView>(R.id.icon).setImageDrawable(bitmapDrawable)
            }
        }
    }

}
