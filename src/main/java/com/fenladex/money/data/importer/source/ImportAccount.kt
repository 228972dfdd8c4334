package com.fenladex.money.data.importer.source

/**
 * An account of the file with its transactions in file order.
 */
class ImportAccount(val accountName: String?) {
    val transactions: List<ImportTransaction>
        get() = entries

    internal val entries: MutableList<ImportTransaction> = ArrayList()
}
