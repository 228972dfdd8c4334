/*
 * Shows the home screen as a vertical stack of units: a notes unit always on top, then the other
 * units in the user's saved order, minus those switched off in preferences, with dividers between
 * them. Units are built and loaded once in onViewCreated and kept in units. Later changes, such as
 * a saved transaction, an OK result from an edit screen or a call to refresh(), only call refresh
 * on each of them. Selecting a pattern either saves a transaction from its fixed amount or goes
 * through the calculator and returns via onActivityResult. The fragment is also a sync status
 * listener: the sync menu item registers it, its callbacks show and hide progress, and it
 * unregisters when sync stops or its view is destroyed.
 */
package com.fenladex.money.ui.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.dao.Transaction
import com.fenladex.money.data.dao.TransactionPattern
import com.fenladex.money.sync.SyncService
import com.fenladex.money.sync.SyncStateListener
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.activity.CalculatorActivity
import com.fenladex.money.ui.widget.home.BalanceChartWidget
import com.fenladex.money.ui.widget.home.BalanceWidget
import com.fenladex.money.ui.widget.home.BlockOrderer
import com.fenladex.money.ui.widget.home.BudgetListUnit
import com.fenladex.money.ui.widget.home.BudgetSummaryUnit
import com.fenladex.money.ui.widget.home.HomeAccountsUnit
import com.fenladex.money.ui.widget.home.HomeCategoryUnit
import com.fenladex.money.ui.widget.home.HomeNotesUnit
import com.fenladex.money.ui.widget.home.HomePatternsUnit
import com.fenladex.money.ui.widget.home.HomeReportUnit
import com.fenladex.money.ui.widget.home.HomeUnit
import com.fenladex.money.ui.widget.home.TransactionsWidget
import com.fenladex.money.ui.widget.home.UnitFilter
import rx.functions.Action1

class HomeFragment: MainActivityFragment(), SyncStateListener {

    /**
     * Assigned in onViewCreated before buildUnits runs; buildUnits and onStopped read it with !!,
     * so neither may run before that.
     */
    private var unitsContainer: LinearLayout? = null

    /**
     * Units currently on screen, in display order, with the notes unit first. Empty until
     * buildUnits fills it, so refreshUnits does nothing before then.
     */
    private val units = ArrayList<HomeUnit>()


    /**
     * пользователь кликнул на паттерн и, возможно, ввел значение в калькуляторе
     */
    private fun saveTransaction(patternId: Long, amount: Double) {
        baseActivity.showProgressDialog(getString(R.string.waiting))

        // Only value and error handlers are given. Each emitted transaction hides progress, toasts
        // and refreshes every unit so they re-read their data; an error hides progress and shows
        // its message instead.
        subscriptions.add(dataManager.transactionManager.createFromPatternAsync(patternId, amount)
                .subscribe(Action1<Transaction> { transaction ->
                    baseActivity.hideProgress()
                    Toast.makeText(activity, R.string.transaction_was_saved, Toast.LENGTH_SHORT)
                            .show()
                    refreshUnits()
                },
                        Action1<Throwable> { e ->
                            baseActivity.hideProgress()
                            showMessage(e.message)
                        }))
    }

    /**
     * запускает синхронизуцию
     */
    private fun startSync() {
        // The listener is added whether or not a sync is running. If one is already active, only
        // its progress is shown; otherwise a new sync is requested.
        val status = MoneyApp.getInstance().syncManager.status
        status.addListener(this)
        if (status.isActive) {
            getMainActivity().showHomeSyncProgress(getString(R.string.sync_title))
        } else {
            SyncService.Companion.requestSync(activity)
        }
    }


    /**
     * сортирует инструментарий по сохраненному порядку и загружает его наполнения
     */
    private fun buildUnits() {
        // сортировать и убрать скрытое
        val sorter = BlockOrderer<UnitFilter>()
        // Units go in here in a fixed default order; sortByOrder then rearranges them by the saved
        // order from preferences.
        sorter.addUnit(BalanceWidget(this))
        sorter.addUnit(HomePatternsUnit(this))
        sorter.addUnit(BudgetListUnit(this))
        sorter.addUnit(TransactionsWidget(this))
        sorter.addUnit(HomeAccountsUnit(this))
        sorter.addUnit(BalanceChartWidget(this))
        sorter.addUnit(HomeCategoryUnit(this))
        sorter.addUnit(HomeReportUnit(this))
        sorter.addUnit(BudgetSummaryUnit(this))

        val preferences = MoneyApp.getInstance().appPreferences
        // The result must allow removal through its iterator, because hidden units are dropped
        // below with iter.remove().
        val sorted = sorter.sortByOrder(preferences.unitOrder())
        // убираем скрытые
        val iter = sorted.iterator()
        while (iter.hasNext()) {
            // Units are matched to their enabled flag by key. A unit whose key matches none of
            // the keys is always kept. Removal goes through the iterator so the list can shrink
            // while it is walked.
            val unit = iter.next() as HomeUnit

            val key = unit.key
            // Each branch pairs one unit key with one visibility flag. For example, if the saved
            // order puts the chart first and isChartUnitShown is false, the chart is removed and
            // the next unit in the order becomes the first one after notes.
            if (key == RequestCodes.balanceUnitKey()) {
                if (!preferences.isBalanceUnitShown) {
                    iter.remove()
                }
            } else if (key == RequestCodes.chartUnitKey()) {
                if (!preferences.isChartUnitShown) {
                    iter.remove()
                }
            } else if (key == RequestCodes.budgetUnitKey()) {
                if (!preferences.isBudgetUnitShown) {
                    iter.remove()
                }
            } else if (key == RequestCodes.summaryUnitKey()) {
                if (!preferences.isBudgetSummaryUnitShown) {
                    iter.remove()
                }
            } else if (key == RequestCodes.categoriesUnitKey()) {
                if (!preferences.isCategoriesUnitShown) {
                    iter.remove()
                }
            } else if (key == RequestCodes.accountsUnitKey()) {
                if (!preferences.isAccountsUnitShown) {
                    iter.remove()
                }
            } else if (key == RequestCodes.transactionsUnitKey()) {
                if (!preferences.isTransactionsUnitShown) {
                    iter.remove()
                }
            } else if (key == RequestCodes.patternsUnitKey()) {
                if (!preferences.isPatternsUnitShown) {
                    iter.remove()
                }
            } else if (key == RequestCodes.reportsUnitKey()) {
                if (!preferences.isReportsUnitShown) {
                    iter.remove()
                }
            }
        }

        // помещаем заметки
        units.clear()
        // The notes unit is added outside the orderer and the visibility checks, so it is always
        // shown and always first.
        units.add(HomeNotesUnit(this))
        @Suppress("UNCHECKED_CAST")
        units.addAll(sorted as Collection<HomeUnit>)

        // Clearing first keeps a repeated build from stacking a second copy of every view.
        unitsContainer!!.removeAllViews()

        // перезагружаем данные на инструментарии
        for (unit in units) {
            // Each unit loads before its view is attached.
            unit.load()

            // A divider is added only once the container already has a child, so dividers sit
            // between units and never before the first. Notes plus two units give five children:
            // notes, divider, unit, divider, unit.
            if (unitsContainer!!.childCount > 0) {
                View.inflate(activity, R.layout.horizontal_divider, unitsContainer)
            }

            unitsContainer!!.addView(unit.view)
        }
    }

    /**
     * перезагрузить все юниты
     */
    private fun refreshUnits() {
        for (unit in units) {
            unit.refresh()
        }
    }

    //region SyncStateListener
    override fun onProgress(progress: Int, max: Int) {
        // Progress updates that arrive after the fragment is detached are dropped instead of
        // reaching the activity.
        if (!isDetached) {
            getMainActivity().updateProgress(progress, max)
        }
    }
    //endregion

    /**
     * выбор шаблона
     *
     * @param pattern шаблон
     */
    fun onPatternSelected(pattern: TransactionPattern) {
        // сумма не задана, открываем калькулятор
        if (pattern.amount <= 0) {
            // A pattern without a positive amount opens the calculator with 0.0 and the pattern id
            // as a string; the id comes back in the calculator result and is parsed in
            // onActivityResult. A pattern with amount 150.0 skips the calculator and saves 150.0
            // directly.
            CalculatorActivity.start(this,
                    RequestCodes.requestCalculator(),
                    0.0, null, pattern.id.toString())
        } else {
            val result = pattern.amount
            saveTransaction(pattern.id, result)
        }
    }


    /**
     * Only refreshes the existing units. Changes to unit order or visibility are not picked up
     * here, because that filtering happens only in buildUnits.
     */
    override fun refresh() {
        refreshUnits()
    }

    //region SyncStateListener
    override fun onStarted() {
        getMainActivity().showHomeSyncProgress(getString(R.string.sync_title))
    }

    override fun onStopped() {
        if (!isDetached) {
            getMainActivity().hideProgress()
            // Posting defers the listener removal until after this callback has returned, instead
            // of removing it during the call.
            unitsContainer!!.post { MoneyApp.getInstance().syncManager.status.removeListener(this@HomeFragment) }
        }
    }
    //endregion

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // при любых изменениях перестраиваем все
        if (requestCode == RequestCodes.requestAccountEdit()) {
            // Every edit-type request code is handled the same way: units refresh only on
            // RESULT_OK, and a cancelled or other result leaves them as they are.
            if (resultCode == Activity.RESULT_OK) {
                // счет изменили, перестраиваем все
                refreshUnits()
            }
        } else if (requestCode == RequestCodes.transactionPatternRequestCode()) {
            if (resultCode == Activity.RESULT_OK) {
                refreshUnits()
            }
        } else if (requestCode == RequestCodes.budgetPlanRequestCode()) {
            if (resultCode == Activity.RESULT_OK) {
                // добавили или изменили бюджет, перестраиваем все
                refreshUnits()
            }
        }
        else if (requestCode == RequestCodes.debtRequestCode()) {
            if (resultCode == Activity.RESULT_OK) {
                // добавили или изменили заметку, перестраиваем все
                refreshUnits()
            }
        }
        else if (requestCode == RequestCodes.editTransactionRequest()) {
            if (resultCode == Activity.RESULT_OK) {
                refreshUnits()
            }
        }
        else if (requestCode == RequestCodes.categoriesReportRequestCode()) {
            if (resultCode == Activity.RESULT_OK) {
                refreshUnits()
            }
        }
        // возвращение с калькулятора
        else if (requestCode == RequestCodes.requestCalculator()) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The sign is dropped, so -50.0 from the calculator is saved as 50.0. A missing
                // extra gives 0.0, which fails the amount > 0 check, so nothing is saved.
                val amount = Math.abs(data.getDoubleExtra(RequestCodes.amountKey(), 0.0))
                val patternId = data.getStringExtra(RequestCodes.idKey())
                if (amount > 0 && patternId != null) {

                    try {
                        // If the id string is not a number, the exception is swallowed: no
                        // transaction is saved and no message is shown.
                        val id = java.lang.Long.parseLong(patternId)
                        saveTransaction(id, amount)
                    } catch (e: NumberFormatException) {
                    }

                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_home, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onDestroyView() {
        // Unregisters before the view goes away, so later sync callbacks do not reach this
        // fragment; onStopped uses unitsContainer, which belongs to the destroyed view.
        MoneyApp.getInstance().syncManager.status.removeListener(this)
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == R.id.sync) {
            // Returning true marks the menu item as handled here instead of passing it to the
            // superclass.
            startSync()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        val syncManager = MoneyApp.getInstance().syncManager

        // The sync item is shown only when sync is enabled, and this is re-evaluated each time the
        // menu is prepared.
        menu.findItem(R.id.sync).isVisible = syncManager.isSyncEnabled()

        super.onPrepareOptionsMenu(menu)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true)

        val progressView = view.findViewById<View>(R.id.progress_bar)
        val contentView = view.findViewById<View>(R.id.content)
        setViews(progressView, contentView)

        unitsContainer = view.findViewById(R.id.units_container) as LinearLayout

        // Order matters: unitsContainer must be assigned before buildUnits, and refreshUnits only
        // reaches the units that buildUnits has put into the list.
        buildUnits()
        refreshUnits()
    }

    companion object Factory {
        fun create(): HomeFragment {
            return HomeFragment()
        }
    }
}
