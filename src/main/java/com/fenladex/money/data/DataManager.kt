package com.fenladex.money.data

import android.database.sqlite.SQLiteDatabase
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.dao.DaoMaster
import com.fenladex.money.data.dao.DaoSession
import com.fenladex.money.data.repository.AccountRepository
import com.fenladex.money.data.repository.BackupRepository
import com.fenladex.money.data.repository.BudgetPlanRepository
import com.fenladex.money.data.repository.CategoryRepository
import com.fenladex.money.data.repository.ContactsService
import com.fenladex.money.data.repository.CurrencyRateRepository
import com.fenladex.money.data.repository.DataManagementService
import com.fenladex.money.data.repository.DebtRepository
import com.fenladex.money.data.repository.FolderRepository
import com.fenladex.money.data.repository.NoteRepository
import com.fenladex.money.data.repository.ReportRepository
import com.fenladex.money.data.repository.SettingsService
import com.fenladex.money.data.repository.StartupService
import com.fenladex.money.data.repository.SyncRepository
import com.fenladex.money.data.repository.TagRepository
import com.fenladex.money.data.repository.TransactionManager
import com.fenladex.money.data.repository.TransactionPatternRepository
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The database facade: it holds the database and its DaoSession, hands out one instance of each
 * service, and tells the registered callbacks when the data changed.
 *
 * With a null db it opens the app's database file through DaoMaster and owns it. A database handed
 * in belongs to whoever opened it, so close() leaves it open.
 */
class DataManager(db: SQLiteDatabase?) {

    private val openHelper: DaoMaster.OpenHelper? =
            if (db == null) DaoMaster.DevOpenHelper(MoneyApp.getInstance(), DATABASE_NAME, null) else null

    private val givenDatabase: SQLiteDatabase? = db

    private var session: DaoSession? = null

    private val callbacks = CopyOnWriteArrayList<Callback>()

    /**
     * The open database. An owned file that was closed (a restore closes it) is opened again.
     */
    val database: SQLiteDatabase
        get() = openHelper?.writableDatabase ?: givenDatabase!!

    /**
     * The session on the current database; a new one is started when the database was reopened.
     */
    val daoSession: DaoSession
        @Synchronized get() {
            val db = database
            val current = session
            if (current != null && current.database === db) {
                return current
            }
            return newSession(db)
        }

    val accountRepository: AccountRepository by lazy { AccountRepository(this) }

    val categoryRepository: CategoryRepository by lazy { CategoryRepository(this) }

    val budgetPlanRepository: BudgetPlanRepository by lazy { BudgetPlanRepository(this) }

    val transactionManager: TransactionManager by lazy { TransactionManager(this) }

    val debtRepository: DebtRepository by lazy { DebtRepository(this) }

    val transactionPatternRepository: TransactionPatternRepository by lazy { TransactionPatternRepository(this) }

    val tagRepository: TagRepository by lazy { TagRepository(this) }

    val noteRepository: NoteRepository by lazy { NoteRepository(this) }

    val reportRepository: ReportRepository by lazy { ReportRepository(this) }

    val backupRepository: BackupRepository by lazy { BackupRepository(this) }

    val folderRepository: FolderRepository by lazy { FolderRepository(this) }

    val syncRepository: SyncRepository by lazy { SyncRepository(this) }

    val currencyRateRepository: CurrencyRateRepository by lazy { CurrencyRateRepository(this) }

    val dataManagementService: DataManagementService by lazy { DataManagementService(this) }

    val startupService: StartupService by lazy { StartupService(this) }

    val settingsService: SettingsService by lazy { SettingsService(this) }

    val contactsService: ContactsService by lazy { ContactsService(this) }

    /**
     * Drops the session, so entities cached in it are read again from the database.
     */
    @Synchronized
    fun refresh() {
        newSession(database)
    }

    /**
     * Closes the database this manager opened; the next use opens it again.
     */
    @Synchronized
    fun close() {
        session = null
        openHelper?.close()
    }

    fun addCallback(callback: Callback) {
        callbacks.add(callback)
    }

    fun removeCallback(callback: Callback) {
        callbacks.remove(callback)
    }

    /**
     * Runs every registered callback, in the order they were added, on the calling thread.
     */
    fun notifyDataChanged() {
        for (callback in callbacks) {
            callback.execute()
        }
    }

    private fun newSession(db: SQLiteDatabase): DaoSession {
        val created = DaoMaster(db).newSession()
        session = created
        return created
    }

    private companion object {
        const val DATABASE_NAME = "money.db"
    }
}
