package com.fenladex.money.data.repository

import com.fenladex.money.data.DataManager
import com.fenladex.money.data.DataUtils
import com.fenladex.money.data.dao.DaoMaster
import com.fenladex.money.data.importer.AccountCatalog
import com.fenladex.money.data.importer.CsvExpenseImporter
import com.fenladex.money.data.importer.CsvImporter
import com.fenladex.money.data.importer.ExportProcessor
import com.fenladex.money.data.importer.ExporterFactory
import com.fenladex.money.data.importer.StatementImporter
import rx.Observable
import rx.lang.kotlin.observable
import java.io.File
import java.util.Date

/**
 * The work of the data management screens: importing transactions from a file (two passes),
 * exporting them to a file, and wiping all data. Like the other services, the work runs where the
 * caller subscribes and failures go to onError.
 */
class DataManagementService(dataManager: DataManager) : BackupBase(dataManager) {

    /**
     * The importer of the last first pass; the second pass goes on with it, as it keeps what the
     * first pass read (the columns of the file's header, for example).
     */
    private var processor: ExportProcessor? = null

    /**
     * First pass of an import: reads the file with the importer of that position in
     * R.array.import_formats (0 the app's own CSV, 1 the QIF-style accounts file, 2 a bank
     * statement) and emits progress as Pair(done, total), then the AccountCatalog of the accounts
     * and categories the file names, with its line count and the count of lines
     * that cannot be read. Nothing is written.
     */
    fun importTransactions(file: File, formatIndex: Int): Observable<Any> {
        return wrap(observable<Any> { s ->
            try {
                val importer = when (formatIndex) {
                    0 -> CsvExpenseImporter()
                    1 -> CsvImporter()
                    2 -> StatementImporter()
                    else -> throw IllegalArgumentException("Unknown import format $formatIndex")
                }
                processor = importer
                val catalog = importer.prepare(file, { done, total -> s.onNext(Pair(done, total)) }, dataManager)
                s.onNext(catalog)
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        })
    }

    /**
     * Second pass: writes the transactions of the file, with the accounts and categories the
     * catalog maps them to (new ones are created as the rows need them). Emits progress as
     * Pair(done, total), then the ExportBatch with the count and the errors of the lines that
     * failed.
     */
    fun importTransactions(file: File, catalog: AccountCatalog): Observable<Any> {
        return wrap(observable<Any> { s ->
            try {
                val importer = processor ?: throw IllegalStateException("The file was not read yet")
                val batch = importer.process(catalog, file, { done, total -> s.onNext(Pair(done, total)) }, dataManager)
                dataManager.notifyDataChanged()
                s.onNext(batch)
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        })
    }

    /**
     * Writes the transactions dated from..to (planned ones left out) of the chosen types, oldest
     * first, in the format of that position in R.array.export_formats, into the app's folder on
     * the external storage. Emits the path of the file written.
     */
    fun exportTransactions(from: Date, to: Date, formatIdx: Int, expense: Boolean, income: Boolean,
                           transfer: Boolean): Observable<String> {
        return wrap(observable<String> { s ->
            try {
                val exporter = ExporterFactory.INSTANCE.create(app, formatIdx)
                val transactions = dataManager.transactionManager.newQueryBuilder()
                        .withFromDate(from)
                        .withToDate(to)
                        .withMainCurrencyAmounts(true)
                        .fetch()
                exporter.begin(preferences.mainCurrencyCode)
                transactions.asReversed()
                        .filter { (it.type == 0 && expense) || (it.type == 1 && income) || (it.type == 2 && transfer) }
                        .forEach { exporter.add(it) }
                s.onNext(exporter.export(DataUtils.INSTANCE.externalAppDir))
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        })
    }

    /**
     * Deletes all data: every table is dropped and created again, empty. The settings stay.
     */
    fun reset(): Observable<Unit> {
        return wrap(observable<Unit> { s ->
            try {
                val db = dataManager.database
                db.beginTransaction()
                try {
                    DaoMaster.dropAllTables(db, true)
                    DaoMaster.createAllTables(db, false)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                // Entities cached in the old session are gone from the database.
                dataManager.refresh()
                dataManager.notifyDataChanged()
                s.onNext(Unit)
                s.onCompleted()
            } catch (e: Exception) {
                e.printStackTrace()
                s.onError(e)
            }
        })
    }
}
