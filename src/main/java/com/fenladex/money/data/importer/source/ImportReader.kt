package com.fenladex.money.data.importer.source

import java.io.File

/**
 * Reads a QIF-style text file of accounts with their transactions (UTF-8). Each line is a field:
 * one letter and its value. A "^" line ends a record.
 *
 * - "!Account" starts account records: "N" gives the account name. A later record with the same
 *   name reuses that account.
 * - "!Type:..." starts transaction records for the account named last; records under "!Type:Cat",
 *   "!Type:Class" and "!Type:Memorized" are lists, not transactions, and are passed over.
 *   Transactions before any account go to an account named after the file.
 * - Other lines starting with "!", blank lines and unknown fields are passed over.
 *
 * For example:
 * ```
 * !Account
 * NWallet
 * ^
 * !Type:Cash
 * D05/03/2021
 * T-20.00
 * PShop
 * LFood
 * ^
 * ```
 */
class ImportReader {

    fun readAccounts(file: File): MutableList<ImportAccount> {
        val accounts = ArrayList<ImportAccount>()
        var account: ImportAccount? = null
        var mode = Mode.SKIP
        // The account record or the transaction being read; null between records
        var accountName: String? = null
        var transaction: ImportTransaction? = null

        fun endTransaction() {
            val t = transaction ?: return
            val target = account ?: ImportAccount(file.nameWithoutExtension).also {
                accounts.add(it)
                account = it
            }
            target.entries.add(t)
            transaction = null
        }

        file.readLines(Charsets.UTF_8).forEachIndexed { index, rawLine ->
            // A byte order mark before the first line is not part of the field
            val line = rawLine.removePrefix("\uFEFF").trim()
            if (line.startsWith("!")) {
                // A record left open by a missing "^" still counts.
                endTransaction()
                mode = when {
                    line.equals("!Account", ignoreCase = true) -> Mode.ACCOUNT
                    line.startsWith("!Type:", ignoreCase = true) -> {
                        val type = line.substring("!Type:".length).trim()
                        if (skippedTypes.any { it.equals(type, ignoreCase = true) }) Mode.SKIP else Mode.TRANSACTION
                    }
                    else -> Mode.SKIP
                }
                accountName = null
                return@forEachIndexed
            }
            if (line.isEmpty()) {
                return@forEachIndexed
            }
            val code = line[0]
            val value = line.substring(1).trim()
            when (mode) {
                Mode.ACCOUNT -> {
                    if (code == '^') {
                        val name = accountName
                        if (name != null) {
                            account = accounts.find { it.accountName == name } ?: ImportAccount(name).also { accounts.add(it) }
                        }
                        accountName = null
                    } else if (code == 'N') {
                        accountName = value
                    }
                }
                Mode.TRANSACTION -> {
                    if (code == '^') {
                        endTransaction()
                    } else {
                        val t = transaction ?: ImportTransaction(index + 1).also { transaction = it }
                        readField(t, code, value)
                    }
                }
                Mode.SKIP -> {
                }
            }
        }
        endTransaction()
        return accounts
    }

    private fun readField(t: ImportTransaction, code: Char, value: String) {
        when (code) {
            'D' -> t.date = value
            'T', 'U' -> t.amount = value
            'P' -> t.counterparty = value
            'M' -> t.category = value
            'L' -> {
                val m = transferPattern.matcher(value)
                if (m.matches()) {
                    t.transferTo = m.group(1)
                } else {
                    t.tagValue = value.substringBefore(':')
                    if (value.contains(':')) t.counterparty = value.substringAfter(':')
                }
            }
            'S' -> t.splitEntries.add(ImportSplit(value))
            '$' -> t.splitEntries.lastOrNull()?.amount = value
        }
    }

    private enum class Mode { ACCOUNT, TRANSACTION, SKIP }

    companion object {
        private val skippedTypes = listOf("Cat", "Class", "Memorized")

        private val transferPattern = java.util.regex.Pattern.compile("^\\[(.*)\\]$")
    }
}
