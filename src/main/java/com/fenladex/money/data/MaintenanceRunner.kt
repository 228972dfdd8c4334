/*
 * Runs a fixed sequence of housekeeping steps over the app's data, each in its own try block so
 * that one failure does not stop the rest. The order is: delete notes, signal a data change, prune
 * backups, check budget plans, then check debts. A failure in the first step is only printed.
 * Failures in the later steps are also saved as notes through addNote. Because note deletion runs
 * first, notes added later in the same run survive until the next run.
 */
package com.fenladex.money.data

import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.dao.BudgetPlan
import java.util.Date

class MaintenanceRunner(private val dataManager: DataManager) {

    private val moneyApp: MoneyApp
        get() = MoneyApp.getInstance()

    private fun renewPlan(plan: BudgetPlan) {
        // This first builder uses the full current period with the same name, limit, type and
        // references. The id of the fetched result becomes the next plan id of the plan built
        // below.
        val nextPlanBuilder = dataManager.budgetPlanRepository.createBuilder()
                .withName(plan.name).withLimit(plan.limit).withType(plan.type)

        // The pair's first and second values become the new plan's start and end dates.
        val fullCurrent = MoneyApp.getInstance().dataSession.fullCurrentRange()
        nextPlanBuilder.withStartDate(fullCurrent.first).withEndDate(fullCurrent.second)
        for (dependency in plan.dependencies) {
            nextPlanBuilder.addReference(dependency.refType, dependency.refId)
        }
        val nextPlan = nextPlanBuilder.fetch()
        // The old plan is rebuilt under its own id, with its own dates, name, limit and
        // references, plus the fetched successor's id as its next plan id.
        val planBuilder = dataManager.budgetPlanRepository.createBuilder().withPlanId(plan.id)
                .withName(plan.name).withLimit(plan.limit)
                .withStartDate(plan.start).withEndDate(plan.finish).withType(plan.type)
                .withNextPlanId(nextPlan.id)
        for (dependency in plan.dependencies) {
            planBuilder.addReference(dependency.refType, dependency.refId)
        }
        planBuilder.fetchRecent()
    }

    private fun checkBudgetPlans() {
        // toBlocking().single() waits for exactly one emission; an empty or multi-item stream
        // throws, and runMaintenance catches and records that as a note.
        val plans = dataManager.budgetPlanRepository.getAllBudgetPlans().toBlocking().single()
        for (plan in plans) {
            if (plan.isFinished) {
                // finished plans of type 1 without a successor get renewed
                if (plan.type == 1 && plan.next == null) {
                    renewPlan(plan)
                }
            } else {
                val plannedAmount = plan.limit
                val usedAmount = dataManager.budgetPlanRepository.getPlanTotal(plan.id).toBlocking().single()
                // Only a strictly larger total triggers the notice: a limit of 500.0 with 500.0
                // used sends nothing, while 500.01 does.
                if (usedAmount > plannedAmount) {
                    dataManager.noteRepository.notifyBudgetOver(plan)
                }
            }
        }
    }

    private fun exportBackup() {
        // Pruning happens only while the auto backup preference is on; otherwise this step does
        // nothing.
        if (moneyApp.appPreferences.isAutoBackup) {
            dataManager.backupRepository.pruneOldBackups()
        }
    }

    private fun deleteOrphanNotes() {
        val session = dataManager.daoSession
        val notes = session.noteDao.loadAll()
        // Keeps only notes whose ref contains "transaction". Notes with a null ref, or a ref such
        // as "x", are deleted.
        val orphanNotes = notes.filterNot { it.ref != null && it.ref.contains("transaction") }
        for (orphanNote in orphanNotes) {
            session.delete(orphanNote)
        }
    }

    private fun refreshStatistics() {
        dataManager.notifyDataChanged()
    }

    private fun notifyDebts() {
        val debts = dataManager.debtRepository.getAllDebts()
        val now = Date()
        // Debts whose amount is exactly 0.0 never get a notice.
        val candidates = debts.filterNot { it.amount == 0.0 }
        for (debt in candidates) {
            // An overdue debt is reported with false. One due within the next day is reported with
            // true: a due time 10 hours ahead is 36,000,000 ms, under the 86,400,000 ms limit.
            if (now.after(debt.till)) {
                dataManager.noteRepository.notifyDebtOver(debt, false)
            } else {
                val millis = debt.till.time - now.time
                if (millis < 24 * 3600L * 1000L) {
                    dataManager.noteRepository.notifyDebtOver(debt, true)
                }
            }
        }
    }


    fun runMaintenance() {
        try {
            deleteOrphanNotes()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            refreshStatistics()
        } catch (e: Exception) {
            e.printStackTrace()
            // e.message may be null, and it is passed on to addNote unchanged.
            dataManager.noteRepository.addNote(e.message, null)
        }

        try {
            exportBackup()
        } catch (e: Exception) {
            e.printStackTrace()
            dataManager.noteRepository.addNote(e.message, null)
        }

        try {
            checkBudgetPlans()
        } catch (e: Exception) {
            e.printStackTrace()
            dataManager.noteRepository.addNote(e.message, null)
        }

        try {
            notifyDebts()
        } catch (e: Exception) {
            e.printStackTrace()
            dataManager.noteRepository.addNote(e.message, null)
        }
    }

}
