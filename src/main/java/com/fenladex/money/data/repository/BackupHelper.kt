/*
 * Saves every database table and a few preferences to a zip archive of named JSON entries, and
 * rebuilds the database from such an archive. writeBackup loads each table through its DAO, maps
 * each row with JsonMapper, writes non-empty arrays as separate entries and always adds the
 * preferences entry "pr". readBackup confirms the archive has an entry, drops and recreates all
 * tables, then walks the entries in archive order. restoreEntry sends each entry by name to a
 * method that reads the whole entry as JSON and inserts its rows. pruneOldBackups writes a new
 * numbered archive and then deletes the oldest archives beyond the configured count, while
 * listBackupFiles returns the newest ones.
 */
package com.fenladex.money.data.repository

import com.fenladex.money.data.DataManager
import com.fenladex.money.data.DataUtils
import com.fenladex.money.data.JsonMapper
import com.fenladex.money.data.dao.DaoMaster
import com.fenladex.money.data.dao.DaoSession
import com.fenladex.money.data.dao.PatternTag
import com.fenladex.money.data.dao.Tag
import com.fenladex.money.data.dao.TagDao
import com.fenladex.money.data.dao.Transaction
import com.fenladex.money.data.dao.TransactionPattern
import com.fenladex.money.data.dao.TransactionTag
import com.fenladex.money.data.period.PeriodSpec
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream
import org.apache.commons.compress.archivers.ArchiveEntry
import org.apache.commons.io.FileUtils
import org.apache.commons.io.IOUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileFilter
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date
import java.util.zip.ZipException

abstract class BackupHelper(dataManager: DataManager) : BackupBase(dataManager) {

    /**
     * Reads only the current entry, because the zip stream reports -1 at the end of that entry
     * rather than the archive, and parses the bytes as a JSON array; any failure, malformed JSON
     * included, is rethrown unchecked as RuntimeException.
     */
    private fun readJsonArray(zipInStream: ZipArchiveInputStream): JSONArray {
        val baos = ByteArrayOutputStream()
        try {
            val buf = ByteArray(1024)
            var length = zipInStream.read(buf)
            while (length != -1) {
                baos.write(buf, 0, length)
                length = zipInStream.read(buf)
            }
            return JSONArray(baos.toString())
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
    }

    private fun restoreTrash(daoSession: DaoSession, jsonMapper: JsonMapper, zipInStream: ZipArchiveInputStream) {
        val ja = readJsonArray(zipInStream)

        // Elements that are not JSON objects are dropped because optJSONObject yields null; for an
        // empty array the range 0..-1 has no elements, so nothing is inserted.
        val items = (0..ja.length() - 1).mapNotNull { ja.optJSONObject(it) }.map { jo: JSONObject ->
            jsonMapper.parseTrash(jo)
        }

        for (item in items) daoSession.insert(item)
    }

    /**
     * Reuses an existing tag with the same name and creates one only when none exists, so one tag
     * row is shared by every transaction and pattern that names it; the !! calls require that the
     * inserts have already given both the tag and the transaction an id.
     */
    private fun attachTransactionTag(tagName: String, transaction: Transaction, daoSession: DaoSession) {
        val dbTags = daoSession.tagDao.queryBuilder().where(TagDao.Properties.Name.eq(tagName)).list()
        // If several tags share the name, the first row the query returns is linked.
        val tag = if (dbTags.isEmpty()) {
            Tag().apply {
                name = tagName
                updated = Date()
                daoSession.insert(this)
            }
        } else dbTags.get(0)
        val transactionTag = TransactionTag().apply {
            this.tagId = tag.id!!
            this.transactionId = transaction.id!!
        }
        daoSession.insert(transactionTag)
    }

    /**
     * Same lookup-or-create as attachTransactionTag, but the link row points at a pattern; the
     * pattern must have been inserted first so that its id is set.
     */
    private fun attachPatternTag(tagName: String, pattern: TransactionPattern, daoSession: DaoSession) {
        val dbTags = daoSession.tagDao.queryBuilder().where(TagDao.Properties.Name.eq(tagName)).list()
        val tag = if (dbTags.isEmpty()) {
            Tag().apply {
                name = tagName
                updated = Date()
                daoSession.insert(this)
            }
        } else dbTags.get(0)

        val patternTag = PatternTag().apply {
            this.tagId = tag.id!!
            this.patternId = pattern.id!!
        }
        daoSession.insert(patternTag)
    }

    /**
     * Opens a named entry, copies the UTF-8 bytes of the text in 1024-byte chunks and closes the
     * entry, which must happen before the next putArchiveEntry.
     */
    @Throws(IOException::class)
    private fun writeEntry(name: String, json: String, zipOutStream: ZipArchiveOutputStream) {
        val entry = ZipArchiveEntry(name)
        zipOutStream.putArchiveEntry(entry)

        val byteArrayInputStream = ByteArrayInputStream(json.toByteArray(charset("UTF-8")))

        val buf = ByteArray(1024)
        var i = byteArrayInputStream.read(buf)
        while (i != -1) {
            zipOutStream.write(buf, 0, i)
            i = byteArrayInputStream.read(buf)
        }
        zipOutStream.closeArchiveEntry()
    }

    /**
     * Absent keys fall back to org.json defaults: an empty string, false, and -1 for syncType as
     * given here.
     */
    private fun restorePreferences(root: JSONObject) { // update preferences
        val prefs = preferences

        prefs.mainCurrencyCode = root.optString("currencyCode")
        prefs.isFirstStart = root.optBoolean("start")
        prefs.periodSpec = PeriodSpec(root.optString("period"))

        preferences.commit()

        // The -1 default matches writeBackup, which omits syncType when it is negative, so a value
        // of -1 survives a round trip.
        prefs.syncType = root.optInt("syncType", -1)
        prefs.syncToken = root.optString("syncToken")
    }

    /**
     * Same read loop as readJsonArray, but parse and IO errors propagate as JSONException or
     * IOException instead of being wrapped.
     */
    @Throws(IOException::class, JSONException::class)
    private fun readJsonObject(zipInStream: ZipArchiveInputStream): JSONObject {
        val baos = ByteArrayOutputStream()
        val buf = ByteArray(1024)
        var length = zipInStream.read(buf)
        while (length != -1) {
            baos.write(buf, 0, length)
            length = zipInStream.read(buf)
        }
        return JSONObject(baos.toString())
    }

    private fun restoreSyncLogs(daoSession: DaoSession, jsonMapper: JsonMapper, zipInStream: ZipArchiveInputStream) {
        val ja = readJsonArray(zipInStream)

        val items = (0..ja.length() - 1).mapNotNull { ja.optJSONObject(it) }.map { jo: JSONObject ->
            jsonMapper.parseSyncLog(jo)
        }

        for (item in items) daoSession.insert(item)
    }

    /**
     * Each pattern is inserted before its tags are attached, because the link rows need the id
     * that the insert assigns.
     */
    private fun restorePatterns(daoSession: DaoSession, jsonMapper: JsonMapper, zipInStream: ZipArchiveInputStream) {
        val accounts = readJsonArray(zipInStream)
        for (i in 0 until accounts.length()) {
            val jo = accounts.optJSONObject(i) ?: continue

            val pattern = jsonMapper.parsePattern(jo)
            daoSession.insert(pattern)

            val tags = jo.optJSONArray("tags")
            (0..tags.length() - 1).mapNotNull { tags.optString(it) }
                    .forEach { name -> attachPatternTag(name, pattern, daoSession) }
        }
    }

    /**
     * Follows the same order as restorePatterns: insert the transaction, then link each name in
     * its "tags" array through attachTransactionTag.
     */
    private fun restoreTransactions(daoSession: DaoSession, jsonMapper: JsonMapper, zipInStream: ZipArchiveInputStream) {
        val accounts = readJsonArray(zipInStream)
        for (i in 0 until accounts.length()) {
            val jo = accounts.optJSONObject(i) ?: continue

            val transaction = jsonMapper.parseTransaction(jo)
            daoSession.insert(transaction)

            val tags = jo.optJSONArray("tags")
            (0..tags.length() - 1).mapNotNull { tags.optString(it) }
                    .forEach { name -> attachTransactionTag(name, transaction, daoSession) }
        }
    }

    /**
     * Parses the whole array before inserting, so a mapping error stops this entry before any debt
     * is written.
     */
    private fun restoreDebts(daoSession: DaoSession, jsonMapper: JsonMapper, zipInStream: ZipArchiveInputStream) {
        val items = readJsonArray(zipInStream)

        val debts = (0..items.length() - 1).mapNotNull { items.optJSONObject(it) }.map { jo: JSONObject ->
            jsonMapper.parseDebt(jo)
        }

        for (debt in debts) daoSession.insert(debt)
    }

    private fun restoreDebtNotes(daoSession: DaoSession, jsonMapper: JsonMapper, zipInStream: ZipArchiveInputStream) {
        val items = readJsonArray(zipInStream)

        val debtNotes = (0..items.length() - 1).mapNotNull { items.optJSONObject(it) }.map { jo: JSONObject ->
            jsonMapper.parseDebtNote(jo)
        }

        for (debt in debtNotes) daoSession.insert(debt)
    }

    private fun restoreCurrencyRates(daoSession: DaoSession, jsonMapper: JsonMapper, zipInStream: ZipArchiveInputStream) {
        val items = readJsonArray(zipInStream)

        val rates = (0..items.length() - 1).mapNotNull { items.optJSONObject(it) }.map { jo: JSONObject ->
            jsonMapper.parseCurrencyRate(jo)
        }

        for (rate in rates) daoSession.insert(rate)
    }

    /**
     * Each subcategory takes the id of the category that was just inserted, overriding whatever
     * parseSubcategory set, so the link follows the new row rather than ids stored in the archive.
     */
    private fun restoreCategories(daoSession: DaoSession, jsonMapper: JsonMapper, zipInStream: ZipArchiveInputStream) {
        val categories = readJsonArray(zipInStream)
        for (i in 0 until categories.length()) {
            val jo = categories.optJSONObject(i) ?: continue

            val category = jsonMapper.parseCategory(jo)
            daoSession.insert(category)

            val subcategories = jo.optJSONArray("subcategories")
            for (k in 0 until subcategories.length()) {
                val jsubcategory = subcategories.optJSONObject(k)

                val subcategory = jsonMapper.parseSubcategory(jsubcategory)
                subcategory.categoryId = category.id
                daoSession.insert(subcategory)
            }
        }
    }

    /**
     * Dependencies are tied to their plan in the same way: planId is set from the freshly inserted
     * plan.
     */
    private fun restoreBudgetPlans(daoSession: DaoSession, jsonMapper: JsonMapper, zipInStream: ZipArchiveInputStream) {
        val plans = readJsonArray(zipInStream)
        for (i in 0 until plans.length()) {
            val jo = plans.optJSONObject(i) ?: continue

            val plan = jsonMapper.parseBudgetPlan(jo)
            daoSession.insert(plan)

            val dependencies = jo.optJSONArray("dependencies")
            for (k in 0 until dependencies.length()) {
                val jdependency = dependencies.optJSONObject(k)

                val dependency = jsonMapper.parseDependency(jdependency)
                dependency.planId = plan.id
                daoSession.insert(dependency)
            }
        }
    }

    private fun restoreAccounts(daoSession: DaoSession, jsonMapper: JsonMapper, zipInStream: ZipArchiveInputStream) {
        val accounts = readJsonArray(zipInStream)

        val items = (0..accounts.length() - 1).mapNotNull { accounts.optJSONObject(it) }.map { jo: JSONObject ->
            jsonMapper.parseAccount(jo)
        }

        for (item in items) daoSession.insert(item)
    }

    /**
     * Unknown entry names are ignored. Each table entry runs in its own transaction, so an
     * exception rolls back only that entry's inserts, while earlier entries stay committed. Tag
     * rows created while linking are inserted inside the transaction of their transactions or
     * patterns entry. The "pr" entry is applied outside any transaction.
     */
    @Throws(IOException::class, JSONException::class)
    private fun restoreEntry(entry: ArchiveEntry, daoSession: DaoSession, jsonMapper: JsonMapper, zipInStream: ZipArchiveInputStream) {
        when (entry.name) {
            "accounts" -> daoSession.runInTx { restoreAccounts(daoSession, jsonMapper, zipInStream) }
            "budget" -> daoSession.runInTx { restoreBudgetPlans(daoSession, jsonMapper, zipInStream) }
            "categories" -> daoSession.runInTx { restoreCategories(daoSession, jsonMapper, zipInStream) }
            "rates" -> daoSession.runInTx { restoreCurrencyRates(daoSession, jsonMapper, zipInStream) }
            "debts" -> daoSession.runInTx { restoreDebts(daoSession, jsonMapper, zipInStream) }
            "debtNotes" -> daoSession.runInTx { restoreDebtNotes(daoSession, jsonMapper, zipInStream) }
            "transactions" -> daoSession.runInTx { restoreTransactions(daoSession, jsonMapper, zipInStream) }
            "patterns" -> daoSession.runInTx { restorePatterns(daoSession, jsonMapper, zipInStream) }
            "syncLogs" -> daoSession.runInTx { restoreSyncLogs(daoSession, jsonMapper, zipInStream) }
            "trash" -> daoSession.runInTx { restoreTrash(daoSession, jsonMapper, zipInStream) }
            "pr" -> restorePreferences(readJsonObject(zipInStream))
        }
    }

    /**
     * Returns max backups most recent backup files.
     *
     * @param max Max items of the list.
     * @return Backup files list.
     */
    fun listBackupFiles(max: Int): List<File> {
        // listFiles returns null when the directory is missing or unreadable, which gives an empty
        // list. This filter checks only the name prefix, unlike the stricter BackupFileFilter used
        // for pruning.
        val items = DataUtils.INSTANCE.dbDir.listFiles(BackupNameFilter) ?: return emptyList()
        val list: MutableList<File> = ArrayList()

        items.apply {
            // Sorts the array in place by modification time, newest first.
            if (size > 1) sortWith(FileNewestFirstComparator())

            // The size check comes after the add, so at least one file is returned whenever any
            // exists; with max = 0 and three files, the result holds one file.
            for (item in items) {
                list.add(item)
                if (list.size >= max)
                    break
            }
        }

        return list
    }

    /**
     * Writes a new archive and then trims the backups down to preferences.autoBackupCount.
     */
    @Throws(IOException::class, JSONException::class)
    fun pruneOldBackups() {
        val dir = DataUtils.INSTANCE.dbDir

        var file = File(dir, DataUtils.INSTANCE.buildArchiveName(0))
        var fi = 0
        // Probes indexes upward until a name is unused; if archives 0 and 1 exist, the new backup
        // gets index 1 + 1 = 2.
        while (file.exists()) {
            fi++
            file = File(dir, DataUtils.INSTANCE.buildArchiveName(fi))
        }

        // save new file
        writeBackup(file)

        val items = DataUtils.INSTANCE.dbDir.listFiles(BackupFileFilter)

        items?.apply {
            val maxBackups = preferences.autoBackupCount
            // For example, with 7 matching files and a limit of 5, the two files with the oldest
            // modification times are deleted. The file just written has the newest time, so it is
            // kept unless the limit is below 1.
            if (size > maxBackups) { // sort files by modification time ascending
                if (size > 1) sortWith(FileOldestFirstComparator())

                val list: MutableList<File> = ArrayList(items.toList())

                while (list.size > maxBackups) {
                    // deleteQuietly ignores failures, so a file that cannot be deleted still
                    // counts as removed.
                    val item = list.removeAt(0)
                    FileUtils.deleteQuietly(item)
                }
            }
        }
    }

    /**
     * Write all db data to the target file as a zip archive.
     *
     * @param file Target archive file.
     */
    @Throws(IOException::class, JSONException::class)
    fun writeBackup(file: File) {
        // Empty tables produce no entry, so after a restore drops all tables, a missing entry
        // simply leaves that table empty.
        val jsonMapper = JsonMapper()
        val daoSession = dataManager.daoSession

        // Opening the stream creates or truncates the target file at once.
        val zipOutStream = ZipArchiveOutputStream(BufferedOutputStream(FileOutputStream(file)))

        try {
            // write accounts
            val accounts = daoSession.accountDao.loadAll()
            val jaccounts = JSONArray().apply {
                // map is used only for its side effect: put appends each row's JSON to this array.
                accounts.map { account -> put(jsonMapper.accountToJson(account)) }
            }
            if (jaccounts.length() > 0)
                // toString(2) pretty-prints with an indent of two spaces.
                writeEntry("accounts", jaccounts.toString(2), zipOutStream)

            // write budget plans
            val plans = daoSession.budgetPlanDao.loadAll()
            val jplans = JSONArray().apply {
                plans.map { plan -> put(jsonMapper.budgetPlanToJson(plan)) }
            }
            if (jplans.length() > 0)
                writeEntry("budget", jplans.toString(2), zipOutStream)

            // write categories
            val categories = daoSession.categoryDao.loadAll()
            val jcategories = JSONArray().apply {
                categories.map { category -> put(jsonMapper.categoryToJson(category)) }
            }
            if (jcategories.length() > 0)
                writeEntry("categories", jcategories.toString(2), zipOutStream)

            // write currency rates
            val rates = daoSession.currencyRateDao.loadAll()
            val jrates = JSONArray().apply {
                rates.map { rate -> put(jsonMapper.currencyRateToJson(rate)) }
            }
            if (jrates.length() > 0)
                writeEntry("rates", jrates.toString(2), zipOutStream)


            // write debts
            val debts = daoSession.debtDao.loadAll()
            val jdebts = JSONArray().apply {
                debts.map { debt -> put(jsonMapper.debtToJson(debt)) }
            }
            if (jdebts.length() > 0)
                writeEntry("debts", jdebts.toString(2), zipOutStream)

            // write debt notes
            val debtNotes = daoSession.debtNoteDao.loadAll()
            val jdebtNotes = JSONArray().apply {
                debtNotes.map { debtNote -> put(jsonMapper.debtNoteToJson(debtNote)) }
            }
            if (jdebtNotes.length() > 0)
                writeEntry("debtNotes", jdebtNotes.toString(2), zipOutStream)

            // write transactions
            val transactions = daoSession.transactionDao.loadAll()
            val jtransactions = JSONArray().apply {
                transactions.map { transaction -> put(jsonMapper.transactionToJson(transaction)) }
            }
            if (jtransactions.length() > 0)
                writeEntry("transactions", jtransactions.toString(2), zipOutStream)


            // write patterns
            val transactionPatterns = daoSession.transactionPatternDao.loadAll()
            val jpatterns = JSONArray().apply {
                transactionPatterns.map { pattern -> put(jsonMapper.patternToJson(pattern)) }
            }
            if (jpatterns.length() > 0)
                writeEntry("patterns", jpatterns.toString(2), zipOutStream)

            // write sync logs
            val syncLogs = daoSession.syncLogDao.loadAll()
            val jlogs = JSONArray().apply {
                syncLogs.map { log -> put(jsonMapper.syncLogToJson(log)) }
            }
            if (jlogs.length() > 0)
                writeEntry("syncLogs", jlogs.toString(2), zipOutStream)

            // write trash
            val items = daoSession.trashDao.loadAll()
            val jitems = JSONArray().apply {
                items.map { trash -> put(jsonMapper.trashToJson(trash)) }
            }
            if (jitems.length() > 0)
                writeEntry("trash", jitems.toString(2), zipOutStream)

            // write preferences
            val prefs = preferences
            val jPrefs = JSONObject().apply {
                put("currencyCode", prefs.mainCurrencyCode)
                put("start", prefs.isFirstStart)
                put("period", prefs.periodSpec.serialize())

                val syncType = prefs.syncType
                // A negative syncType is left out; restorePreferences reads it back as -1.
                if (syncType >= 0) put("syncType", syncType)

                // A null syncToken is left out of the entry.
                prefs.syncToken?.apply { put("syncToken", this) }
            }

            // The preferences entry is written even when every table is empty, so each archive
            // from this method has at least one entry, which readBackup requires.
            writeEntry("pr", jPrefs.toString(2), zipOutStream)
        } finally {
            // Closing finishes the archive on success, and also on failure, when the file keeps
            // only the entries written so far.
            IOUtils.closeQuietly(zipOutStream)
        }
    }

    /**
     * Restores the database content from the data stored in the file.
     *
     * @param sourceFile Backup archive.
     */
    @Throws(IOException::class, JSONException::class)
    fun readBackup(sourceFile: File) {
        val jsonMapper = JsonMapper()
        val dataManager = dataManager

        val db = dataManager.database
        // Opened and its first entry read before anything is dropped, so a missing, empty or
        // foreign file leaves the data as it is.
        val zipInStream = ZipArchiveInputStream(BufferedInputStream(FileInputStream(sourceFile)))
        // Reading an entry header before anything else makes a file that is not a zip archive fail
        // here, while the database is still intact.
        var entry = zipInStream.getNextZipEntry()
        if (entry == null) {
            IOUtils.closeQuietly(zipInStream)
            throw ZipException(sourceFile.path)
        }
        // The archive replaces the current data, whose ids it would otherwise collide with.
        DaoMaster.dropAllTables(db, true)
        // The tables were just dropped, so they are created without an if-not-exists check.
        DaoMaster.createAllTables(db, false)
        // Restores go through a fresh session on the rebuilt tables rather than through
        // dataManager.daoSession.
        val daoSession = DaoMaster(db).newSession()

        try {
            while (entry != null) {
                // Directory entries carry no data and are skipped.
                if (!entry.isDirectory) restoreEntry(entry, daoSession, jsonMapper, zipInStream)
                entry = zipInStream.getNextZipEntry()
            }
        } finally {
            IOUtils.closeQuietly(zipInStream)
            // The database is closed whether or not every entry was restored.
            db.close()
        }

        // Runs only after a restore with no exceptions, since any exception leaves the method from
        // the finally block.
        dataManager.notifyDataChanged()
    }

    /**
     * Orders by modification time ascending; pruning uses it to delete from the front of the list.
     * File.lastModified returns 0 for a missing file, so such a file sorts first.
     */
    class FileOldestFirstComparator : Comparator<File> {
        override fun compare(lhs: File, rhs: File): Int {
            val t0 = lhs.lastModified()
            val t1 = rhs.lastModified()
            return t0.compareTo(t1)
        }
    }

    /**
     * Reverses the comparison to order newest first, which listBackupFiles relies on.
     */
    class FileNewestFirstComparator : Comparator<File> {
        override fun compare(lhs: File, rhs: File): Int {
            val t0 = lhs.lastModified()
            val t1 = rhs.lastModified()
            return t1.compareTo(t0)
        }
    }

    /**
     * Accepts only regular files whose names have both the "moneyApp_" prefix and the ".mappba"
     * suffix, so pruning never deletes directories or other files.
     */
    object BackupFileFilter : FileFilter {
        override fun accept(pathname: File): Boolean {
            if (pathname.isDirectory) return false
            val name = pathname.name
            return name.startsWith("moneyApp_") && name.endsWith(".mappba")
        }
    }

    /**
     * Checks only the "moneyApp_" prefix, so directories and files with any extension are also
     * listed.
     */
    object BackupNameFilter : FileFilter {
        override fun accept(pathname: File): Boolean {
            val name = pathname.name
            return name.startsWith("moneyApp_")
        }
    }
}
