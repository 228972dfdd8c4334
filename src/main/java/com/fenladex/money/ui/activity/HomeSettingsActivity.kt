/*
 * Lists the nine home units in a drag list. Each unit is built with an index, its key from
 * RequestCodes, an icon, a title and its shown flag from the preferences. The units are added to a
 * BlockOrderer in the home screen's own order, then sorted by the stored unit order and handed to
 * HomeSettingsAdapter. When a drag ends at a new position, saveOrder reads the adapter's current
 * list and stores its keys as the new order, so the saved order always follows what the list
 * shows.
 */
package com.fenladex.money.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.widget.home.BlockOrderer
import com.fenladex.money.ui.widget.home.HomeSettingsAdapter
import com.fenladex.money.ui.widget.home.HomeUnitInfo
import com.woxthebox.draglistview.DragListView

/**
 * Turns the home units on and off and puts them in order. Each checkbox is saved as it changes,
 * the order after each drag; the home screen applies both when it next builds its units.
 */
class HomeSettingsActivity : BaseActivity("HomeSettingsActivity") {

    private lateinit var adapter: HomeSettingsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_settings)
        setupToolbar()
        setTitle(R.string.home_units)

        val preferences = MoneyApp.getInstance().appPreferences
        // The units HomeFragment builds, in its order, so a unit the saved order does not name
        // lands where it does on the home screen.
        val orderer = BlockOrderer<HomeUnitInfo>()
        // The key is the text saveOrder writes for this unit, and the last argument is the unit's
        // stored shown flag.
        orderer.addUnit(HomeUnitInfo(0, RequestCodes.balanceUnitKey(), R.drawable.ic_wallet,
                getString(R.string.balance), preferences.isBalanceUnitShown))
        orderer.addUnit(HomeUnitInfo(1, RequestCodes.patternsUnitKey(), R.drawable.ic_expense_transaction,
                getString(R.string.patterns_title), preferences.isPatternsUnitShown))
        orderer.addUnit(HomeUnitInfo(2, RequestCodes.budgetUnitKey(), R.drawable.ic_drawer_budget,
                getString(R.string.budget_title), preferences.isBudgetUnitShown))
        orderer.addUnit(HomeUnitInfo(3, RequestCodes.transactionsUnitKey(), R.drawable.ic_drawer_transactions,
                getString(R.string.transactions_title), preferences.isTransactionsUnitShown))
        orderer.addUnit(HomeUnitInfo(4, RequestCodes.accountsUnitKey(), R.drawable.ic_drawer_accounts,
                getString(R.string.accounts_title), preferences.isAccountsUnitShown))
        orderer.addUnit(HomeUnitInfo(5, RequestCodes.chartUnitKey(), R.drawable.ic_drawer_reports,
                getString(R.string.balance_report), preferences.isChartUnitShown))
        orderer.addUnit(HomeUnitInfo(6, RequestCodes.categoriesUnitKey(), R.drawable.ic_drawer_categories,
                getString(R.string.expense_categories), preferences.isCategoriesUnitShown))
        orderer.addUnit(HomeUnitInfo(7, RequestCodes.reportsUnitKey(), R.drawable.ic_drawer_reports,
                getString(R.string.income_categories), preferences.isReportsUnitShown))
        orderer.addUnit(HomeUnitInfo(8, RequestCodes.summaryUnitKey(), R.drawable.ic_plan,
                getString(R.string.budget_pattern, getString(R.string.total)), preferences.isBudgetSummaryUnitShown))

        // The stored order is the comma-joined keys that saveOrder writes, so a later opening
        // sorts by the last saved drag.
        adapter = HomeSettingsAdapter(orderer.sortByOrder(preferences.unitOrder()))
        val unitsList = findViewById<DragListView>(R.id.units_list)
        unitsList.setLayoutManager(LinearLayoutManager(this))
        unitsList.setAdapter(adapter, true)
        // Rows move only up and down.
        unitsList.setCanDragHorizontally(false)
        unitsList.setDragListListener(object : DragListView.DragListListenerAdapter() {
            override fun onItemDragEnded(fromPosition: Int, toPosition: Int) {
                // A drop back onto the start position changes nothing, so nothing is written.
                if (fromPosition != toPosition) {
                    saveOrder()
                }
            }
        })
    }

    /** Saves the keys in the order the list shows them, joined with commas. */
    private fun saveOrder() {
        // With keys a, b and c shown in that order, the stored value is a,b,c, without spaces.
        val order = adapter.itemList.joinToString(",") { it.key }
        MoneyApp.getInstance().appPreferences.setUnitOrder(order)
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, HomeSettingsActivity::class.java))
        }
    }
}
