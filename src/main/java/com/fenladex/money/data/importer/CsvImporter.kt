/*
 * Imports accounts and transactions from a file read by ImportReader, in two passes. prepare reads
 * the file and registers every account, category, subcategory and split category in a fresh
 * AccountCatalog, counting rows that fail as bad. process reads the file again with the catalog it
 * is given and writes transactions through the session's transaction manager, committing every ten
 * rows. Before either pass, readFile links bracketed transfer rows to their counterpart and splits
 * "amount:tag" values. The cache, session, counter and accounts fields carry state between calls,
 * so prepare or process must set them before any helper runs.
 */
package com.fenladex.money.data.importer

import com.fenladex.money.data.DataManager
import com.fenladex.money.data.dao.CurrencyRate
import com.fenladex.money.data.importer.source.ImportAccount
import com.fenladex.money.data.importer.source.ImportReader
import com.fenladex.money.data.importer.source.ImportSplit
import com.fenladex.money.data.importer.source.ImportTransaction
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlin.math.abs

class CsvImporter : CsvImportBase() {
    private val reader = ImportReader()
    /**
     * Holds the result of the last readFile call and stays null until then. Every helper that
     * reads it assumes it is set.
     */
    private var accounts: MutableList<ImportAccount>? = null

    private val dateFormat = SimpleDateFormat("dd/MM/yyyy")

    override fun prepare(
        sourceFile: File,
        listener: (Int, Int) -> Unit,
        dataManager: DataManager
    ): AccountCatalog {
        // cache must be set before readFile, which writes cache.lineCount.
        cache = AccountCatalog()
        session = dataManager
        readFile(sourceFile)
        accounts!!.forEach { importAccount ->
            // scan accounts
            val accountName = importAccount.accountName!!
            ensureAccount(accountName)
            importAccount.transactions.forEach { importTransaction: ImportTransaction ->
                try {
                    val amount = importTransaction.amount!!.toDouble()
                    if (!importTransaction.tagValue.isNullOrBlank()) {
                        // Categories are keyed by name and sign, matching findCategoryId(tagName,
                        // value < 0) in addTransaction. So Food at -20 and Food at 20 are separate
                        // entries.
                        ensureCategory(importTransaction.tagValue!!, amount < 0)
                    }
                    if (!importTransaction.counterparty.isNullOrBlank()) {
                        // The subcategory is registered under the row's tag value, so a
                        // counterparty on a row with a null tag value throws and the row counts as
                        // bad.
                        ensureSubcategory(
                            importTransaction.tagValue!!,
                            importTransaction.counterparty!!,
                            amount < 0
                        )
                    }
                    if (importTransaction.splits.isNotEmpty()) {
                        // Each split name is registered with the split's own sign and no
                        // subcategory, matching importTransaction.
                        importTransaction.splits.forEach { split: ImportSplit ->
                            val splitAmount = split.amount!!.toDouble()
                            if (!split.name.isNullOrBlank()) {
                                ensureCategory(split.name!!, splitAmount < 0)
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    cache!!.badLineCount += 1
                }
            }
        }
        return cache!!
    }

    override fun process(
        schema: AccountCatalog,
        sourceFile: File,
        listener: (Int, Int) -> Unit,
        dataManager: DataManager
    ): ExportBatch {
        cache = schema
        session = dataManager
        // readFile zeroes and recounts cache.lineCount, so reusing the catalog from prepare
        // does not double the total given to listener.
        readFile(sourceFile)
        counter = ExportBatch()
        val db = session!!.database
        var count = 0
        try {
            listener(0, cache!!.lineCount)
            db.beginTransaction()
            accounts!!.forEach { importAccount ->
                importAccount.transactions.forEach { it ->
                    importTransfer(it, importAccount)
                    // Every tenth row the open transaction is committed and a new one begun, so an
                    // exception escaping later leaves earlier batches written. Row failures are
                    // caught inside the import helpers and never reach here.
                    if (++count % 10 == 0) {
                        listener(count, cache!!.lineCount)
                        db.setTransactionSuccessful()
                        db.endTransaction()
                        db.beginTransaction()
                    }
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return counter!!
    }

    /**
     * Builds one transaction for a row or a split. Its category comes from tagName and the sign of
     * value, and its subcategory only from a non-blank counterparty. An unparseable date or an
     * unknown account throws to the caller's catch.
     */
    private fun addTransaction(
        importAccount: ImportAccount,
        importTransaction: ImportTransaction,
        tagName: String,
        counterparty: String?,
        value: Double
    ) {
        val date: Date = dateFormat.parse(importTransaction.date)
        // The sign goes into withType (1 for value > 0, 0 for zero or negative; transfers use 2)
        // and only the absolute value is stored, so -12.5 gives 0 and 12.5.
        val t = session!!.transactionManager
            .newBuilder()
            .withType(if (value > 0) 1 else 0)
            .withDate(date)
            .withSourceAccountId(
                findAccountId(importAccount.accountName!!, null)!!
                    .toLong()
            )
            .withAmount(abs(value))
        // The row's category text becomes the comment and its note becomes a tag. For linked
        // transfers, linkTransfer sets note to the other account's name.
        if (!importTransaction.category.isNullOrBlank()) {
            t.withComment(importTransaction.category)
        }
        if (!importTransaction.note.isNullOrBlank()) {
            t.addTagName(importTransaction.note!!)
        }
        t.withCategoryId(findCategoryId(tagName, value < 0))
        if (!counterparty.isNullOrBlank()) {
            t.withSubcategoryId(
                findSubcategoryId(
                    tagName,
                    counterparty,
                    value < 0
                )
            )
        }
        t.fetch()
    }

    /**
     * Records the message against the row's source line so the import can continue with the next
     * row.
     */
    private fun reportRowError(t: Exception, importTransaction: ImportTransaction) {
        t.printStackTrace()
        addError(t.message, importTransaction.line)
    }

    /**
     * Moves a leading amount out of the tag value: "12.5:Food" gives amount "12.5" and tag "Food".
     * With limit 2, "5:a:b" keeps tag "a:b". A value with no colon is left unchanged.
     */
    private fun splitTagValue(importTransaction: ImportTransaction) {
        if (!importTransaction.tagValue.isNullOrBlank()) {
            val valueParts = importTransaction.tagValue!!.split(":".toRegex(), limit = 2)
            if (valueParts.size == 2) {
                importTransaction.amount = valueParts[0]
                importTransaction.tagValue = valueParts[1]
            }
        }
    }


    /**
     * Returns the first row in the other account with the same date whose whole tag value is
     * accountName in brackets. The return inside the inline forEach leaves findTransfer itself.
     */
    private fun findTransfer(
        importedAccount: ImportAccount,
        accountName: String, date: String?
    ): ImportTransaction? {
        importedAccount.transactions.forEach { br ->
            // find brother
            if (br.date == date && br.tagValue != null) {
                // only transfer
                val m: Matcher = bracketPattern.matcher(br.tagValue)
                if (m.matches() && m.group(1) == accountName) {
                    // only transfer to current account
                    return br
                }
            }
        }
        return null
    }

    /**
     * A tag value such as "[Savings]" names another account. If that account is in the file, this
     * row and its counterpart from findTransfer get their amount cleared and their note set to the
     * opposite account's name, and each is linked to the other through pair.
     */
    private fun linkTransfer(importTransaction: ImportTransaction, accountName: String) {
        if (importTransaction.tagValue != null) {
            val m: Matcher = bracketPattern.matcher(importTransaction.tagValue)
            if (m.matches()) {
                val otherAccountName: String = m.group(1)
                val importedAccount = findAccount(otherAccountName)
                if (importedAccount != null) {
                    importTransaction.amount = null
                    importTransaction.note = importedAccount.accountName
                    val brother =
                        findTransfer(importedAccount, accountName, importTransaction.date)
                    if (brother != null) {
                        importTransaction.pair = brother
                        brother.pair = importTransaction
                        brother.note = accountName
                        brother.amount = null
                    }
                }
            }
        }
    }

    /**
     * Only rows with a null transferTo are normalised and counted. Rows with transferTo set pass
     * through unchanged.
     */
    private fun readFile(sourceFile: File) {
        cache!!.lineCount = 0
        accounts = reader.readAccounts(sourceFile)
        accounts!!.forEach { importedAccount ->
            importedAccount.transactions.forEach { importTransaction: ImportTransaction ->
                if (importTransaction.transferTo == null) {
                    if (importTransaction.tagValue.isNullOrBlank() && importTransaction.splits.isEmpty()) {
                        importTransaction.amount = "EMPTY"
                    }
                    // Linking runs before splitting, so a bracketed tag is matched whole.
                    linkTransfer(importTransaction, importedAccount.accountName!!)
                    splitTagValue(importTransaction)
                    cache!!.lineCount += 1
                }
            }
        }
    }

    /**
     * A row without splits becomes one transaction. A row with splits becomes one transaction per
     * split, using the split's name and amount. counter.total counts each transaction written, and
     * if a later split fails, the earlier splits stay written.
     */
    private fun importTransaction(
        importTransaction: ImportTransaction,
        importAccount: ImportAccount
    ) {
        try {
            if (importTransaction.splits.isEmpty()) {
                val value = importTransaction.amount!!.toDouble()
                addTransaction(
                    importAccount, importTransaction, importTransaction.tagValue!!,
                    importTransaction.counterparty, value
                )
                counter!!.total += 1
            } else {
                importTransaction.splits.forEach { split ->
                    val splitValue = split.amount!!.toDouble()
                    addTransaction(
                        importAccount, importTransaction, split.name!!, null, splitValue
                    )
                    counter!!.total += 1
                }
            }
        } catch (e: Exception) {
            reportRowError(e, importTransaction)
        }
    }

    private fun importTransfer(
        importTransaction: ImportTransaction,
        importAccount: ImportAccount
    ) {
        if (importTransaction.transferTo != null) {
            importTransferPair(importTransaction, importAccount)
        } else {
            importTransaction(importTransaction, importAccount)
        }
    }

    /**
     * Only the side whose amount is zero or negative writes the transfer, so each linked pair is
     * stored once. Both accounts must be in the catalog under a null currency.
     */
    private fun importTransferPair(
        importTransaction: ImportTransaction,
        importAccount: ImportAccount
    ) {
        try {
            val value = importTransaction.amount!!.toDouble()
            if (value > 0) {
                return
            }
            val absValue = abs(value)
            val accountRef = cache!!.getAccount(importAccount.accountName!!, null)
            val acc = accountRef!!.account
            val dstAccountRef = cache!!.getAccount(importTransaction.transferTo!!, null)
            val dstAcc = dstAccountRef!!.account
            // With equal currencies the destination amount is absValue. Otherwise it is the linked
            // pair's amount, then a repository rate, then absValue itself. So -100 between
            // different currencies, with no pair and no rate, gives 100 on both sides.
            val dstValue =
                if (acc.currencyCode == dstAcc.currencyCode) absValue else if (importTransaction.pair != null) {
                    val result: ImportTransaction? = importTransaction.pair
                    abs(result!!.amount!!.toDouble())
                } else {
                    val rate: CurrencyRate? =
                        session!!.currencyRateRepository.findRate(
                            acc.currencyCode,
                            dstAcc.currencyCode
                        )
                    rate?.convertTo(absValue, dstAcc.currencyCode) ?: absValue
                }
            val date: Date = dateFormat.parse(importTransaction.date)
            val t = session!!.transactionManager
                .newBuilder()
                .withType(2)
                .withDate(date)
                .withSourceAccountId(acc.id!!.toLong())
                .withAmount(absValue)
            if (!importTransaction.category.isNullOrBlank()) {
                t.withComment(importTransaction.category)
            }
            if (!importTransaction.note.isNullOrBlank()) {
                t.addTagName(importTransaction.note!!)
            }
            t.withDestAccountId(dstAcc.id).withDestAmount(dstValue)
            t.fetch()
            counter!!.total += 1
        } catch (e: Exception) {
            reportRowError(e, importTransaction)
        }
    }

    /**
     * Adds an entry with a null currency only for an unseen name. An existing entry is kept as it
     * is.
     */
    private fun ensureAccount(accountName: String) {
        val existing = cache!!.getAccount(accountName, null)
        if (existing == null) {
            val ref = AccountRef(
                accountName,
                null,
                NewAccountProvider(accountName)
            )
            cache!!.putAccount(accountName, null, ref)
        }
    }

    private fun findAccount(accountName: String): ImportAccount? {
        return accounts!!.find { it.accountName == accountName }
    }

    companion object {
        /**
         * Matches a whole value wrapped in square brackets and captures its inside. The match is
         * greedy, so "[a][b]" captures "a][b".
         */
        private val bracketPattern: Pattern = Pattern.compile("^\\[(.*)\\]$")
    }
}
