/*
 * Turns parsed CSV rows into expense, income and transfer transactions. Each row's type column is
 * compared with labels read from string resources, and the matching branch fills a transaction
 * builder with ids from the cache that the base class manages. previewRow must run on the rows
 * before importRow, because the find lookups throw on names that were never registered.
 */
package com.fenladex.money.data.importer

import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp

/**
 * Rows are handled in two passes: previewRow registers accounts, categories and subcategories in
 * cache, then importRow builds transactions that look them up there.
 */
class CsvExpenseImporter : CsvLineImporter() {
    /**
     * This one row object is reused for every line, and each parse call replaces its fields, so
     * preview and import of different lines must not interleave.
     */
    private val csvRow: CsvRow = CsvRow()
    private val dateFormat: java.text.DateFormat
    private val expenseType: String
    private val incomeType: String
    private val transferType: String

    init {
        columnCount = 2
        val app: MoneyApp = MoneyApp.getInstance()
        // Dates in the file must match the device locale's date format returned here; otherwise
        // parse throws and the row is reported as an error.
        dateFormat = android.text.format.DateFormat.getDateFormat(app)
        expenseType = app.getString(R.string.expense_csv_type)
        incomeType = app.getString(R.string.income_csv_type)
        transferType = app.getString(R.string.transfer_csv_type)
    }

    private fun importTransfer(lineNumber: Int) {
        try {
            val date = dateFormat.parse(csvRow.date)
            // Transfers use type 2 here; a missing source account or an unparsable amount throws,
            // and the row is reported instead of counted.
            session!!.transactionManager.newBuilder().withType(2)
                    .withDate(date)
                    .withSourceAccountId(findAccountId(csvRow.account!!, csvRow.currency)!!)
                    .withAmount(csvRow.amount.toDouble())
                    .apply {
                        if (!csvRow.note.isNullOrBlank()) withComment(csvRow.note)
                        withDestAccountId(findAccountId(csvRow.transferAccount!!, csvRow.transferCurrency))
                        // The destination account and amount come from the transfer columns, which
                        // previewRow registers only when transferAccount is non-blank.
                        withDestAmount(csvRow.transferAmount.toDouble())
                        fetch()
                    }
            // Only rows that reach this point are counted; rows that fail go into the error list
            // instead.
            counter!!.total = counter!!.total + 1
        } catch (e: Exception) {
            reportError(e, lineNumber)
        }
    }

    private fun importIncome(lineNumber: Int) {
        try {
            addEntry(1)
            counter!!.total = counter!!.total + 1
        } catch (e: Exception) {
            reportError(e, lineNumber)
        }
    }

    private fun importExpense(lineNumber: Int) {
        try {
            addEntry(0)
            counter!!.total = counter!!.total + 1
        } catch (e: Exception) {
            reportError(e, lineNumber)
        }
    }

    /**
     * kind 0 means expense and 1 means income; kind == 0 must match the flag previewRow used (type
     * equals expenseType), or the category lookup misses and throws.
     */
    private fun addEntry(kind: Int) {
        val date = dateFormat.parse(csvRow.date)
        session!!.transactionManager.newBuilder().withType(kind)
                .withDate(date)
                .withSourceAccountId(findAccountId(csvRow.account!!, csvRow.currency)!!)
                .withAmount(csvRow.amount.toDouble())
                .apply {
                    if (!csvRow.note.isNullOrBlank()) withComment(csvRow.note)
                    withCategoryId(findCategoryId(csvRow.category!!, kind == 0))
                    if (!csvRow.subcategory.isNullOrBlank()) withSubcategoryId(findSubcategoryId(csvRow.category!!, csvRow.subcategory!!, kind == 0))
                    fetch()
                }
    }

    override fun handleHeader(line: Array<String>) {
        // The header's content is not read; the only effect is setting the cache's category count.
        cache!!.categoryCount = 11
    }

    override fun importRow(line: Array<String>, lineNumber: Int) {
        csvRow.parse(line)
        // A type that matches none of the three labels is skipped silently and is neither counted
        // nor reported.
        when (csvRow.type) {
            expenseType -> importExpense(lineNumber)
            incomeType -> importIncome(lineNumber)
            transferType -> importTransfer(lineNumber)
        }
    }

    override fun previewRow(line: Array<String>) {
        csvRow.parse(line)
        try {
            // сначала проверяем amount, чтобы не добаввлять лишних счетов
            csvRow.amount.toDouble()
            // A null account throws here, and the catch increments cache.badLineCount.
            ensureAccount(csvRow.account!!, csvRow.currency)
            if (!csvRow.transferAccount.isNullOrBlank()) {
                ensureAccount(csvRow.transferAccount!!, csvRow.transferCurrency)
            }
            if (!csvRow.category.isNullOrBlank()) {
                ensureCategory(csvRow.category!!, csvRow.type == expenseType)
            }
            // If subcategory is set but category is blank, ensureSubcategory finds no category in
            // the cache and throws, so the line is counted as bad.
            if (!csvRow.subcategory.isNullOrBlank()) {
                ensureSubcategory(csvRow.category!!, csvRow.subcategory!!, csvRow.type == expenseType)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Preview goes on after a bad line, and the line's number is not recorded.
            cache!!.badLineCount = cache!!.badLineCount + 1
        }
    }
}
