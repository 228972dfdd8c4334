/*
 * Imports a semicolon-separated statement in Windows-1251 one row at a time, parsing each row with
 * one shared ImportRow and acting only when its category field reads OK. previewRow checks the
 * amount and date and registers the account with its currency and the category with its sign,
 * counting failures as bad lines. importRow repeats the parsing and writes one transaction per
 * row, reporting failures against that row's line.
 */
package com.fenladex.money.data.importer

import java.text.DateFormat
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.abs

/**
 * Imports account statement
 */
class StatementImporter : CsvLineImporter("Windows-1251", ';') {
    private val parser = com.fenladex.money.data.importer.ImportRow()
    private val numberFormat = DecimalFormat()
    private val dateFormat : DateFormat = SimpleDateFormat(
        "dd.MM.yyyy HH:mm:ss",
        Locale.getDefault()
    )

    init {
        skipRows(0)
        // Amounts use a comma as the decimal separator, so "-1234,56" parses to -1234.56 and gives
        // a negative-sign category.
        val symbols = DecimalFormatSymbols()
        symbols.decimalSeparator = ','
        numberFormat.decimalFormatSymbols = symbols
    }

    override fun previewRow(row: Array<String>) {
        parser.parse(row)
        if (parser.category == "OK") {
            // cache accounts, currencies, categories
            try {
                val amount = numberFormat.parse(parser.amount).toDouble()
                // The result is unused. Parsing here only rejects rows whose id field is not a
                // date in this format.
                dateFormat.parse(parser.id)
                ensureAccount(parser.name!!, parser.currency)
                if (!parser.categoryName.isNullOrBlank()) {
                    ensureCategory(parser.categoryName!!, amount < 0)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                cache!!.badLineCount += 1
            }
        }
    }

    override fun importRow(row: Array<String>, line: Int) {
        parser.parse(row)
        if (parser.category == "OK") {
            try {
                val amount = numberFormat.parse(parser.amount).toDouble()
                val date = dateFormat.parse(parser.id)
                val t = session!!.transactionManager.newBuilder()
                t.withType(if (amount > 0) 1 else 0)
                    .withDate(date)
                    .withSourceAccountId(findAccountId(parser.name!!, parser.currency)!!.toLong())
                    .withAmount(abs(amount))
                if (!parser.note.isNullOrBlank()) {
                    t.withComment(parser.note)
                }
                t.withCategoryId(findCategoryId(parser.categoryName!!, amount < 0))
                t.fetch()
                counter!!.total += 1
            } catch (e: Exception) {
                reportError(e, line)
            }
        }
    }

    /**
     * Ignores the header's contents and sets categoryCount to 12.
     */
    override fun handleHeader(headerRow: Array<String>) {
        cache!!.categoryCount = 12
    }

}
