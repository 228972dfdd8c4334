package com.fenladex.money.data.importer

/**
 * One line of the expense CSV that FirstExporter writes, in this column order: type, date,
 * account, currency, amount, note, category, subcategory, transfer account, transfer currency,
 * transfer amount. Columns missing at the end of a line read as null, amounts as "".
 */
class CsvRow {
    var type: String? = null
        private set
    var date: String? = null
        private set
    var account: String? = null
        private set
    var currency: String? = null
        private set
    var amount: String = ""
        private set
    var note: String? = null
        private set
    var category: String? = null
        private set
    var subcategory: String? = null
        private set
    var transferAccount: String? = null
        private set
    var transferCurrency: String? = null
        private set
    var transferAmount: String = ""
        private set

    fun parse(line: Array<String>) {
        type = line.getOrNull(0)
        date = line.getOrNull(1)
        account = line.getOrNull(2)
        currency = line.getOrNull(3)
        amount = line.getOrNull(4) ?: ""
        note = line.getOrNull(5)
        category = line.getOrNull(6)
        subcategory = line.getOrNull(7)
        transferAccount = line.getOrNull(8)
        transferCurrency = line.getOrNull(9)
        transferAmount = line.getOrNull(10) ?: ""
    }
}
