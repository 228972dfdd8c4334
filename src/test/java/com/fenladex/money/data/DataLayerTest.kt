/*
 * Tests the data repositories directly against the app database, with no screens. Helpers create
 * accounts, categories and transactions through the repositories' builders and block on their Rx
 * Observables. The balance test's numbers show transaction type 0 lowering a balance, 1 raising it
 * and 2 moving money to a destination account with its own amount. The main currency is set to USD
 * before each test and the database is closed after it.
 */
package com.fenladex.money.data

import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.dao.Account
import com.fenladex.money.data.dao.CurrencyRate
import com.fenladex.money.data.dao.Transaction
import com.fenladex.money.sync.DataSyncStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rx.Observable
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {

    private val dm get() = MoneyApp.getInstance().database

    /**
     * single() throws unless the Observable emits exactly one item.
     */
    private fun <T> Observable<T>.one(): T = toBlocking().single()

    /**
     * Blocks until completion and ignores any values, so it also works for calls that emit
     * nothing.
     */
    private fun Observable<*>.done() { toBlocking().lastOrDefault(null) }

    private fun account(name: String, currency: String = "USD", hidden: Boolean = false, initial: Double = 0.0) =
            dm.accountRepository.createAccount(name, 0, currency, null, hidden, initial).one()

    private fun category(type: Int, name: String): Long = dm.categoryRepository.createCategory(type, name, null).one().id

    private fun add(type: Int, from: Account, amount: Double, category: Long? = null, to: Account? = null,
                    destAmount: Double? = null, date: Date = Date(), sub: Long? = null, tag: String? = null): Transaction {
        // Null category, subcategory and destination values are passed to the builder as they are;
        // a tag name is added only when given.
        val b = dm.transactionManager.newBuilder().withType(type).withSourceAccountId(from.id).withAmount(amount)
                .withDate(date).withCategoryId(category).withSubcategoryId(sub).withDestAccountId(to?.id).withDestAmount(destAmount)
        if (tag != null) b.addTagName(tag)
        return b.observe().one()
    }

    /**
     * Moves back by calendar months from now, e.g. 1 is one month ago at the same time.
     */
    private fun monthsAgo(n: Int): Date = Calendar.getInstance().apply { add(Calendar.MONTH, -n) }.time

    /**
     * Maps account name to balance, so accounts sharing a name would collapse into one entry.
     */
    private fun balances() = dm.accountRepository.getAccounts(false, true, true).one().associateBy({ it.name }, { it.balance })

    @Before
    fun setUp() {
        MoneyApp.getInstance().appPreferences.mainCurrencyCode = "USD"
    }

    @After
    fun tearDown() = dm.close()

    @Test
    fun seedDataLoadsAccountsInMainCurrencyAndCategories() {
        // Set before loading so the four seed accounts are created in EUR.
        MoneyApp.getInstance().appPreferences.mainCurrencyCode = "EUR"
        InitialDataLoader().loadInitialData(dm.daoSession)
        val accounts = dm.accountRepository.getAccounts().one()
        assertEquals(4, accounts.size)
        assertTrue(accounts.all { it.currencyCode == "EUR" })
        val expense = dm.categoryRepository.getCategories(0).one()
        // The seed data gives 7 categories of type 0 and 4 of type 1, with Food holding exactly
        // three subcategories.
        assertEquals(7, expense.size)
        assertEquals(4, dm.categoryRepository.getCategories(1).one().size)
        assertEquals(setOf("Groceries", "Restaurants", "Coffee"), expense.first { it.name == "Food" }.subcategories.map { it.name }.toSet())
    }

    @Test
    fun balancesFollowExpenseIncomeAndTransferAcrossCurrencies() {
        val usd = account("Cash")
        val eur = account("Euro", "EUR")
        add(0, usd, 30.0)
        add(1, usd, 100.0)
        add(2, usd, 50.0, to = eur, destAmount = 45.0)
        dm.daoSession.insert(CurrencyRate(null, Date(), "EUR", "USD", 1.2))
        assertEquals(mapOf("Cash" to 20.0, "Euro" to 45.0), balances())
        assertEquals(74.0, dm.accountRepository.getTotals().one().mainCurrencyTotal, 0.001)
    }

    @Test
    fun accountPeriodDataSplitsCurrentAndPreviousPeriod() {
        val cash = account("Cash")
        add(1, cash, 100.0, date = monthsAgo(1))
        add(0, cash, 30.0)
        add(2, cash, 20.0, to = account("Card"), destAmount = 20.0)
        val periods = dm.accountRepository.getAccountPeriodData(cash.id, false).one()
                .map { listOf(it.startBalance, it.income, it.expense, it.transfer, it.balance) }
        assertEquals(listOf(listOf(100.0, 0.0, 30.0, -20.0, 50.0), listOf(0.0, 100.0, 0.0, 0.0, 100.0)), periods)
    }

    @Test
    fun totalsLeaveOutHiddenAccountsAndLaterTransactions() {
        val cash = account("Cash", initial = 50.0)
        account("Hidden", hidden = true, initial = 500.0)
        val before = Date(System.currentTimeMillis() + 1000)
        add(1, cash, 10.0, date = Date(before.time + 60000))
        assertEquals(50.0, balances()["Cash"]!!, 0.001)
        assertEquals(50.0, dm.accountRepository.getTotals(before).one().mainCurrencyTotal, 0.001)
        dm.accountRepository.adjustBalance(cash.id, 40.0).done()
        assertEquals(40.0, balances()["Cash"]!!, 0.001)
    }

    @Test
    fun categoryAndTagTotalsCountTheCurrentPeriodOnly() {
        val cash = account("Cash")
        val food = category(0, "Food")
        val groceries = dm.categoryRepository.createSubcategory(food, "Groceries").one().id
        add(0, cash, 30.0, food, sub = groceries, tag = "trip")
        add(0, cash, 20.0, food)
        add(0, cash, 99.0, food, date = monthsAgo(1), tag = "trip")
        add(1, cash, 100.0, category(1, "Salary"))
        val summary = dm.categoryRepository.getCategoriesSummary().one()
        assertEquals(50.0, summary.categoryAmounts()[food]!!, 0.001)
        assertEquals(30.0, summary.subcategoryAmounts()[groceries]!!, 0.001)
        assertEquals(listOf(50.0, 99.0), dm.categoryRepository.getCategoryPeriodsData(food, 2).one().map { it.amount })
        val tags = dm.tagRepository.loadTags(0).one().associateBy({ it.name }, { it.amount })
        assertEquals(mapOf("trip" to 30.0, null to 20.0), tags)
    }

    @Test
    fun budgetPlanSpendsExpensesOfItsCategoriesAndTagsInItsPeriod() {
        val cash = account("Cash")
        val food = category(0, "Food")
        add(0, cash, 30.0, food)
        add(0, cash, 5.0, category(0, "Fun"), tag = "trip")
        add(0, cash, 7.0, category(0, "Car"))
        add(0, cash, 40.0, food, date = monthsAgo(2))
        add(1, cash, 70.0, food)
        // Only one tag has been created so far, the trip tag.
        val tagId = dm.tagRepository.getTags().one().single().id
        val builder = dm.budgetPlanRepository.createBuilder().withName("Food").withLimit(100.0).withType(0)
                .withStartDate(monthsAgo(1)).withEndDate(Date(System.currentTimeMillis() + 60000))
        builder.addReference(0, food.toString())
        builder.addReference(2, tagId.toString())
        val plan = dm.budgetPlanRepository.createBudgetPlan(builder).one()
        assertEquals(100.0, plan.limit, 0.0)
        assertEquals(35.0, dm.budgetPlanRepository.getPlanTotal(plan.id).one(), 0.001)
    }

    @Test
    fun debtAmountDropsByPaymentAndGrowsUnderTheSameName() {
        val cash = account("Cash")
        val debts = dm.debtRepository
        val debt = debts.createDebt(debts.newDebtBuilder().withName("Bob").withAccountId(cash.id), 0, 100.0).one()
        debts.payDebt(debt.id, 30.0).one()
        assertEquals(70.0, debts.getDebt(debt.id).one()!!.amount, 0.001)
        assertEquals(-70.0, balances()["Cash"]!!, 0.001)
        assertEquals(debt.id, debts.createDebt(debts.newDebtBuilder().withName("Bob").withAccountId(cash.id), 0, 5.0).one().id)
        val loaded = debts.getDebt(debt.id).one()!!
        assertEquals(75.0, loaded.amount, 0.001)
        assertEquals("USD", loaded.currencyCode)
    }

    @Test
    fun transactionFromTemplateCopiesItsFieldsAndReusesItsTag() {
        val cash = account("Cash")
        val rent = category(0, "Rent")
        val pattern = dm.transactionPatternRepository.newPatternBuilder().withName("Rent").withType(0)
                .withSourceAccountId(cash.id).withAmount(500.0).withCategoryId(rent).withComment("monthly").addTagName("home").observe().one()
        val t = dm.transactionManager.createFromPatternAsync(pattern.id, 450.0).one()
        assertEquals(listOf(0, cash.id, 450.0, rent, "monthly"), listOf(t.type, t.sourceAccountId, t.amount, t.categoryId, t.comment))
        assertEquals(listOf("home"), t.tags.map { it.tag.name })
        assertEquals(1, dm.tagRepository.getTags().one().size)
    }

    @Test
    fun deletedAccountAndCategoryAreHiddenUntilRestored() {
        val cash = account("Cash")
        val food = category(0, "Food")
        dm.accountRepository.deleteAccount(cash.id).done()
        dm.categoryRepository.deleteCategory(food).done()
        assertTrue(dm.accountRepository.getAccounts().one().isEmpty())
        assertTrue(dm.categoryRepository.getCategories(0).one().isEmpty())
        assertTrue(dm.accountRepository.getAccounts(true).one().single().deleted)
        dm.accountRepository.restoreAccount(cash.id).done()
        dm.categoryRepository.restoreCategory(food).one()
        assertEquals(listOf(cash.id), dm.accountRepository.getAccounts().one().map { it.id })
        assertEquals(listOf(food), dm.categoryRepository.getCategories(0).one().map { it.id })
    }

    @Test
    fun deletingSyncedTransactionLeavesTrashForSyncOnly() {
        val cash = account("Cash")
        val synced = dm.transactionManager.newBuilder().withType(0).withSourceAccountId(cash.id).withAmount(5.0)
                .withDate(Date()).withGlobalId(77L).withSynced(true).fetch()
        val local = add(0, cash, 6.0)
        dm.transactionManager.deleteTransaction(synced.id, true).done()
        dm.transactionManager.deleteTransaction(local.id, true).done()
        assertEquals(1L, dm.daoSession.trashDao.count())
        val sent = DataSyncStore(dm).getTransactions()
        assertEquals(listOf(77L), sent.filter { it.removed }.map { it.globalId })
        assertEquals(0.0, balances()["Cash"]!!, 0.001)
    }

    @Test
    fun editingSyncedTransactionKeepsGlobalIdAndReplacesTags() {
        val cash = account("Cash")
        val t = dm.transactionManager.newBuilder().withType(0).withSourceAccountId(cash.id).withAmount(5.0).withDate(Date())
                .withGlobalId(9L).withSynced(true).addTagName("a").addTagName("b").fetch()
        val updated = dm.transactionManager.newBuilder().withEntityId(t.id).withType(0).withSourceAccountId(cash.id)
                .withAmount(8.0).withDate(Date()).addTagName("b").addTagName("c").observeRecent().one()
        assertEquals(listOf(9L, false), listOf(updated.globalId, updated.synced))
        assertEquals(setOf("b", "c"), updated.tags.map { it.tag.name }.toSet())
        assertEquals(-8.0, balances()["Cash"]!!, 0.001)
    }
}
