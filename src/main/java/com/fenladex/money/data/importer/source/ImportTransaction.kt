package com.fenladex.money.data.importer.source

/**
 * One transaction record of the file. The values are the fields' text as written; line is the
 * file line, counted from 1, where the record starts.
 *
 * - date: "D", amount: "T" (or "U"), counterparty: "P" (payee), category: "M" (memo).
 * - tagValue: "L", the category ("Food" of "Food:Lunch", whose "Lunch" goes to counterparty). An
 *   "L" in brackets, "[Savings]", names the other account of a transfer and sets transferTo instead.
 * - splits: one per "S" field, with the "$" field after it.
 * - note and pair are not read from the file; the importer fills them in.
 */
class ImportTransaction(val line: Int) {
    var amount: String? = null
    var tagValue: String? = null
    var note: String? = null
    var pair: ImportTransaction? = null

    var counterparty: String? = null
        internal set
    var date: String? = null
        internal set
    var category: String? = null
        internal set
    var transferTo: String? = null
        internal set

    val splits: List<ImportSplit>
        get() = splitEntries

    internal val splitEntries: MutableList<ImportSplit> = ArrayList()
}
