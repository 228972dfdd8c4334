/*
 * Parses one row of already-split fields into read-only nullable strings by fixed column position.
 * A non-blank tag in column 10 leaves both account fields null; a blank tag fills them from
 * columns 7 and 8.
 */
package com.fenladex.money.data.importer

class TransactionLine {

    var date: String? = null
        private set
    var accountName: String? = null
        private set
    var category: String? = null
        private set
    var subcategory: String? = null
        private set
    var amount: String? = null
        private set
    var toAccount: String? = null
        private set
    var fromAccount: String? = null
        private set
    var note: String? = null
        private set
    var tag: String? = null
        private set
    var time: String? = null
        private set

    /**
     * Needs at least 13 fields, or indexing throws. Columns 5, 6 and 11 are ignored, and each call
     * overwrites every property.
     */
    fun parse(line: Array<String>) {
        date = line[0]
        accountName = line[1]
        category = line[2]
        subcategory = line[3]
        amount = line[4]
        note = line[9]
        tag = line[10]
        time = line[12]
        if (this.tag.isNullOrBlank()) {
            toAccount = line[7]
            val categoryTag = line[8]

            if (categoryTag.isNotBlank()) {
                // Example: column 7 "Cash" and column 8 "Bank:Savings" give fromAccount "Cash" and
                // toAccount "Bank".
                fromAccount = toAccount
                // Only the part before the first ':' is used as the account name
                val split = Regex(":").split(categoryTag).dropLastWhile { it.isEmpty() }.toTypedArray()
                toAccount = split[0]
            } else {
                fromAccount = ""
            }
            // Covers a blank column 7 when column 8 is also blank, so toAccount is never blank
            // here.
            if(toAccount.isNullOrBlank()) toAccount = "EMPTY"
        } else {
            toAccount = null
            fromAccount = null
        }
    }

    companion object {
        val transferOutLabel = "Transfer Out"
        val transferInLabel = "Transfer In"
    }
}
