/*
 * A dialog that shows icon names in expandable groups and returns the tapped name through the
 * callback set by setOnIconSelected. When the view is created, loadIconGroups fetches IconGroups
 * from dataManager and hands the group list and the per-group name lists to the adapter. Bitmaps
 * are loaded lazily. The first time a child row is drawn, loadIcon stores an empty ObjectHolder in
 * iconCache and starts a fetch. When the bitmap arrives, the whole list is redrawn so the row can
 * read it from the cache. onDestroyView recycles the cached bitmaps and empties the cache.
 */
package com.fenladex.money.ui.fragment

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.support.v4.util.ArrayMap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView
import com.fenladex.money.R
import com.fenladex.money.data.model.IconGroups
import com.fenladex.money.data.repository.getIconGroups
import com.fenladex.money.data.repository.loadIcon
import com.fenladex.money.ui.ObjectHolder
import rx.functions.Action1

class ChooseIconFragment : BaseDialogFragment() {
    private var onIconSelected:((String)->Unit)? = null

    private var expandableList:ExpandableListView? = null

    /**
     * Keyed by icon name. An entry whose value is null means the load is still pending or has
     * failed. Because the entry exists before the load finishes, each name is fetched at most once
     * per view.
     */
    private val iconCache = ArrayMap<String, ObjectHolder>()

    private inner class ListAdapter: BaseExpandableListAdapter() {
        // In each pair, first is the key into childrenByGroup and second is the title shown on the
        // group row.
        private val groups = ArrayList<Pair<String, String>>()
        private var childrenByGroup: Map<String, List<String>> = emptyMap()

        fun setChildrenMap(map:Map<String, List<String>>) {
            childrenByGroup = map
        }

        fun getGroupItem(groupPosition:Int):Pair<String, String> {
            return groups[groupPosition]
        }

        // A group with no entry in the map yields an empty name. getChildrenCount reports 0
        // children for such a group, so this case is not normally reached.
        fun getChildItem(groupPosition: Int, childPosition: Int):String {
            val group = groups[groupPosition]
            val children = childrenByGroup[group.first]
            return if (children == null) "" else children[childPosition]
        }

        override fun getChild(groupPosition: Int, childPosition: Int): Any? {
            return getChildItem(groupPosition, childPosition)
        }

        override fun getChildrenCount(groupPosition: Int): Int {
            val group = groups[groupPosition]
            val children = childrenByGroup[group.first]
            return children?.size ?: 0
        }

        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View? {
            // convertView may be a recycled row, so both branches set the visibility of the
            // spinner and of the icon explicitly.
            val view = convertView?:View.inflate(parent.context, R.layout.fragment_choose_icon_item, null)
            val icon = getChildItem(groupPosition, childPosition)
            val holder = iconCache.get(icon)
            // Only the very first draw of a name shows the spinner. Later draws find the holder,
            // and while its value is still null they show the mock icon instead.
            if (holder == null) {
                loadIcon(icon)

                view.findViewById<View>(R.id.icon_progress).visibility = View.VISIBLE
                view.findViewById<View>(R.id.icon).visibility = View.INVISIBLE
            } else {
                view.findViewById<View>(R.id.icon_progress).visibility = View.GONE
                val iconView = view.findViewById(R.id.icon) as ImageView
                iconView.visibility = View.VISIBLE
                if (holder.value != null) {
                    val drawable = BitmapDrawable(resources, holder.getAs(Bitmap::class.java))
                    // SRC_ATOP keeps the bitmap's alpha and paints its visible pixels gray.
                    drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)
                    iconView.setImageDrawable(drawable)
                } else {
                    iconView.setImageResource(R.drawable.ic_mock_icon)
                }

            }
            val textView = view.findViewById(R.id.list_item) as TextView
            textView.text = icon

            return view
        }

        // Ids are plain positions, which matches hasStableIds returning false.
        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            return childPosition.toLong()
        }

        override fun getGroup(groupPosition: Int): Any? {
            return getGroupItem(groupPosition)
        }

        override fun getGroupCount(): Int {
            return groups.size
        }

        override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }

        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View? {
            val view = convertView?:View.inflate(parent.context, R.layout.fragment_choose_icon_group, null)
            val group = getGroupItem(groupPosition)
            val textView = view.findViewById(android.R.id.text1) as TextView
            textView.text = group.second

            return view
        }

        fun getGroups(): ArrayList<Pair<String, String>> {
            return groups
        }

        override fun hasStableIds(): Boolean {
            return false
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return true
        }

    }

    /**
     * The group list is replaced in place, while the child map is swapped as a reference;
     * notifyDataSetChanged then redraws every row.
     */
    private fun showIconGroups(iconGroups:IconGroups) {
        val adapter = expandableList!!.expandableListAdapter as ChooseIconFragment.ListAdapter
        adapter.getGroups().clear()
        adapter.getGroups().addAll(iconGroups.groups)
        adapter.setChildrenMap(iconGroups.icons)
        adapter.notifyDataSetChanged()
    }

    private fun confirmIcon(icon:String) {
        onIconSelected?.invoke(icon)
        dismiss()
    }

    /**
     * The holder is cached before subscribing, so further getChildView calls during the fetch do
     * not start a second load. On success every visible row is redrawn. On failure only a message
     * is shown and the holder stays null.
     */
    private fun loadIcon(name:String) {
        val holder = ObjectHolder()
        iconCache.put(name, holder)
        val subscription = dataManager.loadIcon(name).subscribe(Action1<Bitmap> {
            holder.value = it
            (expandableList!!.expandableListAdapter as ListAdapter).notifyDataSetChanged()
        }, Action1<Throwable> {
            showMessage(it.message)
        })
        subscriptions.add(subscription)
    }

    private fun loadIconGroups() {
        showProgress()
        val subscription = dataManager.getIconGroups().subscribe(
Action1<IconGroups> { r ->
            showContent()
            showIconGroups(r)
        }, Action1<Throwable> {
            showContent()
            showMessage(it.message)
        })
        subscriptions.add(subscription)
    }

    fun setOnIconSelected(listener:((String)->Unit)?) {
        onIconSelected = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_choose_icon, container, false)
    }

    /**
     * Bitmaps are recycled before the cache is cleared, and clearing it makes a recreated view
     * fetch every icon again.
     */
    override fun onDestroyView() {
        iconCache.entries.forEach{ (_, holder) ->
            if (holder.value != null) {
                holder.getAs(Bitmap::class.java).recycle()
            }
        }
        iconCache.clear()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dialog.setTitle(R.string.category_icon)

        expandableList = view.findViewById(R.id.list) as ExpandableListView
        expandableList!!.setAdapter(ListAdapter())
        // The clicked name is read back through the adapter's getChild. Returning true marks the
        // click as handled.
        expandableList!!.setOnChildClickListener { parent, v, groupPosition, childPosition, id ->
            val icon = parent.expandableListAdapter.getChild(groupPosition, childPosition) as String
            confirmIcon(icon)
            true
        }
        setViews(view.findViewById(R.id.progress_bar), expandableList!!)

        loadIconGroups()
    }

    companion object {
        fun create():ChooseIconFragment  {
            return ChooseIconFragment()
        }
    }
}
