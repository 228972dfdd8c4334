/*
 * Backs a drag-and-drop list of home screen units, built on the draglistview DragItemAdapter,
 * where each row shows a unit's icon, title and a show checkbox. Ticking or unticking a box sets
 * the unit's shown flag in memory and writes the matching visibility flag into the app
 * preferences, chosen by comparing the unit's key with the RequestCodes unit keys. Row order lives
 * in the adapter's item list; this adapter itself writes only the shown flags.
 */
package com.fenladex.money.ui.widget.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.ui.RequestCodes
import com.woxthebox.draglistview.DragItemAdapter

class HomeSettingsAdapter(list: List<HomeUnitInfo>) : DragItemAdapter<HomeUnitInfo, HomeSettingsAdapter.SettingsViewHolder>() {
    /**
     * Passed to every view holder as the id of the view that acts as the drag handle.
     */
    private val dragHandleId: Int = R.id.drag_area

    init {
        // Stable ids come from getItemId, so each HomeUnitInfo id must be unique in the list.
        setHasStableIds(true)
        itemList = list
    }

    private fun setUnitShown(unit: HomeUnitInfo, shown: Boolean) {
        unit.shown = shown
        val preferences = MoneyApp.getInstance().appPreferences
        val key = unit.key
        // Keys are matched against the RequestCodes unit keys. An unmatched key changes only
        // unit.shown in memory and saves nothing.
        if (key == RequestCodes.accountsUnitKey()) {
            preferences.isAccountsUnitShown = shown
        } else if (key == RequestCodes.debtsUnitKey()) {
            preferences.isDebtsUnitShown = shown
        } else if (key == RequestCodes.balanceUnitKey()) {
            preferences.isBalanceUnitShown = shown
        } else if (key == RequestCodes.budgetUnitKey()) {
            preferences.isBudgetUnitShown = shown
        } else if (key == RequestCodes.transactionsUnitKey()) {
            preferences.isTransactionsUnitShown = shown
        } else if (key == RequestCodes.categoriesUnitKey()) {
            preferences.isCategoriesUnitShown = shown
        } else if (key == RequestCodes.tagsUnitKey()) {
            preferences.isTagsUnitShown = shown
        } else if (key == RequestCodes.reportsUnitKey()) {
            preferences.isReportsUnitShown = shown
        } else if (key == RequestCodes.summaryUnitKey()) {
            preferences.isBudgetSummaryUnitShown = shown
        } else if (key == RequestCodes.chartUnitKey()) {
            preferences.isChartUnitShown = shown
        } else if (key == RequestCodes.patternsUnitKey()) {
            preferences.isPatternsUnitShown = shown
        }
    }

    override fun getItemId(position: Int): Long {
        // Returns the unit's own id as the stable id, so a unit keeps its id when dragged to a new
        // position.
        return mItemList.get(position).id
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingsViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.activity_home_settings_list_item, parent, false)
        return SettingsViewHolder(view)
    }

    override fun onBindViewHolder(holder: SettingsViewHolder, position: Int) {
        // The base adapter's binding runs first; the unit's own data is bound after it.
        super.onBindViewHolder(holder, position)
        val unit = itemList.get(position)
        holder.bindUnit(unit)
    }

    inner class SettingsViewHolder(itemView: View) : DragItemAdapter.ViewHolder(itemView, dragHandleId, false) {
        fun bindUnit(unitInfo: HomeUnitInfo) {
            val icon = itemView.findViewById<ImageView>(R.id.icon)
            icon.setImageResource(unitInfo.iconResId)
            val name = itemView.findViewById<TextView>(R.id.name)
            name.text = unitInfo.titleText
            val showCheckBox = itemView.findViewById<CheckBox>(R.id.show)
            // Holders are recycled, so the previous unit's listener is removed before setChecked;
            // otherwise setting the new state would write it to the old unit's preference.
            showCheckBox.setOnCheckedChangeListener(null)
            showCheckBox.setChecked(unitInfo.shown)
            // The new listener closes over this unitInfo, so each toggle updates the unit
            // currently shown in the row.
            showCheckBox.setOnCheckedChangeListener({ compoundButton, isChecked -> setUnitShown(unitInfo, isChecked) })
        }
    }
}
