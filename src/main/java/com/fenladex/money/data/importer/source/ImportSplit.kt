package com.fenladex.money.data.importer.source

/**
 * One part of a split transaction: its category name (the "S" field) and amount (the "$" field).
 */
class ImportSplit(val name: String?) {
    var amount: String? = null
        internal set
}
