package com.fenladex.money.data.importer

import au.com.bytecode.opencsv.CSVReader
import com.fenladex.money.data.DataManager
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

/**
 * Base of the importers that read a CSV file line by line. The file holds the rows given to
 * skipRows, then one header row, then the data rows. Both passes read the file again: prepare
 * shows each data row to previewRow, process gives it to importRow with its line index (0 is the
 * file's first line).
 */
abstract class CsvLineImporter(private val encoding: String = "UTF-8", private val separator: Char = ',') : CsvImportBase() {

    /**
     * Data rows with fewer cells are passed over and not counted; a blank line reads as one empty
     * cell.
     */
    var columnCount: Int = 0

    private var skippedRows: Int = 0

    fun skipRows(count: Int) {
        skippedRows = count
    }

    protected abstract fun handleHeader(headerRow: Array<String>)

    protected abstract fun previewRow(row: Array<String>)

    protected abstract fun importRow(row: Array<String>, line: Int)

    /**
     * Sets cache.lineCount to the number of data rows. A row that throws adds one to
     * cache.badLineCount, the count of rows that cannot be read.
     */
    override fun prepare(sourceFile: File, listener: (Int, Int) -> Unit, dataManager: DataManager): AccountCatalog {
        cache = AccountCatalog()
        session = dataManager
        val rows = readRows(sourceFile)
        cache!!.lineCount = rows.size
        rows.forEach { (_, row) ->
            try {
                previewRow(row)
            } catch (e: Exception) {
                e.printStackTrace()
                cache!!.badLineCount += 1
            }
        }
        return cache!!
    }

    /**
     * Like CsvImporter.process, the rows are written in database transactions of 10 rows, and the
     * listener hears the count done and the total every 10 rows.
     */
    override fun process(schema: AccountCatalog, sourceFile: File, listener: (Int, Int) -> Unit, dataManager: DataManager): ExportBatch {
        cache = schema
        session = dataManager
        counter = ExportBatch()
        val rows = readRows(sourceFile)
        val db = session!!.database
        var count = 0
        try {
            listener(0, rows.size)
            db.beginTransaction()
            rows.forEach { (lineIndex, row) ->
                try {
                    importRow(row, lineIndex)
                } catch (e: Exception) {
                    reportError(e, lineIndex)
                }
                if (++count % 10 == 0) {
                    listener(count, rows.size)
                    db.setTransactionSuccessful()
                    db.endTransaction()
                    db.beginTransaction()
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return counter!!
    }

    /**
     * Reads the whole file, skips the leading rows, hands the header to handleHeader and returns
     * the data rows with their line index.
     */
    private fun readRows(sourceFile: File): List<Pair<Int, Array<String>>> {
        val rows = ArrayList<Pair<Int, Array<String>>>()
        val reader = CSVReader(InputStreamReader(FileInputStream(sourceFile), encoding), separator)
        try {
            var lineIndex = 0
            var row: Array<String>? = reader.readNext()
            while (row != null) {
                if (lineIndex == skippedRows) {
                    handleHeader(row)
                } else if (lineIndex > skippedRows && row.size >= columnCount) {
                    rows.add(Pair(lineIndex, row))
                }
                lineIndex++
                row = reader.readNext()
            }
        } finally {
            reader.close()
        }
        return rows
    }
}
