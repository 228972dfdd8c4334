package com.fenladex.money.ui

import com.fenladex.money.R
import com.fenladex.money.data.dao.Transaction
import com.fenladex.money.data.filter.TransactionFilter
import org.json.JSONObject

/**
 * The screens' shared constants: request codes, intent extra keys, home unit keys, formats and
 * colours. Every request code is a distinct small int, and every extra key a distinct string, so
 * two codes or keys never clash within one screen.
 */
object RequestCodes {

    // region Request codes

    const val ACCOUNT_REQUEST_CODE = 1
    const val BUDGET_PLAN_REQUEST_CODE = 2
    const val CALCULATOR_REQUEST_CODE = 3
    const val CATEGORIES_REPORT_REQUEST_CODE = 4
    const val CONTACT_REQUEST_CODE = 5
    const val CONTACTS_PERMISSION_REQUEST_CODE = 6
    const val DEBT_REQUEST_CODE = 7
    const val DEST_ACCOUNT_REQUEST_CODE = 8
    const val DROPBOX_CONNECT = 9
    const val EDIT_BUDGET_PLAN_REQUEST_CODE = 10
    const val EDIT_DEBT_REQUEST_CODE = 11
    const val EDIT_TRANSACTION_REQUEST_CODE = 12
    const val FILTERED_TRANSACTIONS_REQUEST_CODE = 13
    const val GROUP_INPUT_REQUEST_CODE = 14
    const val IMPORT_TRANSACTIONS_REQUEST_CODE = 15
    const val NEW_CATEGORY_REQUEST_CODE = 16
    const val SELECT_CATEGORY_REQUEST_CODE = 17
    const val SORTING_REQUEST_CODE = 18
    const val SOURCE_ACCOUNT_REQUEST_CODE = 19
    const val SUBCATEGORIES_REPORT_REQUEST_CODE = 20
    const val TRANSACTION_REQUEST_CODE = 21

    val amountRequest = 22
    val budgetTransactionsRequest = 23
    val calculatorRequest = 24
    fun calculatorRequestCode() = 25
    fun categories() = 26
    fun categoriesReportRequestCode() = 27
    fun categoryReportRequestCode() = 28
    fun categoryRequestCode() = 29
    fun debtRequestCode() = 30
    val destAccountRequest = 31
    fun editAccountRequest() = 32
    val editBudgetPlanRequest = 33
    fun editCategoryRequestCode() = 34
    fun editTag() = 35
    fun editTransactionRequest() = 36

    // Permission requests of the export screen, which compares them as bytes.
    val exportSavePermissionRequest: Byte = 37
    val exportSendPermissionRequest: Byte = 38

    fun filteredRequest() = 39
    fun filteredRequestCode() = 40
    fun filteredTransactions() = 41
    fun filteredTransactionsRequest() = 42
    fun filteredTransactionsRequestCode() = 43
    fun newCategoryRequestCode() = 44
    val openFolder = 45
    fun passwordRequest() = 46
    fun requestAccount() = 47
    fun requestAccountEdit() = 48
    fun budgetPlanRequestCode() = 49
    fun requestCalculator() = 50
    val requestCodeCalculator = 51
    fun requestNewAccount() = 52
    fun requestSortingAccounts() = 53
    fun sortingRequestCode() = 54
    fun subcategories() = 55
    fun subcategoriesReportRequestCode() = 56
    fun subcategoryRequestCode() = 57
    fun tagsReport() = 58
    val tagsReportRequestCode = 59
    fun transactionPatternRequestCode() = 60
    fun transactionRequest() = 61
    fun transactionRequestCode() = 62
    val sourceAccountRequest = 63

    // endregion

    // region Intent extra and saved-state keys

    const val ACCOUNT_ID = "com.fenladex.money.ACCOUNT_ID"
    const val AMOUNT = "com.fenladex.money.AMOUNT"
    const val CATEGORY_ID = "com.fenladex.money.CATEGORY_ID"
    const val COMMENT = "com.fenladex.money.COMMENT"
    const val EXTRA_CATEGORY_ID = "com.fenladex.money.EXTRA_CATEGORY_ID"
    const val EXTRA_CATEGORY_NAME = "com.fenladex.money.EXTRA_CATEGORY_NAME"
    const val EXTRA_DELETED = "com.fenladex.money.EXTRA_DELETED"
    const val EXTRA_SOURCE_ACCOUNT_ID = "com.fenladex.money.EXTRA_SOURCE_ACCOUNT_ID"
    const val EXTRA_SUBCATEGORY_ID = "com.fenladex.money.EXTRA_SUBCATEGORY_ID"
    const val EXTRA_TYPE = "com.fenladex.money.EXTRA_TYPE"
    const val ITEMS = "com.fenladex.money.ITEMS"
    const val SUBCATEGORY_ID = "com.fenladex.money.SUBCATEGORY_ID"
    const val SUBCATEGORY_NAME = "com.fenladex.money.SUBCATEGORY_NAME"
    const val TAGS = "com.fenladex.money.TAGS"
    const val TIME = "com.fenladex.money.TIME"
    const val TYPE = "com.fenladex.money.TYPE"

    fun accountColorKey() = "com.fenladex.money.accountColorKey"
    // The account id: the one SelectAccountActivity returns and the one EditAccountActivity takes
    // and returns.
    fun accountIdExtra() = "com.fenladex.money.accountIdExtra"
    fun accountIdKey() = "com.fenladex.money.accountIdKey"
    fun accountNameKey() = "com.fenladex.money.accountNameKey"
    // The calculator's amount, passed in and handed back.
    fun amountKey() = "com.fenladex.money.amountKey"
    val cancelledExtra = "com.fenladex.money.cancelledExtra"
    val categoriesChangedExtra = "com.fenladex.money.categoriesChangedExtra"
    val categoryIdExtra = "com.fenladex.money.categoryIdExtra"
    val categoryTypeExtra = "com.fenladex.money.categoryTypeExtra"
    val deletedExtra = "com.fenladex.money.deletedExtra"
    fun extraCategoryId() = "com.fenladex.money.extraCategoryId"
    fun extraCategoryName() = "com.fenladex.money.extraCategoryName"
    fun extraCategoryType() = "com.fenladex.money.extraCategoryType"
    val extraFilter = "com.fenladex.money.extraFilter"
    val extraFromDate = "com.fenladex.money.extraFromDate"
    fun extraId() = "com.fenladex.money.extraId"
    val extraPlanId = "com.fenladex.money.extraPlanId"
    val extraReturnsResult = "com.fenladex.money.extraReturnsResult"
    fun extraSetup() = "com.fenladex.money.extraSetup"
    val extraTitle = "com.fenladex.money.extraTitle"
    val extraToDate = "com.fenladex.money.extraToDate"
    fun fromExtra() = "com.fenladex.money.fromExtra"
    // The calculator's reference id, handed back with the amount.
    fun idKey() = "com.fenladex.money.idKey"
    fun nameExtra() = "com.fenladex.money.nameExtra"
    val patternIdExtra = "com.fenladex.money.patternIdExtra"
    val planIdExtra = "com.fenladex.money.planIdExtra"
    val planNameExtra = "com.fenladex.money.planNameExtra"
    val screenKey = "com.fenladex.money.screenKey"
    val subcategoryIdExtra = "com.fenladex.money.subcategoryIdExtra"
    fun tagNameExtra() = "com.fenladex.money.tagNameExtra"
    fun titleKey() = "com.fenladex.money.titleKey"
    fun toExtra() = "com.fenladex.money.toExtra"
    fun typeExtra() = "com.fenladex.money.typeExtra"
    // The app's own key, not AppWidgetManager.EXTRA_APPWIDGET_IDS, so the widget's onReceive and
    // the framework's handling don't both update the same ids.
    val widgetIdsKey = "com.fenladex.money.widgetIdsKey"

    // endregion

    // region Home unit keys

    // HomeFragment and HomeSettingsAdapter match units by these keys, and the saved unit order is
    // a comma-separated list of them.
    fun accountsUnitKey() = "accounts"
    fun balanceUnitKey() = "balance"
    fun budgetUnitKey() = "budget"
    fun categoriesUnitKey() = "categories"
    fun chartUnitKey() = "chart"
    fun debtsUnitKey() = "debts"
    fun notesUnitKey() = "notes"
    fun patternsUnitKey() = "patterns"
    fun reportsUnitKey() = "reports"
    fun summaryUnitKey() = "summary"
    fun tagsUnitKey() = "tags"
    fun transactionsUnitKey() = "transactions"

    // endregion

    // region Formats, durations and limits

    // A deleted item's name is struck through; StrikethroughTagHandler renders the tag.
    const val DELETED_PATTERN = "<strike>%s</strike>"
    fun deletedAccountFormat() = "<strike>%s</strike>"
    fun deletedCategoryFormat() = "<strike>%s</strike>"
    fun deletedPattern() = "<strike>%s</strike>"
    fun deletedTitleFormat() = "<strike>%s</strike>"
    fun strikethroughPattern() = "<strike>%s</strike>"

    // Toolbar colour transitions, in milliseconds.
    const val TOOLBAR_TRANSITION_DURATION = 300
    const val TRANSITION_DURATION = 300
    fun transitionDuration() = 300
    val toolbarTransitionDuration = 300

    const val LAST_TRANSACTIONS_COUNT = 10
    val transactionsLimit = 10
    fun tagTransactionLimit() = 10

    // Newest transactions first.
    fun transactionOrder() = "DATE DESC"
    fun sortOrderByDate() = "DATE DESC"

    // The screen locks once the app has been inactive this long.
    fun lockTimeout() = 60 * 1000L

    val appDirName = "FenladexMoney"

    // endregion

    // region Colours

    // The account colour palette, as colour resource ids.
    val colors = intArrayOf(R.color.color1, R.color.color2, R.color.color3, R.color.color4,
            R.color.color5, R.color.color6, R.color.color7, R.color.color8, R.color.color9,
            R.color.color10, R.color.color11, R.color.color12, R.color.color13, R.color.color14,
            R.color.color15, R.color.color16, R.color.color17, R.color.color18)

    fun chartColors(): IntArray = colors

    // endregion

    /**
     * Lets through the first ten transactions it is asked about. The transaction list is read
     * newest first, so these are the ten most recent; each call gives a fresh count.
     */
    fun recentTransactionsFilter(): TransactionFilter = object : TransactionFilter {
        private var left = 10

        override fun toJson(): JSONObject = JSONObject().put("type", "recent").put("left", left)

        override fun matches(transaction: Transaction): Boolean = left-- > 0
    }
}
