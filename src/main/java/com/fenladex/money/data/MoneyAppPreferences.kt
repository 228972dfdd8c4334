package com.fenladex.money.data

import android.content.Context
import android.content.SharedPreferences
import com.fenladex.money.data.period.PeriodSpec
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The app's settings, one SharedPreferences file. Every setter writes at once through apply();
 * commit() forces the pending writes to disk.
 */
class MoneyAppPreferences(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    // region Currency, period, formats

    /**
     * The currency totals are shown in. Until one is chosen it is the currency of the device's
     * locale.
     */
    var mainCurrencyCode: String
        get() = prefs.getString(MAIN_CURRENCY_CODE, null) ?: DefaultCurrencyResolver.INSTANCE.defaultCurrencyCode
        set(value) {
            prefs.edit().putString(MAIN_CURRENCY_CODE, value).apply()
        }

    /**
     * The accounting period, stored in the form PeriodSpec.serialize() writes. Until one is
     * chosen, periods start on the first day of the month.
     */
    var periodSpec: PeriodSpec
        get() {
            val spec = prefs.getString(PERIOD_SPEC, null)
            return if (spec == null) PeriodSpec(PeriodSpec.KIND_DAY_OF_MONTH, 1) else PeriodSpec(spec)
        }
        set(value) {
            prefs.edit().putString(PERIOD_SPEC, value.serialize()).apply()
        }

    /** The DateStyle code (0 to 4) that dates of transactions are shown with. */
    var dateStyleId by intPref("date_style_id", 0)

    /** The balance the home screen shows: 0 the current period, 1 the current month, 2 the last 30 days. */
    var balanceType by intPref("balance_type", 0)

    /** Whether a new transaction opens the calculator for its amount. */
    var isOpenAmount by booleanPref("open_amount", false)

    var accountSortType by intPref("account_sort_type", 0)

    var expenseSortType by intPref("expense_sort_type", 0)

    var incomeSortType by intPref("income_sort_type", 0)


    // endregion

    // region Start, lock, last choices

    /** True until the first settings are saved. */
    var isFirstStart by booleanPref("first_start", true)

    /**
     * The password as setPassword stored it (the lock screen hands it over encoded), or null when
     * no password is set.
     */
    val passwordHash: String?
        get() = prefs.getString(PASSWORD_HASH, null)

    fun setPassword(password: String) {
        prefs.edit().putString(PASSWORD_HASH, password).apply()
    }

    fun clearPassword() {
        prefs.edit().remove(PASSWORD_HASH).apply()
    }

    /** When the app was last used or unlocked, in milliseconds; 0 when never. */
    var lastActiveTime by longPref("last_active_time", 0L)

    /** The account of the last saved transaction, or -1; new transactions start with it. */
    var lastAccountId by longPref("last_account_id", -1L)

    /** The category of the last saved transaction, or -1; new transactions start with it. */
    var lastCategoryId by longPref("last_category_id", -1L)

    // endregion

    // region Sync

    /** When the last sync finished, in milliseconds; -1 when never. */
    var lastSyncTime by longPref("last_sync_time", -1L)

    /** How often sync runs by itself: 0 once a day, 1 once an hour, 2 every ten minutes. */
    var syncPeriod by intPref("sync_period", 0)

    var isManualSync by booleanPref("manual_sync", false)

    /** The kind of sync connected, or -1 when none is. */
    var syncType by intPref(SYNC_TYPE, -1)

    /** The access token of the sync connection, or null when none is stored. */
    var syncToken: String?
        get() = prefs.getString(SYNC_TOKEN, null)
        set(value) {
            prefs.edit().putString(SYNC_TOKEN, value).apply()
        }

    /** Forgets the sync connection: its kind and its token. */
    fun resetSyncSettings() {
        prefs.edit().remove(SYNC_TYPE).remove(SYNC_TOKEN).apply()
    }

    // endregion

    // region Backup

    var isAutoBackup by booleanPref("auto_backup", false)

    /** How many backup archives are kept. */
    var autoBackupCount by intPref("auto_backup_count", 10)

    /** The folder backups are written to; until one is chosen, the app's own backup folder. */
    var backupPath: String
        get() = prefs.getString(BACKUP_PATH, null) ?: DataUtils.INSTANCE.backupDir.path
        set(value) {
            prefs.edit().putString(BACKUP_PATH, value).apply()
        }

    // endregion

    // region Home units

    /**
     * The names of the home units in the order they are shown, joined with commas; empty for the
     * built-in order.
     */
    fun unitOrder(): String {
        return prefs.getString(UNIT_ORDER, null) ?: ""
    }

    fun setUnitOrder(order: String) {
        prefs.edit().putString(UNIT_ORDER, order).apply()
    }

    var isAccountsUnitShown by booleanPref("accounts_unit_shown", true)

    var isBalanceUnitShown by booleanPref("balance_unit_shown", true)

    var isBudgetUnitShown by booleanPref("budget_unit_shown", true)

    var isBudgetSummaryUnitShown by booleanPref("budget_summary_unit_shown", true)

    var isCategoriesUnitShown by booleanPref("categories_unit_shown", true)

    var isChartUnitShown by booleanPref("chart_unit_shown", true)

    var isDebtsUnitShown by booleanPref("debts_unit_shown", true)

    var isPatternsUnitShown by booleanPref("patterns_unit_shown", true)

    var isReportsUnitShown by booleanPref("reports_unit_shown", true)

    var isTagsUnitShown by booleanPref("tags_unit_shown", true)

    var isTransactionsUnitShown by booleanPref("transactions_unit_shown", true)

    // endregion

    /** Writes the stored values to disk now, rather than when apply() gets to it. */
    fun commit() {
        prefs.edit().commit()
    }

    private fun booleanPref(key: String, default: Boolean) = object : ReadWriteProperty<MoneyAppPreferences, Boolean> {
        override fun getValue(thisRef: MoneyAppPreferences, property: KProperty<*>) = prefs.getBoolean(key, default)

        override fun setValue(thisRef: MoneyAppPreferences, property: KProperty<*>, value: Boolean) {
            prefs.edit().putBoolean(key, value).apply()
        }
    }

    private fun intPref(key: String, default: Int) = object : ReadWriteProperty<MoneyAppPreferences, Int> {
        override fun getValue(thisRef: MoneyAppPreferences, property: KProperty<*>) = prefs.getInt(key, default)

        override fun setValue(thisRef: MoneyAppPreferences, property: KProperty<*>, value: Int) {
            prefs.edit().putInt(key, value).apply()
        }
    }

    private fun longPref(key: String, default: Long) = object : ReadWriteProperty<MoneyAppPreferences, Long> {
        override fun getValue(thisRef: MoneyAppPreferences, property: KProperty<*>) = prefs.getLong(key, default)

        override fun setValue(thisRef: MoneyAppPreferences, property: KProperty<*>, value: Long) {
            prefs.edit().putLong(key, value).apply()
        }
    }

    private companion object {
        const val FILE_NAME = "money_app_preferences"
        const val MAIN_CURRENCY_CODE = "main_currency_code"
        const val PERIOD_SPEC = "period_spec"
        const val PASSWORD_HASH = "password_hash"
        const val SYNC_TYPE = "sync_type"
        const val SYNC_TOKEN = "sync_token"
        const val BACKUP_PATH = "backup_path"
        const val UNIT_ORDER = "unit_order"
    }
}
