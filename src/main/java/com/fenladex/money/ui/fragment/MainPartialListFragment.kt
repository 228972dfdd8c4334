/*
 * Shows the navigation sections as a vertical list of icons and highlights the currently selected
 * one. onViewCreated builds a fixed list of drawer items and attaches the adapter. Each bind
 * decodes the icon bitmap lazily, tinting it with the primary colour when its section matches the
 * selected one and gray otherwise, and sends taps to the hosting activity. The selection is saved
 * under the "section" key and restored in onViewStateRestored through setSection. onDestroyView
 * recycles the decoded bitmaps.
 */
package com.fenladex.money.ui.fragment

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.fenladex.money.R
import com.fenladex.money.ui.NavigationSection
import com.fenladex.money.ui.activity.MainActivity

class MainPartialListFragment : BaseFragment() {

    /**
     * Read directly by the adapter, so list order is display order.
     */
    private val items = arrayListOf<DrawerItem>()
    /**
     * Null means no row is highlighted. Each item's section is compared against this value.
     */
    private var section: NavigationSection? = null

    private var recyclerView: RecyclerView? = null

    /**
     * Needs recyclerView and its adapter, which onViewCreated sets; calling earlier throws on the
     * !! dereference. Rebinding every row moves the highlight, and loadDrawables then decodes any
     * missing state on demand.
     */
    fun setSection(section: NavigationSection) {
        this.section = section
        recyclerView!!.adapter!!.notifyDataSetChanged()
    }

    /**
     * Throws ClassCastException if the host activity is not a MainActivity.
     */
    private fun findMainActivity(): MainActivity = activity as MainActivity

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_main_partial_list, container, false)
    }

    /**
     * Recycles each decoded bitmap that is not already recycled, then nulls that drawable so a
     * later bind decodes a fresh one.
     */
    override fun onDestroyView() {
        for (drawerItem in items) {
            val activeDrawable = drawerItem.getActiveDrawable()
            if (activeDrawable != null) {
                if (!activeDrawable.getBitmap()!!.isRecycled()) {
                    activeDrawable.getBitmap()!!.recycle()
                    drawerItem.setActiveDrawable(null)
                }
            }

            val inactiveDrawable = drawerItem.getInactiveDrawable()
            if (inactiveDrawable != null) {
                if (!inactiveDrawable.getBitmap()!!.isRecycled()) {
                    inactiveDrawable.getBitmap()!!.recycle()
                    drawerItem.setInactiveDrawable(null)
                }
            }
        }

        super.onDestroyView()
    }

    /**
     * Only the enum name is stored. Nothing is written while no section is selected.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        if (section != null) {
            outState!!.putString("section", section!!.name)
        }

        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super<BaseFragment>.onViewCreated(view, savedInstanceState)

        recyclerView = view!!.findViewById(R.id.list) as RecyclerView
        recyclerView!!.setLayoutManager(LinearLayoutManager(activity))

        val adapter = ItemAdapter()

        // Cleared first so that a recreated view does not append a second copy of the eleven
        // entries.
        items.clear()
        items.add(DrawerItem(NavigationSection.HOME, R.drawable.ic_drawer_home))
        items.add(DrawerItem(NavigationSection.ACCOUNTS, R.drawable.ic_drawer_accounts))
        items.add(DrawerItem(NavigationSection.CATEGORIES, R.drawable.ic_drawer_categories))
        items.add(DrawerItem(NavigationSection.TAGS, R.drawable.ic_drawer_tags))
        items.add(DrawerItem(NavigationSection.TRANSACTIONS, R.drawable.ic_drawer_transactions))
        items.add(DrawerItem(NavigationSection.BUDGET, R.drawable.ic_drawer_budget))
        items.add(DrawerItem(NavigationSection.DEBTS, R.drawable.ic_drawer_debts))
        items.add(DrawerItem(NavigationSection.REPORTS, R.drawable.ic_drawer_reports))
        items.add(DrawerItem(NavigationSection.SYNC, R.drawable.ic_drawer_sync))
        items.add(DrawerItem(NavigationSection.SETTINGS, R.drawable.ic_drawer_settings))
        items.add(DrawerItem(NavigationSection.DONATION, R.drawable.ic_drawer_donation))

        // Attached after the list is filled, so the first layout already sees every item.
        recyclerView!!.setAdapter(adapter)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super<BaseFragment>.onViewStateRestored(savedInstanceState)

        if (savedInstanceState != null) {
            val sectionName = savedInstanceState.getString("section")
            // If no section comes back for the stored name, the current selection stays unchanged.
            val section = NavigationSection.finder.fromName(sectionName)
            if (section != null) {
                setSection(section)
            }
        }
    }

    private inner class ItemAdapter : RecyclerView.Adapter<ItemViewHolder>() {
        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            val item = items[position]
            holder.bind(item)
        }

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val view = LayoutInflater.from(activity).inflate(R.layout.fragment_main_partial_list_item, parent, false)
            return ItemViewHolder(view)
        }
    }

    private inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        public fun bind(item: DrawerItem) {
            // Runs before the drawable is picked so the state needed for this row exists. For
            // example, with ACCOUNTS selected, binding HOME decodes only its gray copy.
            item.loadDrawables()

            val icon = itemView.findViewById(R.id.icon) as ImageView
            if (item.getSection() == section) {
                // set active state
                icon.setImageDrawable(item.getActiveDrawable())
                itemView.findViewById<View>(R.id.active_marker).setBackgroundResource(R.drawable.bg_partial_item_active)
            } else {
                // set inactive state
                icon.setImageDrawable(item.getInactiveDrawable())
                itemView.findViewById<View>(R.id.active_marker).setBackgroundDrawable(null)
            }

            // Replaced on each bind and captures this item, so a recycled row opens the section it
            // currently shows.
            itemView.findViewById<View>(R.id.list_item).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    findMainActivity().showSection(item.getSection())
                }
            })
        }
    }

    /**
     * Holds up to two separately decoded copies of one icon, one for each highlight state. Both
     * copies can exist once the selection has moved.
     */
    private inner class DrawerItem(private val section: NavigationSection, private val iconResId: Int) {
        private var inactiveDrawable: BitmapDrawable? = null
        private var activeDrawable: BitmapDrawable? = null

        public fun getInactiveDrawable() = inactiveDrawable

        public fun setInactiveDrawable(d: BitmapDrawable?) {
            inactiveDrawable = d
        }

        public fun getActiveDrawable() = activeDrawable

        public fun setActiveDrawable(d: BitmapDrawable?) {
            activeDrawable = d
        }

        public fun loadDrawables() {
            // Exactly one branch runs per call, and a copy that already exists is not decoded
            // again until onDestroyView clears it.
            if (section == this@MainPartialListFragment.section) {
                if (activeDrawable == null) {
                    activeDrawable = BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), iconResId))
                    // SRC_ATOP recolours only the opaque pixels and keeps the icon's transparency.
                    activeDrawable!!.setColorFilter(getResources().getColor(R.color.color_primary), PorterDuff.Mode.SRC_ATOP)
                }
            }
            if (section != this@MainPartialListFragment.section) {
                if (inactiveDrawable == null) {
                    inactiveDrawable = BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), iconResId))
                    inactiveDrawable!!.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)
                }
            }
        }

        public fun getSection(): NavigationSection = section
    }
}
