/*
 * Robolectric tests for the data management screen reached from Settings. They cover backups to a
 * chosen folder with their restore and deletion, the auto-backup settings, test data generation
 * and reset, CSV export with sharing, and import in three formats with account and category
 * mapping. Test data goes straight through the transaction builder with book, which always uses
 * the Wallet account and looks categories up by name and type. Results are read back directly from
 * the DAO session. The import helpers share one path: readFile writes a file and reaches the
 * mapping step, and importMapped maps, imports and checks the outcome.
 */
package com.fenladex.money.backup

import android.Manifest
import android.app.Activity
import android.app.DialogFragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.fenladex.money.AppStart
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.DataUtils
import com.fenladex.money.ui.activity.DataManagementActivity
import com.fenladex.money.ui.activity.ExportTransactionsActivity
import com.fenladex.money.ui.activity.ImportTransactionsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class DataManagementTest {

    private val dm get() = MoneyApp.getInstance().database

    /**
     * Reads every stored account through the DAO, with no repository filtering; first throws if
     * the name is missing.
     */
    private fun account(name: String) = dm.daoSession.accountDao.loadAll().first { it.name == name }

    /**
     * A category is matched on both name and type, so the same name can be looked up separately
     * for each type.
     */
    private fun category(name: String, type: Int) = dm.daoSession.categoryDao.loadAll().first { it.name == name && it.type == type }

    private fun transactionCount() = dm.daoSession.transactionDao.count()

    /**
     * Type 0 needs an expense category and type 1 an income category, e.g. book(1, 500.0,
     * "Salary") finds Salary with type 1. The blocking single() waits until the builder's
     * observable emits.
     */
    private fun book(type: Int, amount: Double, category: String, tag: String? = null) {
        dm.transactionManager.newBuilder().withType(type).withSourceAccountId(account("Wallet").id).withAmount(amount)
                .withDate(Date()).withCategoryId(category(category, type).id).apply { if (tag != null) addTagName(tag) }
                .observe().toBlocking().single()
    }

    /** From the app's start to Settings, then its data row. */
    private fun openDataScreen(): DataManagementActivity {
        AppStart.completeFirstStart()
        val main = AppStart.launch("SETTINGS")
        main.findViewById<View>(R.id.data_management).performClick()
        return AppStart.follow(main) as DataManagementActivity
    }

    /**
     * Clicks, then returns whatever AppStart.follow yields for the clicking screen; callers cast
     * the result to the screen they expect.
     */
    private fun click(activity: Activity, view: View): Activity {
        view.performClick()
        return AppStart.follow(activity)
    }

    private fun confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun dialog(activity: Activity) = activity.fragmentManager.findFragmentByTag("dialog") as DialogFragment

    /** Lays out a list and returns its rows. */
    private fun rows(list: RecyclerView): List<View> {
        // Exact 1000 by 5000 specs make the RecyclerView create children for the rows that fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 5000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun backupRows(screen: Activity): List<View> {
        ShadowLooper.idleMainLooper()
        val container = screen.findViewById<LinearLayout>(R.id.last_savings_container)
        // Only children with a restore_saving button count as backup rows; other children of the
        // container are skipped.
        return (0 until container.childCount).map { container.getChildAt(it) }.filter { it.findViewById<View>(R.id.restore_saving) != null }
    }

    /**
     * Matches rows by file name, so the two backups made the same day are told apart.
     */
    private fun row(screen: Activity, file: File) = backupRows(screen).first { it.findViewById<TextView>(R.id.name).text == file.name }

    @Test
    fun backupGoesToChosenFolderAndRestoresTheDataAsAtTheBackupAndDeletes() {
        val screen = openDataScreen()
        // The folder is chosen through the screen's picker: a new folder "backups", opened, then OK
        shadowOf(MoneyApp.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        screen.findViewById<View>(R.id.backup_path_container).performClick()
        ShadowLooper.idleMainLooper()
        val picker = dialog(screen).view!!
        picker.findViewById<View>(R.id.add_folder).performClick()
        ShadowLooper.idleMainLooper()
        // The new folder's name is typed into the latest alert dialog and confirmed. The folder's
        // row is then opened in the picker list.
        ShadowAlertDialog.getLatestAlertDialog().findViewById<EditText>(R.id.name).setText("backups")
        confirm()
        rows(picker.findViewById(R.id.list)).first { it.findViewById<TextView>(R.id.name).text == "backups" }
                .findViewById<View>(R.id.list_item).performClick()
        ShadowLooper.idleMainLooper()
        picker.findViewById<View>(R.id.ok_btn).performClick()
        ShadowLooper.idleMainLooper()
        // OK in the picker stores the opened folder as backupPath, which the screen also shows.
        val folder = File(MoneyApp.getInstance().appPreferences.backupPath)
        assertEquals("backups", folder.name)
        assertEquals(folder.path, screen.findViewById<TextView>(R.id.backup_path).text.toString())

        book(0, 12.0, "Food", "trip")
        book(1, 500.0, "Salary")
        screen.findViewById<View>(R.id.save_btn).performClick()
        ShadowLooper.idleMainLooper()
        // single() requires exactly one file, so the folder must hold only this backup.
        val file = folder.listFiles()!!.single()
        assertEquals(DataUtils.INSTANCE.buildFileName(0), file.name)
        // The backup is a zip file, and each of the named entries must be present.
        ZipFile(file).use { zip -> listOf("accounts", "transactions", "pr").forEach { assertTrue(it, zip.getEntry(it) != null) } }
        // A second backup the same day takes the next free name; both are listed
        screen.findViewById<View>(R.id.save_btn).performClick()
        ShadowLooper.idleMainLooper()
        val second = File(folder, DataUtils.INSTANCE.buildFileName(1))
        assertTrue(second.exists())
        assertEquals(setOf(file.name, second.name), backupRows(screen).map { it.findViewById<TextView>(R.id.name).text.toString() }.toSet())
        // Only the first backup is kept for the restore and delete steps below.
        second.delete()

        // Change the data, then restore: the data is as at the backup
        book(0, 99.0, "Food")
        dm.daoSession.accountDao.delete(account("Savings"))
        MoneyApp.getInstance().appPreferences.mainCurrencyCode = "EUR"
        // There are three transactions: the two booked before the backup plus the 99.0 one booked
        // after it.
        assertEquals(3L, transactionCount())
        row(screen, file).findViewById<View>(R.id.restore_saving).performClick()
        ShadowLooper.idleMainLooper()
        confirm()
        // The restore brings back exactly the backed-up state. The 99.0 expense is gone, the
        // deleted Savings account returns, the trip tag and its single link are back, and the main
        // currency is USD again instead of EUR.
        assertEquals(listOf(12.0, 500.0), dm.daoSession.transactionDao.loadAll().map { it.amount }.sorted())
        assertTrue(dm.daoSession.accountDao.loadAll().any { it.name == "Savings" })
        assertEquals(listOf("trip"), dm.daoSession.tagDao.loadAll().map { it.name })
        assertEquals(1L, dm.daoSession.transactionTagDao.count())
        assertEquals("USD", MoneyApp.getInstance().appPreferences.mainCurrencyCode)

        row(screen, file).findViewById<View>(R.id.delete_saving).performClick()
        ShadowLooper.idleMainLooper()
        confirm()
        assertFalse(file.exists())
        // Deleting the only listed backup removes its file and its row. The container still keeps
        // two children, and neither is a backup row.
        assertTrue(backupRows(screen).isEmpty())
        assertEquals(2, screen.findViewById<LinearLayout>(R.id.last_savings_container).childCount)
    }

    @Test
    fun restoringABackupThatIsGoneOrEmptyKeepsTheData() {
        val screen = openDataScreen()
        book(0, 12.0, "Food")
        screen.findViewById<View>(R.id.save_btn).performClick()
        // With no folder chosen, the test looks for the backup in dbDir under index 0's file name.
        val file = File(DataUtils.INSTANCE.dbDir, DataUtils.INSTANCE.buildFileName(0))
        // The row is found once, before any damage, and its restore button is clicked in both
        // cases.
        val row = row(screen, file)
        // First the file is deleted, then it is recreated with zero bytes. In both cases a
        // confirmed restore must leave the one transaction and the Wallet account in place.
        for (damage in listOf({ assertTrue(file.delete()) }, { file.writeBytes(ByteArray(0)) })) {
            damage()
            row.findViewById<View>(R.id.restore_saving).performClick()
            ShadowLooper.idleMainLooper()
            confirm()
            assertEquals(1L, transactionCount())
            assertTrue(dm.daoSession.accountDao.loadAll().any { it.name == "Wallet" })
        }
    }

    @Test
    fun autoBackupSwitchAndCountAreStoredAndABadCountFallsBackToTen() {
        val screen = openDataScreen()
        val prefs = MoneyApp.getInstance().appPreferences
        screen.findViewById<Switch>(R.id.auto_backup_check).isChecked = true
        // Toggling the switch stores the flag at once, with no pause needed.
        assertTrue(prefs.isAutoBackup)
        val count = screen.findViewById<EditText>(R.id.auto_backup_numbers)
        count.setText("2")
        // The count is stored only on pause, which is called directly here.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen)
        assertEquals(2, prefs.autoBackupCount)
        count.setText("abc")
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen)
        // Text that is not a number is stored as 10, and 10 is written back into the field.
        assertEquals(10, prefs.autoBackupCount)
        assertEquals("10", count.text.toString())
    }

    @Test
    fun generateAddsTestTransactionsAndResetEmptiesTheData() {
        val screen = openDataScreen()
        screen.findViewById<View>(R.id.generate_data_btn).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(4200L, transactionCount())
        screen.findViewById<View>(R.id.reset_data_btn).performClick()
        ShadowLooper.idleMainLooper()
        confirm()
        assertEquals(0L, transactionCount())
        // After confirmation, reset empties transactions, accounts and categories alike, and
        // reports this with a toast.
        assertEquals(0L, dm.daoSession.accountDao.count())
        assertEquals(0L, dm.daoSession.categoryDao.count())
        assertEquals(screen.getString(R.string.data_was_deleted), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun exportOfThreeTransactionsGivesACsvWithTheirRows() {
        val screen = openDataScreen()
        book(0, 12.5, "Food")
        book(0, 30.0, "Transport")
        book(1, 700.0, "Salary")
        shadowOf(MoneyApp.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val export = click(screen, screen.findViewById(R.id.export_transactions_btn)) as ExportTransactionsActivity
        // Position 1 is the format that writes the .csv file checked below.
        export.findViewById<Spinner>(R.id.format).setSelection(1)

        // With all three types unchecked there is nothing to export: a toast says so, and no file
        // is written.
        listOf(R.id.expense_check, R.id.income_check, R.id.transfer_check).forEach { export.findViewById<android.widget.CheckBox>(it).isChecked = false }
        export.findViewById<View>(R.id.save_btn).performClick()
        assertEquals(export.getString(R.string.no_data_for_export), ShadowToast.getTextOfLatestToast())
        // listFiles() must return an empty array here, so externalAppDir has to start empty in
        // each test.
        assertTrue(DataUtils.INSTANCE.externalAppDir.listFiles()!!.isEmpty())

        listOf(R.id.expense_check, R.id.income_check).forEach { export.findViewById<android.widget.CheckBox>(it).isChecked = true }
        export.findViewById<View>(R.id.save_btn).performClick()
        ShadowLooper.idleMainLooper()
        val file = DataUtils.INSTANCE.externalAppDir.listFiles()!!.single()
        assertEquals("transactions_" + SimpleDateFormat("yyyy_MM_dd").format(Date()) + ".csv", file.name)
        val lines = file.readLines().filter { it.isNotBlank() }
        // Three transactions yield four non-blank lines, one more than the rows, and each category
        // name appears on exactly one line.
        assertEquals(4, lines.size)
        listOf("Food", "Transport", "Salary").forEach { name -> assertEquals(name, 1, lines.count { it.contains(name) }) }

        export.findViewById<View>(R.id.send_btn).performClick()
        ShadowLooper.idleMainLooper()
        // Send starts a chooser that wraps an ACTION_SEND intent carrying the file as
        // EXTRA_STREAM.
        val chooser = shadowOf(export).nextStartedActivity
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!
        assertEquals(android.content.Intent.ACTION_SEND, send.action)
        assertTrue(send.hasExtra(android.content.Intent.EXTRA_STREAM))
    }

    /** Opens the import from the data screen, picks [name] in the file chooser, the format, and Next. */
    private fun readFile(name: String, text: String, format: Int, charset: Charset = Charsets.UTF_8, checkNoFile: Boolean = false): ImportTransactionsActivity {
        // The source file is written into externalAppDir in the given charset before any screen
        // opens.
        File(DataUtils.INSTANCE.externalAppDir, name).writeText(text, charset)
        val screen = openDataScreen()
        val import = click(screen, screen.findViewById(R.id.import_transactions_btn)) as ImportTransactionsActivity
        if (checkNoFile) {
            // Next without a file stays on the step with an error
            import.findViewById<View>(R.id.next_btn).performClick()
            assertEquals(import.getString(R.string.choose_source_file), import.findViewById<TextView>(R.id.file_error).text.toString())
            assertEquals(View.VISIBLE, import.findViewById<View>(R.id.file_error).visibility)
        }
        import.findViewById<View>(R.id.source_file_container).performClick()
        ShadowLooper.idleMainLooper()
        val chooser = dialog(import).view!!
        // The chooser takes the file by the name typed into its field.
        chooser.findViewById<EditText>(R.id.file_edit).setText(name)
        chooser.findViewById<View>(R.id.ok_btn).performClick()
        ShadowLooper.idleMainLooper()
        import.findViewById<Spinner>(R.id.format).setSelection(format)
        import.findViewById<View>(R.id.next_btn).performClick()
        ShadowLooper.idleMainLooper()
        return import
    }

    /** On the mapping step: sets the row named [from] in [listId] to [to]. */
    private fun map(import: Activity, listId: Int, from: String, to: String) {
        val list = import.findViewById<ViewGroup>(listId)
        // Rows are matched by the start of their name text; first throws if no row matches.
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.name).text.startsWith(from) }
        val spinner = row.findViewById<Spinner>(R.id.choice)
        // Selects the first spinner position whose item equals to. first throws if the target is
        // not offered, e.g. an account that does not exist.
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == to })
    }

    /** Maps the file's "Purse" to Wallet and "Meals" to Food, imports, and checks two expenses landed there. */
    private fun importMapped(import: ImportTransactionsActivity, lines: Int, amounts: List<Double>) {
        // The lines count must equal the expected number of data lines, with no bad lines.
        assertEquals(lines.toString(), import.findViewById<TextView>(R.id.lines_count).text.toString())
        assertEquals("0", import.findViewById<TextView>(R.id.bad_lines_count).text.toString())
        map(import, R.id.accounts, "Purse", "Wallet")
        map(import, R.id.expense_categories, "Meals", "Food")
        val accounts = dm.daoSession.accountDao.count()
        import.findViewById<View>(R.id.next_btn).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(amounts.size.toString(), import.findViewById<TextView>(R.id.transactions_count).text.toString())
        val imported = dm.daoSession.transactionDao.loadAll()
        assertEquals(amounts, imported.map { it.amount }.sorted())
        assertTrue(imported.all { it.sourceAccountId == account("Wallet").id && it.categoryId == category("Food", 0).id && it.type == 0 })
        // An unchanged account count shows that mapping Purse to Wallet created no new account.
        assertEquals(accounts, dm.daoSession.accountDao.count())
        import.findViewById<View>(R.id.next_btn).performClick()
        // The second Next finishes the import with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(import).resultCode)
        assertTrue(import.isFinishing)
    }

    /** Reads an app CSV of two expenses of today from "Purse" in "Meals". */
    private fun readAppCsv(): ImportTransactionsActivity {
        // Today's date in the device's date format, so both rows fall on today.
        val date = android.text.format.DateFormat.getDateFormat(MoneyApp.getInstance()).format(Date())
        return readFile("money.csv", "type,date,account,currency,amount,note,category\n" +
                "expense,\"$date\",Purse,USD,12.5,,Meals\nexpense,\"$date\",Purse,USD,7,lunch,Meals\n", 0)
    }

    @Test
    fun appCsvImportBringsItsTransactionsInWithMapping() {
        importMapped(readAppCsv(), 2, listOf(7.0, 12.5))
    }

    @Test
    fun importKeepsItsStepAndDataWhenItsScreenIsRecreated() {
        readAppCsv()
        // AppStart.recreate gives a new instance of the import screen, and importMapped then runs
        // on it unchanged. The mapping step and the data already read must therefore survive
        // recreation.
        importMapped(AppStart.recreate() as ImportTransactionsActivity, 2, listOf(7.0, 12.5))
    }

    @Test
    fun qifImportBringsItsTransactionsInWithMapping() {
        // These are QIF records. The amounts -20.00 and -4.50 are imported as 20.0 and 4.5, and
        // Meals:Snacks names the category Meals with the subcategory Snacks.
        val import = readFile("money.qif", "!Account\nNPurse\n^\n!Type:Cash\nD05/03/2021\nT-20.00\nLMeals\n^\n" +
                "D06/03/2021\nT-4.50\nLMeals:Snacks\n^\n", 1)
        importMapped(import, 2, listOf(4.5, 20.0))
        // The Snacks subcategory is created under Food, the category Meals was mapped to, and the
        // 4.5 transaction points to it.
        val snacks = dm.daoSession.subcategoryDao.loadAll().single { it.name == "Snacks" }
        assertEquals(category("Food", 0).id, snacks.categoryId)
        assertEquals(snacks.id, dm.daoSession.transactionDao.loadAll().single { it.amount == 4.5 }.subcategoryId)
    }

    @Test
    fun statementImportBringsItsOkRowsInWithMapping() {
        val header = "date;n;account;status;a;b;amount;currency;category;c;note\n"
        // Semicolon-separated statement rows with comma decimals, e.g. -120,50 becomes 120.5. The
        // file is written in Windows-1251.
        val import = readFile("statement.csv", header +
                "05.03.2021 10:00:00;1;Purse;OK;;;-120,50;USD;Meals;;shop\n" +
                "06.03.2021 11:00:00;2;Purse;DECLINED;;;-99,00;USD;Meals;;x\n" +
                "07.03.2021 12:00:00;3;Purse;OK;;;-8,00;USD;Meals;;café\n", 2, Charset.forName("Windows-1251"))
        // All three lines are read, but only the two with status OK are imported; the DECLINED
        // -99,00 row is left out.
        importMapped(import, 3, listOf(8.0, 120.5))
    }

    @Test
    fun fileOfAnotherFormatIsRefused() {
        // The app's CSV read as a bank statement: every row is unreadable, each is logged, nothing is written
        val date = android.text.format.DateFormat.getDateFormat(MoneyApp.getInstance()).format(Date())
        // Position 2 is the statement format from the statement test. With checkNoFile set,
        // readFile first checks that Next without a file is refused.
        val import = readFile("money.csv", "type,date,account,currency,amount,note,category\n" +
                "expense,\"$date\",Purse,USD,12.5,,Meals\nexpense,\"$date\",Purse,USD,7,,Meals\n", 2, checkNoFile = true)
        assertEquals("2", import.findViewById<TextView>(R.id.lines_count).text.toString())
        assertEquals("2", import.findViewById<TextView>(R.id.bad_lines_count).text.toString())
        import.findViewById<View>(R.id.next_btn).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("0", import.findViewById<TextView>(R.id.transactions_count).text.toString())
        // The log holds one "Line N: " entry for each of the two bad lines, and the database stays
        // empty.
        assertEquals(2, Regex("Line \\d+: ").findAll(import.findViewById<TextView>(R.id.log).text).count())
        assertEquals(0L, transactionCount())
    }
}
