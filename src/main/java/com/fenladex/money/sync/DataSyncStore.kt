/*
 * Connects the local database to the sync engine through SyncDataSource. For upload, each get*
 * method turns rows that are unsynced or lack a global id into sync objects and adds removed stubs
 * from trash records; the matching has* method counts the same sets. applyChanges then marks those
 * rows synced, stores assigned global ids and clears trash records. For download, the insert*,
 * update* and delete* methods translate global ids into local ids, write through repositories or
 * the DAO session, and usually log the change id in SyncLog for isChangeLogged. Referenced
 * accounts, categories and next plans must already exist locally, so the order in which changes
 * are applied matters.
 */
package com.fenladex.money.sync

import com.fenladex.money.data.DataManager
import com.fenladex.money.data.dao.Account
import com.fenladex.money.data.dao.AccountDao
import com.fenladex.money.data.dao.BudgetPlan
import com.fenladex.money.data.dao.BudgetPlanDao
import com.fenladex.money.data.dao.BudgetPlanDependency
import com.fenladex.money.data.dao.Category
import com.fenladex.money.data.dao.CategoryDao
import com.fenladex.money.data.dao.Debt
import com.fenladex.money.data.dao.DebtDao
import com.fenladex.money.data.dao.DebtNote
import com.fenladex.money.data.dao.DebtNoteDao
import com.fenladex.money.data.dao.ISyncObject
import com.fenladex.money.data.dao.Subcategory
import com.fenladex.money.data.dao.SubcategoryDao
import com.fenladex.money.data.dao.SyncLock
import com.fenladex.money.data.dao.SyncLockDao
import com.fenladex.money.data.dao.SyncLog
import com.fenladex.money.data.dao.SyncLogDao
import com.fenladex.money.data.dao.Tag
import com.fenladex.money.data.dao.TagDao
import com.fenladex.money.data.dao.Transaction
import com.fenladex.money.data.dao.TransactionDao
import com.fenladex.money.data.dao.TransactionPattern
import com.fenladex.money.data.dao.TransactionPatternDao
import com.fenladex.money.data.dao.TrashDao
import com.fenladex.money.data.ledger.builder.TransactionBuilder
import com.fenladex.money.sync.changes.ChangeItem
import com.fenladex.money.sync.changes.ChangesList
import com.fenladex.money.sync.model.SyncAccount
import com.fenladex.money.sync.model.SyncBudget
import com.fenladex.money.sync.model.SyncCategory
import com.fenladex.money.sync.model.SyncDebt
import com.fenladex.money.sync.model.SyncDebtNote
import com.fenladex.money.sync.model.SyncPattern
import com.fenladex.money.sync.model.SyncSubcategory
import com.fenladex.money.sync.model.SyncTransaction
import java.util.Date
import java.util.LinkedList

/**
 * Holds no state besides dataManager, and nothing is cached between calls. Every method reads or
 * writes the database through dataManager.daoSession or a repository, so results reflect the
 * current rows.
 */
class DataSyncStore(private val dataManager: DataManager) : SyncDataSource {
    /**
     * Converts a local budget dependency to its sync form: categories and subcategories
     * are referenced by global id, tags by name.
     */
    private fun toSyncDependency(dependency: BudgetPlanDependency): SyncBudget.Dependency {
        val d = SyncBudget.Dependency()
        d.type = dependency.refType
        val daoSession = dataManager.daoSession
        // The refType codes here are budget dependency kinds: 0 category, 1 subcategory, 2 tag.
        // They are not the object type codes used by insertSyncLog, and resolveRefId reverses
        // them. Any other code throws, which aborts the whole getBudgets call.
        when (d.type) {
            0 -> {
                val category = daoSession.getCategoryDao().load(dependency.refId.toLong())
                // The !! throws when the referenced category has no global id yet. A category
                // therefore has to be uploaded before a budget that depends on it can be listed.
                d.refGlobalId = category.globalId!!.toString()
            }
            1 -> {
                val subcategory = daoSession.getSubcategoryDao().load(dependency.refId.toLong())
                d.refGlobalId = subcategory.globalId!!.toString()
            }
            2 -> {
                val tag = daoSession.getTagDao().load(dependency.refId.toLong())
                d.refGlobalId = tag.name
            }
            else -> {
                throw RuntimeException("Unsupported type")
            }
        }
        return d
    }

    /**
     * Returns null for a null id without querying. If several rows share the global id, the first
     * row of the query result is returned. The subcategory and account lookups below behave the
     * same way.
     */
    private fun findCategoryByGlobalId(globalId: Long?): Category? {
        if (globalId == null) {
            return null;
        }
        val result = dataManager.daoSession.getCategoryDao().queryBuilder().where(CategoryDao.Properties.GlobalId.eq(globalId)).list()
        return if (result.isEmpty()) null else result[0]
    }

    private fun findSubcategoryByGlobalId(globalId: Long?): Subcategory? {
        if (globalId == null) {
            return null;
        }
        val result = dataManager.daoSession.getSubcategoryDao().queryBuilder().where(SubcategoryDao.Properties.GlobalId.eq(globalId)).list()
        return if (result.isEmpty()) null else result[0]
    }

    private fun findAccountByGlobalId(globalId: Long?): Account? {
        if (globalId == null) {
            return null;
        }
        val result = dataManager.daoSession.getAccountDao().queryBuilder().where(AccountDao.Properties.GlobalId.eq(globalId)).list()
        return if (result.isEmpty()) null else result[0]
    }

    /**
     * Unlike the lookups above, this lookup and the debt note, transaction, pattern and budget
     * lookups after it take a non-null id, so callers must already hold a global id. Each returns
     * null when no row matches.
     */
    private fun findDebtByGlobalId(globalId: Long): Debt? {
        val result = dataManager.daoSession.getDebtDao().queryBuilder().where(DebtDao.Properties.GlobalId.eq(globalId)).list()
        return if (result.isEmpty()) null else result[0]
    }


    private fun findDebtNoteByGlobalId(globalId: Long): DebtNote? {
        val result = dataManager.daoSession.getDebtNoteDao().queryBuilder().where(DebtNoteDao.Properties.GlobalId.eq(globalId)).list()
        return if (result.isEmpty()) null else result[0]
    }

    private fun findTransactionByGlobalId(globalId: Long): Transaction? {
        val result = dataManager.daoSession.getTransactionDao().queryBuilder().where(TransactionDao.Properties.GlobalId.eq(globalId)).list()
        return if (result.isEmpty()) null else result[0]
    }

    private fun findTransactionPatternByGlobalId(globalId: Long): TransactionPattern? {
        val result = dataManager.daoSession.getTransactionPatternDao().queryBuilder().where(TransactionPatternDao.Properties.GlobalId.eq(globalId)).list()
        return if (result.isEmpty()) null else result[0]
    }

    private fun findBudgetPlanByGlobalId(globalId: Long): BudgetPlan? {
        val result = dataManager.daoSession.getBudgetPlanDao().queryBuilder().where(BudgetPlanDao.Properties.GlobalId.eq(globalId)).list()
        return if (result.isEmpty()) null else result[0]
    }

    /**
     * Maps global id of debt to local format. Ex: debt_1234 --> debt_345
     */
    private fun mapDebtRefToLocal(ref: String?): String? {
        // Anything that is null or lacks the debt_ prefix passes through unchanged, so ordinary
        // references are not touched.
        if (ref == null || !ref.startsWith("debt_")) {
            return ref;
        }
        // The text after the prefix must be a whole number, or toLong throws
        // NumberFormatException.
        val value = ref.substring("debt_".length)
        // When no local debt has that global id, null is returned, so the transaction is stored
        // without a reference.
        val debt = findDebtByGlobalId(value.toLong()) ?: return null
        return String.format("debt_%d", debt.id)
    }

    /**
     * Maps local value of debt to global format. Ex: debt_345 --> debt_1234
     */
    private fun mapDebtRefToGlobal(ref: String?): String? {
        if (ref == null || !ref.startsWith("debt_")) {
            return ref;
        }
        val value = ref.substring("debt_".length)
        // Here the suffix is a local id, so the debt is loaded by primary key. The result carries
        // that debt's global id, which getTransactions sends out.
        val debt = dataManager.daoSession.getDebtDao().load(value.toLong())
        return String.format("debt_%d", debt.globalId)
    }

    /**
     * Updates the existing row by its local id with the server's name, icon and global id. It then
     * logs under type 1, so isChangeLogged(1, syncId) is true afterwards.
     */
    private fun updateLocalCategory(syncId: Long, category: SyncCategory, localCategory: Category) {
        val r = dataManager.categoryRepository
        r.doUpdateCategory(localCategory.id, category.name, category.icon, category.globalId, true)
        insertSyncLog(1, syncId)
    }

    /**
     * Rebuilds the pattern from the sync object with the builder bound to the existing local id.
     * Category, subcategory, destination account and destination amount are set only when the
     * server sends one that resolves locally.
     */
    private fun updateLocalPattern(syncId: Long, s: SyncPattern, pattern: TransactionPattern) {
        val builder = dataManager.transactionPatternRepository.newPatternBuilder()
        builder.withEntityId(pattern.id)
                .withGlobalId(s.globalId)
                .withSynced(true)
                .withName(s.name)
        // The source account is mandatory. If no local account has this global id, the !! throws
        // before the pattern or its log entry is written, so accounts must be applied first.
        val sourceAccount = findAccountByGlobalId(s.globalSourceAccountId)!!
        builder.withSourceAccountId(sourceAccount.id)
                .withComment(s.comment)
                .withAmount(s.amount)

        val category = findCategoryByGlobalId(s.globalCategoryId)
        if (category != null) {
            builder.withCategoryId(category.id)
        }
        val subcategory = findSubcategoryByGlobalId(s.globalSubcategoryId)
        if (subcategory != null) {
            builder.withSubcategoryId(subcategory.id)
        }
        val destAccount = findAccountByGlobalId(s.globalDestAccountId)
        if (destAccount != null) {
            builder.withDestAccountId(destAccount.id)
        }
        if (s.destAmount != null) {
            builder.withDestAmount(s.destAmount)
        }
        // Tags travel by name, the same form getPatterns sends them in.
        for (tag in s.tags) {
            builder.addTagName(tag)
        }
        builder.fetchRecent()
        insertSyncLog(5, syncId)
    }

    /**
     * Calls the buildAccount overload that takes the local id first, while insertAccount uses the
     * one without it. Every other field comes from the server object.
     */
    private fun updateLocalAccount(syncId: Long, account: SyncAccount, localAccount: Account) {
        val r = dataManager.accountRepository
        r.buildAccount(localAccount.id, account.name, account.type, account.currencyCode, account.color, account.skipInBalance, account.globalId, true)
        insertSyncLog(0, syncId)
    }

    private fun updateLocalBudget(syncId: Long, budget: SyncBudget, localBudget: BudgetPlan) {
        // Start and finish are epoch milliseconds. Like limit and type, they must be present or
        // the !! throws before anything is written.
        val r = dataManager.budgetPlanRepository.createBuilder()
                .withPlanId(localBudget.id)
                .withGlobalId(budget.globalId)
                .withSynced(true)
                .withStartDate(Date(budget.start!!))
                .withEndDate(Date(budget.finish!!))
                .withLimit(budget.limit!!)
                .withType(budget.type!!)
                .withName(budget.name)

        var actualNextId = localBudget.next
        // When the server sends no next plan, the current local link, possibly null, is passed
        // through unchanged.
        if (budget.nextGlobalId == null) {
            r.withNextPlanId(actualNextId)
        } else {
            // A server-side next replaces the local one: an old next plan that differs from it is
            // removed. The new next must already exist locally by global id, or the !! throws, so
            // the plan it points to has to be applied before this one.
            val nextPlan = findBudgetPlanByGlobalId(budget.nextGlobalId!!)!!
            // Example: the local plan points to plan 12 and the server's next resolves to local
            // plan 15, so plan 12 is removed and the link becomes 15. If it resolves to 12,
            // nothing is removed.
            if (actualNextId != null && actualNextId != nextPlan.id) {
                dataManager.budgetPlanRepository.removeBudgetPlan(actualNextId)
            }
            r.withNextPlanId(nextPlan.id)
        }

        // Each dependency is turned back into a local id by resolveRefId. A category or
        // subcategory that is not local yet makes it throw, while an unknown tag is created.
        budget.dependencies.forEach { it ->
            r.addReference(it.type, resolveRefId(it.type, it.refGlobalId))
        }
        r.fetchRecent()
        // The log entry is written only after fetchRecent returns, so a failure above leaves this
        // change unlogged.
        insertSyncLog(6, syncId)
    }

    /**
     * Maps a global dependency reference back to a local id; unknown tags are created.
     */
    private fun resolveRefId(type: Int, refId: String): String {
        // Example: type 0 with "77" finds the category whose global id is 77; if its local id is
        // 5, the result is "5". For types 0 and 1 the reference must parse as a number, and the
        // row must exist or the !! throws.
        when (type) {
            0 -> {
                return findCategoryByGlobalId(refId.toLong())!!.id.toString()
            }
            1 -> {
                return findSubcategoryByGlobalId(refId.toLong())!!.id.toString()
            }
            2 -> {
                val daoSession = dataManager.daoSession
                // Tags are matched by exact name and only the first match is used, so duplicate
                // names resolve to a single tag.
                val tds = daoSession.getTagDao().queryBuilder().where(TagDao.Properties.Name.eq(refId)).limit(1).list()
                var t: Tag
                // A missing tag is inserted with the current time as updated, so a budget naming a
                // tag not yet on this device still gets linked.
                if (tds.isEmpty()) {
                    t = Tag()
                    t.name = refId
                    t.updated = Date()
                    daoSession.insert(t)
                } else {
                    t = tds[0]
                }
                // Relies on insert having assigned the new row's id when the tag was just created.
                return t.id.toString()
            }
            else -> {
                throw RuntimeException("Unsupported type")
            }
        }
    }

    /**
     * Name, phone and closed state always come from the server. Till, start and the account are
     * set only when present, and the account only when it is found locally.
     */
    private fun updateLocalDebt(syncId: Long, debt: SyncDebt, localDebt: Debt) {
        val r = dataManager.debtRepository.newDebtBuilder()
                .withDebtId(localDebt.id)
                .withGlobalId(debt.globalId)
                .withSynced(true)
                .withName(debt.name)
                .withPhone(debt.phone)
                .withClosed(debt.finished)

        if (debt.till != null) {
            r.withTillDate(Date(debt.till!!))
        }

        if (debt.start != null) {
            r.withStartDate(Date(debt.start!!))
        }

        val account = findAccountByGlobalId(debt.globalAccountId)
        if (account != null) {
            r.withAccountId(account.id)
        }

        r.fetchLatest()
        insertSyncLog(3, syncId)
    }

    private fun updateLocalDebtNote(syncId: Long, note: SyncDebtNote, dn: DebtNote) {
        // A missing date is replaced by the time of applying: a note arriving with date null gets
        // System.currentTimeMillis() at this moment.
        dn.date = Date(note.date ?: System.currentTimeMillis())
        dn.text = note.text
        dn.globalId = note.globalId
        dn.synced = true
        // The entity is changed in place and written with a direct DAO update. Its debtId is not
        // touched, so the note stays on the debt it already belongs to.
        dataManager.daoSession.update(dn)
        insertSyncLog(7, syncId)
    }

    /**
     * Only the name and global id are applied. The server's globalCategoryId is not used here, so
     * an existing subcategory keeps its parent category on this path.
     */
    private fun updateLocalSubcategory(syncId: Long, subcategory: SyncSubcategory, localSubcategory: Subcategory) {
        val r = dataManager.categoryRepository
        r.doUpdateSubcategory(localSubcategory.id, subcategory.name, subcategory.globalId, true)
        insertSyncLog(2, syncId)
    }

    private fun updateLocalTransaction(syncId: Long, transaction: SyncTransaction, localTx: Transaction) {
        // The builder is bound to the existing local id. Unlike insertTransaction, withType is not
        // called on this path.
        val builder: TransactionBuilder = dataManager.transactionManager.newBuilder()
                .withEntityId(localTx.id)
                .withGlobalId(transaction.globalId)
                .withSynced(true)
                .withDate(Date(transaction.date!!))

        // An unknown or null source account becomes id 0 instead of throwing, so the transaction
        // is still stored.
        val sourceAccount = findAccountByGlobalId(transaction.globalSourceAccountId)
        builder.withSourceAccountId(sourceAccount?.id ?: 0L)
                .withComment(transaction.comment)
                .withRef(mapDebtRefToLocal(transaction.ref))
                .withStatus(transaction.status!!)
                .withAmount(transaction.amount!!)

        // Each optional link is touched only when the server sends a global id for it. If that id
        // has no local row, the link is set to null rather than kept.
        if (transaction.globalCategoryId != null) {
            val category = findCategoryByGlobalId(transaction.globalCategoryId)
            builder.withCategoryId(category?.id)
        }
        if (transaction.globalSubcategoryId != null) {
            val subcategory = findSubcategoryByGlobalId(transaction.globalSubcategoryId)
            builder.withSubcategoryId(subcategory?.id)
        }
        if (transaction.globalDestAccountId != null) {
            val destAccount = findAccountByGlobalId(transaction.globalDestAccountId)
            builder.withDestAccountId(destAccount?.id)
        }
        // destAmount is passed even when it is null, so a null from the server reaches the
        // builder.
        builder.withDestAmount(transaction.destAmount)

        for (tag in transaction.tags) {
            builder.addTagName(tag)
        }
        builder.fetchRecent()
        insertSyncLog(4, syncId)
    }

    /**
     * Prepares list of budget plans to insert/update
     * to database: ensures parents go before.
     */
    private fun sortBudgetPlans(list: MutableList<BudgetPlan>) {
        // The caller's list is reused as the output: it is copied into a queue, cleared, and then
        // refilled in dependency order.
        val queue = LinkedList<BudgetPlan>(list)
        list.clear()
        val it = queue.iterator()
        while (it.hasNext()) {
            val p = it.next()
            // In the first pass, every plan without a next goes to the output immediately, in
            // input order.
            if (p.next == null) {
                list.add(p)
                it.remove()
            }
        }
        // Example: input A.next=B, B.next=C, C.next=null. The first pass gives [C] with queue [A,
        // B]. A is moved to the back because B is still queued, then B is placed, then A, so the
        // output is [C, B, A]. A next that is not in the list at all counts as already placed.
        while (!queue.isEmpty()) {
            val p = queue.removeAt(0);
            val nextId = p.next
            if (nextId == null)
                // Every plan left after the first pass has a next, so this throw only guards the
                // null check that lets nextId be used as a Long.
                throw NullPointerException()

            if (containsBudgetPlan(queue, nextId)) {
                // parent is not added yet, put current item to queue.
                queue.add(p);
            } else {
                list.add(p);
            }
        }
    }

    /**
     * Linear search by local id. sortBudgetPlans calls it on the remaining queue for each plan it
     * takes out.
     */
    private fun containsBudgetPlan(list: List<BudgetPlan>, id: Long): Boolean {
        for (p in list) {
            if (p.id == id)
                return true
        }
        return false
    }

    /**
     * Inserts change set to database and logs all operations.
     */
    override fun applyChanges(changes: List<ChangeItem>) {
        // Each item is applied and then recorded in SyncLog under the item's own id and type, so
        // isChangeLogged finds it afterwards.
        for (cs in changes) {
            applyChangeItem(cs)
            val log = SyncLog()
            log.globalId = cs.id
            log.type = cs.objectWrapper.type
            // The log row is inserted after applyChangeItem returns, so an exception there leaves
            // the item unlogged.
            dataManager.daoSession.insert(log)
        }
    }

    /**
     * Only ACTION_INSERT, ACTION_UPDATE and ACTION_DELETE change anything. Any other action leaves
     * the database unchanged, while applyChanges still logs the item.
     */
    private fun applyChangeItem(cs: ChangeItem) {
        val daoSession = dataManager.daoSession
        if (cs.action == ChangeItem.ACTION_INSERT) {
            // update global id
            val syncObject = loadSyncObject(cs.objectWrapper.type, cs.objectWrapper.obj.localId)
            // Setting synced and copying the server's global id takes the row out of the
            // Synced=false or GlobalId-is-null queries used by the get* and has* methods.
            syncObject.synced = true
            syncObject.globalId = cs.objectWrapper.obj.globalId
            daoSession.update(syncObject)
        } else if (cs.action == ChangeItem.ACTION_UPDATE) {
            // An update keeps the existing global id and only clears the pending state.
            val syncObject = loadSyncObject(cs.objectWrapper.type, cs.objectWrapper.obj.localId)
            syncObject.synced = true
            daoSession.update(syncObject)
        } else if (cs.action == ChangeItem.ACTION_DELETE) {
            // For a delete, no entity row is touched. Removing the trash record stops the get*
            // methods from reporting the removal again.
            deleteTrashOfType(cs.objectWrapper.type, cs.objectWrapper.obj.globalId)
        }
    }

    /**
     * Deletes every trash record that matches both type and global id, so duplicate records are
     * cleared together. When nothing matches, nothing happens.
     */
    private fun deleteTrashOfType(type: Int, globalId: Long) {
        val daoSession = dataManager.daoSession
        val ll = daoSession.getTrashDao().queryBuilder().where(TrashDao.Properties.GlobalId.eq(globalId), TrashDao.Properties.Type.eq(type)).list()
        for (t in ll) {
            daoSession.delete(t)
        }
    }

    /**
     * Maps the object type codes to their DAOs and loads the row by primary key. A code outside 0
     * to 7 throws.
     */
    private fun loadSyncObject(type: Int, localId: Long): ISyncObject {
        val daoSession = dataManager.daoSession
        when (type) {
            6 -> {
                return daoSession.getBudgetPlanDao().load(localId)
            }
            5 -> {
                return daoSession.getTransactionPatternDao().load(localId)
            }
            4 -> {
                return daoSession.getTransactionDao().load(localId)
            }
            0 -> {
                return daoSession.getAccountDao().load(localId)
            }
            1 -> {
                return daoSession.getCategoryDao().load(localId)
            }
            2 -> {
                return daoSession.getSubcategoryDao().load(localId)
            }
            7 -> {
                return daoSession.getDebtNoteDao().load(localId)
            }
            3 -> {
                return daoSession.getDebtDao().load(localId)
            }
            else -> {
                throw RuntimeException("Not supported yet.")
            }
        }
    }

    /**
     * Object type codes: 0 account, 1 category, 2 subcategory, 3 debt,
     * 4 transaction, 5 pattern, 6 budget, 7 debt note.
     */
    private fun insertSyncLog(type: Int, globalId: Long) {
        // Callers pass the incoming change id here, not an object's global id, so for these
        // entries the globalId column holds change ids.
        val log = SyncLog()
        log.globalId = globalId
        log.type = type
        dataManager.daoSession.insert(log)
    }

    override fun isChangeLogged(type: Int, changeId: Long): Boolean {
        // Compares changeId against the ids written by insertSyncLog and applyChanges under the
        // same type code.
        val count = dataManager.daoSession.getSyncLogDao().queryBuilder().where(SyncLogDao.Properties.Type.eq(type), SyncLogDao.Properties.GlobalId.eq(changeId)).limit(1).count()
        // With limit(1) the count is at most 1, so a single matching entry makes the result true.
        return count > 0
    }

    /**
     * Rows that are unsynced or have no global id go out as full objects. Trash records of type 0
     * follow as removed stubs that carry only a global id.
     */
    override fun getAccounts(): List<SyncAccount> {
        val daoSession = dataManager.daoSession

        val accounts = daoSession.getAccountDao().queryBuilder()
                .whereOr(AccountDao.Properties.Synced.eq(false), AccountDao.Properties.GlobalId.isNull()).list()
        val result = ArrayList<SyncAccount>()
        for (a in accounts) {
            val s = SyncAccount()
            // -1 marks a row that has no global id yet; getBudgets relies on that sign
            // for budgets. The same convention holds in every get* method.
            s.globalId = a.globalId?.toLong() ?: -1
            // localId is what applyChangeItem later uses to load this row when the server's answer
            // comes back.
            s.localId = a.id!!.toLong()
            s.name = a.name
            s.color = a.color
            s.currencyCode = a.currencyCode
            s.deleted = a.deleted
            s.type = a.type
            s.skipInBalance = a.skipInBalance
            result.add(s)
        }
        // add removed items.
        val trash = daoSession.getTrashDao().queryBuilder().where(TrashDao.Properties.Type.eq(0)).list()
        for (t in trash) {
            val s = SyncAccount()
            s.removed = true
            s.globalId = t.globalId
            result.add(s)
        }
        return result
    }

    /**
     * Same selection as getAccounts, applied to categories: pending categories as full objects,
     * then trash type 1 as removed stubs.
     */
    override fun getCategories(): List<SyncCategory> {
        val daoSession = dataManager.daoSession
        val res = daoSession.getCategoryDao().queryBuilder()
                .whereOr(CategoryDao.Properties.Synced.eq(false), CategoryDao.Properties.GlobalId.isNull()).list()

        val result = ArrayList<SyncCategory>()
        for (s in res) {
            val sc = SyncCategory()
            sc.globalId = s.globalId?.toLong() ?: -1
            sc.localId = s.id!!.toLong()
            sc.type = s.type
            sc.name = s.name
            sc.icon = s.icon
            sc.deleted = s.deleted

            result.add(sc)
        }

        // add removed items.
        val trash = daoSession.getTrashDao().queryBuilder().where(TrashDao.Properties.Type.eq(1)).list()
        for (t in trash) {
            val sc = SyncCategory()
            sc.removed = true
            sc.globalId = t.globalId
            result.add(sc)
        }
        return result
    }

    /**
     * Counts the same two sets that getAccounts lists, so it returns true exactly when getAccounts
     * would return a non-empty list. The trash count is skipped once pending rows are found.
     */
    override fun hasAccountChanges(): Boolean {
        val daoSession = dataManager.daoSession
        val changedCount = daoSession.getAccountDao().queryBuilder().whereOr(AccountDao.Properties.Synced.eq(false), AccountDao.Properties.GlobalId.isNull()).count()
        if (changedCount > 0) {
            return true
        }
        val countRemoved = daoSession.getTrashDao().queryBuilder().where(TrashDao.Properties.Type.eq(0)).count()
        return countRemoved > 0
    }

    /**
     * Same test as hasAccountChanges, applied to categories and trash type 1.
     */
    override fun hasCategoryChanges(): Boolean {
        val daoSession = dataManager.daoSession
        val count = daoSession.getCategoryDao().queryBuilder().whereOr(CategoryDao.Properties.Synced.eq(false), CategoryDao.Properties.GlobalId.isNull()).count()
        if (count > 0) {
            return true
        }
        val removed = daoSession.getTrashDao().queryBuilder().where(TrashDao.Properties.Type.eq(1)).count()
        return removed > 0
    }

    /**
     * Like getCategories, but each subcategory also carries its parent category's global id.
     */
    override fun getSubcategories(): List<SyncSubcategory> {
        val daoSession = dataManager.daoSession
        val subcategories = daoSession.getSubcategoryDao().queryBuilder().whereOr(SubcategoryDao.Properties.Synced.eq(false), SubcategoryDao.Properties.GlobalId.isNull()).list()

        val result = ArrayList<SyncSubcategory>()
        for (s in subcategories) {
            val sc = SyncSubcategory()
            sc.globalId = s.globalId?.toLong() ?: -1
            sc.localId = s.id!!.toLong()
            sc.name = s.name
            sc.deleted = s.deleted

            // The parent category must already have a global id or the !! throws. Categories
            // therefore have to be uploaded and applied before their new subcategories can be
            // listed.
            val globalCategoryId: Long = s.category.globalId!!
            sc.globalCategoryId = globalCategoryId
            result.add(sc)
        }
        val removed = daoSession.getTrashDao().queryBuilder().where(TrashDao.Properties.Type.eq(2)).list()
        // add removed items
        for (t in removed) {
            val sc = SyncSubcategory()
            sc.removed = true
            sc.globalId = t.globalId
            result.add(sc)
        }

        return result
    }

    /**
     * True exactly when getSubcategories would return a non-empty list.
     */
    override fun hasSubcategoryChanges(): Boolean {
        val daoSession = dataManager.daoSession
        val count = daoSession.getSubcategoryDao().queryBuilder().whereOr(SubcategoryDao.Properties.Synced.eq(false), SubcategoryDao.Properties.GlobalId.isNull()).count()
        if (count > 0)
            return true;
        val removed = daoSession.getTrashDao().queryBuilder().where(TrashDao.Properties.Type.eq(2)).count()
        return removed > 0;
    }

    /**
     * Sends each pending transaction with every local reference replaced by a global one. Trash
     * records of type 4 follow as removed stubs.
     */
    override fun getTransactions(): List<SyncTransaction> {
        val daoSession = dataManager.daoSession
        val source = daoSession.getTransactionDao().queryBuilder().whereOr(TransactionDao.Properties.Synced.eq(false), TransactionDao.Properties.GlobalId.isNull()).list()

        val result = ArrayList<SyncTransaction>()
        for (i in source) {
            val t = SyncTransaction()
            t.globalId = i.globalId?.toLong() ?: -1
            t.localId = i.id!!.toLong()
            t.type = i.type
            // The date goes out as epoch milliseconds, the form that Date(transaction.date!!)
            // reads back on the applying side.
            t.date = i.date.time
            // The source account must have a global id, or the !! throws and the whole list fails.
            t.globalSourceAccountId = i.sourceAccount.globalId!!
            t.comment = i.comment
            // Debt refs go out as "debt_<global id>"; the receiving side turns them back with
            // mapDebtRefToLocal.
            t.ref = mapDebtRefToGlobal(i.ref)
            t.status = i.status
            t.amount = i.amount
            // Optional links become null when they are unset locally. A link whose target has no
            // global id yet also goes out as null.
            t.globalCategoryId = if (i.categoryId != null) i.category.globalId else null;
            t.globalSubcategoryId = if (i.subcategoryId != null) i.subcategory.globalId else null;
            t.globalDestAccountId = if (i.destAccountId != null) i.destAccount.globalId else null;
            t.destAmount = i.destAmount
            // Tags are sent by name, matching addTagName on the applying side.
            for (tg in i.tags) {
                t.tags.add(tg.tag.name);
            }
            result.add(t)
        }
        val removed = daoSession.getTrashDao().queryBuilder().where(TrashDao.Properties.Type.eq(4)).list()
        for (t in removed) {
            val st = SyncTransaction()
            st.removed = true
            st.globalId = t.globalId
            result.add(st)
        }
        return result
    }

    /**
     * True exactly when getTransactions would return a non-empty list.
     */
    override fun hasTransactionChanges(): Boolean {
        val daoSession = dataManager.daoSession
        val itemsChanged = daoSession.getTransactionDao().queryBuilder().whereOr(TransactionDao.Properties.Synced.eq(false), TransactionDao.Properties.GlobalId.isNull()).count()
        if (itemsChanged > 0)
            return true
        val trash = daoSession.getTrashDao().queryBuilder().where(TrashDao.Properties.Type.eq(4)).count()
        return trash > 0
    }

    /**
     * Debts go out with dates as epoch milliseconds and the account by global id. Till and start
     * stay null when unset.
     */
    override fun getDebts(): List<SyncDebt> {
        val daoSession = dataManager.daoSession

        val debts = daoSession.getDebtDao().queryBuilder().whereOr(DebtDao.Properties.Synced.eq(false), DebtDao.Properties.GlobalId.isNull()).list()

        val result = ArrayList<SyncDebt>()
        for (s in debts) {
            val sc = SyncDebt()
            sc.globalId = s.globalId?.toLong() ?: -1
            sc.localId = s.id!!.toLong()
            sc.name = s.name
            sc.phone = s.phone
            sc.finished = s.finished
            sc.till = s.till?.time
            sc.start = s.start?.time

            // The debt's account must already have a global id, or the !! throws.
            val globalAccountId: Long = s.account.globalId!!
            sc.globalAccountId = globalAccountId
            result.add(sc)
        }

        val removed = daoSession.getTrashDao().queryBuilder().where(TrashDao.Properties.Type.eq(3)).list()
        for (t in removed) {
            val st = SyncDebt()
            st.removed = true
            st.globalId = t.globalId
            result.add(st)
        }
        return result
    }

    override fun hasDebtChanges(): Boolean {
        val daoSession = dataManager.daoSession
        val debts = daoSession.getDebtDao().queryBuilder().whereOr(DebtDao.Properties.Synced.eq(false), DebtDao.Properties.GlobalId.isNull()).count()
        if (debts > 0)
            return true
        val trash = daoSession.getTrashDao().queryBuilder().where(TrashDao.Properties.Type.eq(3)).count()
        return trash > 0;
    }

    override fun getDebtNotes(): List<SyncDebtNote> {
        val daoSession = dataManager.daoSession

        val debNotes = daoSession.getDebtNoteDao().queryBuilder().whereOr(DebtNoteDao.Properties.Synced.eq(false), DebtNoteDao.Properties.GlobalId.isNull()).list()

        val result = ArrayList<SyncDebtNote>()
        for (dn in debNotes) {
            val n = SyncDebtNote()
            n.globalId = dn.globalId?.toLong() ?: -1
            n.localId = dn.id!!.toLong()

            // The parent debt is loaded by local id for every note and its global id is required,
            // so debts must be uploaded before their notes can be listed.
            val globalDebt: Long = daoSession.getDebtDao().load(dn.debtId).globalId!!

            n.globalDebtId = globalDebt
            n.text = dn.text
            // The note date is sent as epoch milliseconds, which updateLocalDebtNote turns back
            // into a Date.
            n.date = dn.date.time

            result.add(n)
        }

        val removed = daoSession.getTrashDao().queryBuilder().where(TrashDao.Properties.Type.eq(7)).list()
        for (t in removed) {
            val st = SyncDebtNote()
            st.removed = true
            st.globalId = t.globalId
            result.add(st)
        }
        return result
    }

    override fun hasDebtNoteChanges(): Boolean {
        val daoSession = dataManager.daoSession
        val debtNotes = daoSession.getDebtNoteDao().queryBuilder().whereOr(DebtNoteDao.Properties.Synced.eq(false), DebtNoteDao.Properties.GlobalId.isNull()).count()
        if (debtNotes > 0)
            return true
        val trash = daoSession.getTrashDao().queryBuilder().where(TrashDao.Properties.Type.eq(7)).count()
        return trash > 0;
    }

    /**
     * Converted like getTransactions, but without date, ref and status and with a name. Trash type
     * 5 follows as removed stubs.
     */
    override fun getPatterns(): List<SyncPattern> {
        val daoSession = dataManager.daoSession

        val patterns = daoSession.getTransactionPatternDao().queryBuilder()
                .whereOr(TransactionPatternDao.Properties.Synced.eq(false), TransactionPatternDao.Properties.GlobalId.isNull()).list()

        val result = ArrayList<SyncPattern>()
        for (p in patterns) {
            val s = SyncPattern()
            s.globalId = p.globalId?.toLong() ?: -1
            s.localId = p.id!!.toLong()
            s.name = p.name
            s.type = p.type
            // As in getTransactions, the source account's global id is required.
            s.globalSourceAccountId = p.sourceAccount.globalId!!
            s.comment = p.comment
            s.amount = p.amount
            s.globalCategoryId = if (p.categoryId != null) p.category.globalId else null;
            s.globalSubcategoryId = if (p.subcategoryId != null) p.subcategory.globalId else null;
            s.globalDestAccountId = if (p.destAccountId != null) p.destAccount.globalId else null;
            s.destAmount = p.destAmount

            for (tg in p.tags) {
                s.tags.add(tg.tag.name);
            }

            result.add(s)
        }

        val removed = daoSession.getTrashDao().queryBuilder().where(TrashDao.Properties.Type.eq(5)).list()

        for (t in removed) {
            val st = SyncPattern()
            st.removed = true
            st.globalId = t.globalId
            result.add(st)
        }
        return result
    }

    /**
     * True exactly when getPatterns would return a non-empty list.
     */
    override fun hasPatternChanges(): Boolean {
        val daoSession = dataManager.daoSession
        val patterns = daoSession.getTransactionPatternDao().queryBuilder().whereOr(TransactionPatternDao.Properties.Synced.eq(false),
                TransactionPatternDao.Properties.GlobalId.isNull()).count()
        if (patterns > 0)
            return true
        val trash = daoSession.getTrashDao().queryBuilder().where(TrashDao.Properties.Type.eq(5)).count()
        return trash > 0;
    }

    /**
     * Unlike the other get* methods, this one may reserve new global ids from changesList, so that
     * a link to a plan without a global id can still be sent.
     */
    override fun getBudgets(changesList: ChangesList): List<SyncBudget> {
        val daoSession = dataManager.daoSession
        // changed
        val changed = daoSession.getBudgetPlanDao().queryBuilder().whereOr(BudgetPlanDao.Properties.GlobalId.isNull(), BudgetPlanDao.Properties.Synced.eq(false)).list()

        // Sorted so each plan comes after the plan its next points to, when both are in the list.
        // The result keeps that order.
        sortBudgetPlans(changed)

        // Used as temporary map to save new global ids of plans.
        val globalIds = android.support.v4.util.ArrayMap<Long, Long>();

        val result = ArrayList<SyncBudget>()
        for (p in changed) {
            val next = if (p.next == null) null else daoSession.getBudgetPlanDao().load(p.next);
            var nextId: Long?
            // resolve next global plan id
            // If next global id is not available, then take id from ChangesList and save it.
            if (next != null && next.globalId == null) {
                // Example: plan A (local 3) points to plan B (local 7), which has no global id.
                // The first plan that reaches B as its next reserves an id, say 900, stores 7 to
                // 900, and sends nextGlobalId 900. Any later plan pointing at B reuses 900 from
                // the map.
                nextId = globalIds.get(next.id)
                if (nextId == null) {
                    nextId = changesList.nextGlobalId()
                    globalIds.put(next.id, nextId)
                }
            } else {
                // Otherwise the next plan's own global id is used, or null when there is no next.
                nextId = next?.globalId;
            }

            val bp = SyncBudget()
            bp.globalId = p.globalId?.toLong() ?: -1
            bp.localId = p.id!!.toLong()
            bp.start = p.start.time
            bp.finish = p.finish.time
            bp.limit = p.limit
            bp.type = p.type
            bp.name = p.name
            bp.nextGlobalId = nextId

            for (d in p.dependencies) {
                bp.dependencies.add(toSyncDependency(d))
            }
            result.add(bp)
        }
        // save removed
        val trash = daoSession.getTrashDao().queryBuilder().where(TrashDao.Properties.Type.eq(6)).list()
        for (t in trash) {
            val bp = SyncBudget()
            bp.removed = true
            bp.globalId = t.globalId
            result.add(bp)
        }

        // Only entries with a negative global id, the -1 of plans not yet on the server, get a
        // preparedGlobalId. Continuing the example, B (local 7) receives 900, which matches A's
        // nextGlobalId. Plans never reached as a next get null.
        for (b in result.filter { item -> item.globalId < 0 }) {
            b.preparedGlobalId = globalIds.get(b.localId)
        }
        return result;
    }

    /**
     * True exactly when getBudgets would return a non-empty list. Unlike getBudgets, it reserves
     * no ids.
     */
    override fun hasBudgetChanges(): Boolean {
        val daoSession = dataManager.daoSession;
        val changedCount = daoSession.getBudgetPlanDao().queryBuilder().whereOr(BudgetPlanDao.Properties.GlobalId.isNull(), BudgetPlanDao.Properties.Synced.eq(false)).count();
        if (changedCount > 0) {
            return true;
        }
        val removed = daoSession.getTrashDao().queryBuilder().where(TrashDao.Properties.Type.eq(6)).count();
        return removed > 0;
    }

    /**
     * Creates a new local account carrying the server's global id, then logs the change under type
     * 0.
     */
    override fun insertAccount(syncId: Long, account: SyncAccount) {
        val r = dataManager.accountRepository
        r.buildAccount(account.name, account.type, account.currencyCode, account.color, account.skipInBalance, account.globalId, true)
        insertSyncLog(0, syncId)
    }

    override fun insertCategory(syncId: Long, category: SyncCategory) {
        val r = dataManager.categoryRepository
        r.insertCategory(category.type, category.name, category.icon, category.globalId, true)
        insertSyncLog(1, syncId)
    }

    /**
     * When the parent category is not local, no subcategory is created, but the change is still
     * logged as handled.
     */
    override fun insertSubcategory(syncId: Long, subcategory: SyncSubcategory) {
        val category = findCategoryByGlobalId(subcategory.globalCategoryId)
        if (category != null) {
            val r = dataManager.categoryRepository
            r.doCreateSubcategory(category.id, subcategory.name, subcategory.globalId, true)
        }
        insertSyncLog(2, syncId)
    }

    override fun insertTransaction(syncId: Long, tx: SyncTransaction) {
        // Type and date are required here; a missing one throws before anything is written.
        val builder: TransactionBuilder = dataManager.transactionManager.newBuilder()
                .withGlobalId(tx.globalId)
                .withSynced(true)
                .withType(tx.type!!)
                .withDate(Date(tx.date!!))

        val sourceAccount = findAccountByGlobalId(tx.globalSourceAccountId)
        // As in updateLocalTransaction, an unknown source account is stored as id 0.
        builder.withSourceAccountId(sourceAccount?.id ?: 0L)
                .withComment(tx.comment)
                .withRef(mapDebtRefToLocal(tx.ref))
                .withStatus(tx.status!!)
                .withAmount(tx.amount)

        if (tx.globalCategoryId != null) {
            val category = findCategoryByGlobalId(tx.globalCategoryId)
            builder.withCategoryId(category?.id)
        }
        if (tx.globalSubcategoryId != null) {
            val subcategory = findSubcategoryByGlobalId(tx.globalSubcategoryId)
            builder.withSubcategoryId(subcategory?.id)
        }
        if (tx.globalDestAccountId != null) {
            val destAccount = findAccountByGlobalId(tx.globalDestAccountId)
            builder.withDestAccountId(destAccount?.id)
        }
        builder.withDestAmount(tx.destAmount)

        for (tag in tx.tags) {
            builder.addTagName(tag)
        }
        builder.fetch()

        insertSyncLog(4, syncId)
    }

    override fun insertPattern(syncId: Long, s: SyncPattern) {
        val builder = dataManager.transactionPatternRepository.newPatternBuilder()
        builder.withName(s.name)
                .withGlobalId(s.globalId)
                .withSynced(true)
                .withType(s.type!!)
        // Throws when the source account is not local, so neither the pattern nor its log entry is
        // written.
        val sourceAccount = findAccountByGlobalId(s.globalSourceAccountId)!!
        builder.withSourceAccountId(sourceAccount.id)
                .withComment(s.comment)
                .withAmount(s.amount)

        val category = findCategoryByGlobalId(s.globalCategoryId)
        if (category != null) {
            builder.withCategoryId(category.id)
        }
        val subcategory = findSubcategoryByGlobalId(s.globalSubcategoryId)
        if (subcategory != null) {
            builder.withSubcategoryId(subcategory.id)
        }
        val destAccount = findAccountByGlobalId(s.globalDestAccountId)
        if (destAccount != null) {
            builder.withDestAccountId(destAccount.id)
        }
        if (s.destAmount != null) {
            builder.withDestAmount(s.destAmount)
        }
        for (tag in s.tags) {
            builder.addTagName(tag)
        }
        builder.fetch()
        insertSyncLog(5, syncId)
    }

    override fun insertBudget(syncId: Long, budget: SyncBudget) {
        val r = dataManager.budgetPlanRepository.createBuilder()
                .withGlobalId(budget.globalId)
                .withSynced(true)
                .withStartDate(Date(budget.start!!))
                .withEndDate(Date(budget.finish!!))
                .withLimit(budget.limit!!)
                .withType(budget.type!!)
                .withName(budget.name)
        // An unknown next plan becomes a null link here instead of throwing as updateLocalBudget
        // does, so a new plan can arrive before its next.
        if (budget.nextGlobalId != null) {
            val actualNext = findBudgetPlanByGlobalId(budget.nextGlobalId!!)
            r.withNextPlanId(actualNext?.id)
        }
        // Dependencies resolve through resolveRefId, so unknown categories or subcategories still
        // throw here.
        budget.dependencies.forEach { it ->
            r.addReference(it.type, resolveRefId(it.type, it.refGlobalId))
        }
        r.fetch()
        insertSyncLog(6, syncId)
    }

    override fun insertDebt(syncId: Long, debt: SyncDebt) {
        val r = dataManager.debtRepository.newDebtBuilder()
                .withGlobalId(debt.globalId)
                .withSynced(true)
                .withName(debt.name)
                .withPhone(debt.phone)
                .withClosed(debt.finished)

        // The account link is optional: an unknown account global id leaves it unset.
        val account = findAccountByGlobalId(debt.globalAccountId)
        if (account != null) {
            r.withAccountId(account.id)
        }

        if (debt.till != null) {
            r.withTillDate(Date(debt.till!!))
        }

        if (debt.start != null) {
            r.withStartDate(Date(debt.start!!))
        }
        r.fetch()
        insertSyncLog(3, syncId)
    }

    override fun insertDebtNote(syncId: Long, note: SyncDebtNote) {
        // addNote gives only the debt id and text; updateLocalDebtNote then fills in date,
        // global id and synced, and writes the log. With no local debt, only the log entry is
        // written.
        val debt = findDebtByGlobalId(note.globalDebtId)
        if (debt != null) {
            val r = dataManager.debtRepository.addNote(debt.id, note.text, false)
            updateLocalDebtNote(syncId, note, r)
        } else {
            insertSyncLog(7, syncId)
        }
    }

    override fun insertAccountWithLocalId(syncId: Long, account: SyncAccount, localId: Long?) {
        // If a row with localId exists it is updated in place rather than duplicated. The other
        // insert*WithLocalId methods follow the same rule.
        val existedAccount = dataManager.daoSession.getAccountDao().load(localId)
        if (existedAccount != null) {
            // this accounts is already added.
            updateLocalAccount(syncId, account, existedAccount)
        } else {
            insertAccount(syncId, account)
        }
    }

    override fun insertCategoryWithLocalId(syncId: Long, category: SyncCategory, localId: Long?) {
        val existedObject = dataManager.daoSession.getCategoryDao().load(localId)
        if (existedObject != null) {
            updateLocalCategory(syncId, category, existedObject)
        } else {
            insertCategory(syncId, category)
        }
    }

    override fun insertSubcategoryWithLocalId(syncId: Long, subcategory: SyncSubcategory, localId: Long?) {
        val existedObject = dataManager.daoSession.getSubcategoryDao().load(localId)
        if (existedObject != null) {
            updateLocalSubcategory(syncId, subcategory, existedObject)
        } else {
            insertSubcategory(syncId, subcategory)
        }
    }

    override fun insertTransactionWithLocalId(syncId: Long, tx: SyncTransaction, localId: Long?) {
        val existedObject = dataManager.daoSession.getTransactionDao().load(localId)
        if (existedObject != null) {
            updateLocalTransaction(syncId, tx, existedObject)
        } else {
            insertTransaction(syncId, tx)
        }
    }

    override fun insertDebtWithLocalId(syncId: Long, debt: SyncDebt, localId: Long?) {
        val existedObject = dataManager.daoSession.getDebtDao().load(localId)
        if (existedObject != null) {
            updateLocalDebt(syncId, debt, existedObject)
        } else {
            insertDebt(syncId, debt)
        }
    }

    override fun insertDebtNoteWithLocalId(syncId: Long, note: SyncDebtNote, localId: Long?) {
        // When no note has this local id, insertDebtNote looks the parent up by global id and only
        // logs if that debt is missing too.
        val existedObject = dataManager.daoSession.getDebtNoteDao().load(localId)
        if (existedObject != null) {
            updateLocalDebtNote(syncId, note, existedObject)
        } else {
            insertDebtNote(syncId, note)
        }
    }

    override fun insertPatternWithLocalId(syncId: Long, pattern: SyncPattern, localId: Long?) {
        val existedObject = dataManager.daoSession.getTransactionPatternDao().load(localId)
        if (existedObject != null) {
            updateLocalPattern(syncId, pattern, existedObject)
        } else {
            insertPattern(syncId, pattern)
        }
    }

    override fun insertBudgetWithLocalId(syncId: Long, budget: SyncBudget, localId: Long?) {
        // An existing row goes through updateLocalBudget, so any next plan the server names must
        // already be local.
        val existedObject = dataManager.daoSession.getBudgetPlanDao().load(localId)
        if (existedObject != null) {
            updateLocalBudget(syncId, budget, existedObject)
        } else {
            insertBudget(syncId, budget)
        }
    }

    /**
     * Unlike updateTransaction and the update methods after it, there is no trash check here. When
     * no local account has the global id, nothing is applied and no SyncLog entry is written, so
     * isChangeLogged stays false for this change.
     */
    override fun updateAccount(syncId: Long, s: SyncAccount) {
        val local = findAccountByGlobalId(s.globalId)
        if (local != null) {
            updateLocalAccount(syncId, s, local)
        }
    }

    override fun updateCategory(syncId: Long, s: SyncCategory) {
        val local = findCategoryByGlobalId(s.globalId)
        if (local != null) {
            updateLocalCategory(syncId, s, local);
        }
    }

    override fun updateSubcategory(syncId: Long, s: SyncSubcategory) {
        val localSubcategory = findSubcategoryByGlobalId(s.globalId)
        if (localSubcategory != null) {
            updateLocalSubcategory(syncId, s, localSubcategory)
        }
    }

    /**
     * A trash record of type 4 means the transaction was removed locally. The server's update is
     * then only logged, and the trash record stays, so getTransactions still reports the removal.
     */
    override fun updateTransaction(syncId: Long, s: SyncTransaction) {
        if (hasTrashOfType(4, s.globalId)) {
            insertSyncLog(4, syncId)
            return;
        }
        val local = findTransactionByGlobalId(s.globalId)
        // With no local row and no trash record, nothing is written and no log entry is made.
        if (local != null) {
            updateLocalTransaction(syncId, s, local)
        }
    }

    /**
     * Same rule as updateTransaction, using trash type 5.
     */
    override fun updatePattern(syncId: Long, s: SyncPattern) {
        if (hasTrashOfType(5, s.globalId)) {
            insertSyncLog(5, syncId)
            return
        }
        val found = findTransactionPatternByGlobalId(s.globalId)
        if (found != null) {
            updateLocalPattern(syncId, s, found)
        }
    }

    /**
     * Same rule as updateTransaction, using trash type 6. An existing plan goes through
     * updateLocalBudget, with its next-plan requirement.
     */
    override fun updateBudget(syncId: Long, s: SyncBudget) {
        if (hasTrashOfType(6, s.globalId)) {
            insertSyncLog(6, syncId)
            return
        }
        val found = findBudgetPlanByGlobalId(s.globalId)
        if (found != null) {
            updateLocalBudget(syncId, s, found)
        }
    }

    override fun updateDebt(syncId: Long, s: SyncDebt) {
        if (hasTrashOfType(3, s.globalId)) {
            // changed but already removed, then we should just write to sync log
            insertSyncLog(3, syncId)
            return
        }

        val found = findDebtByGlobalId(s.globalId)
        if (found != null) {
            updateLocalDebt(syncId, s, found)
        }
    }

    /**
     * Same rule as updateTransaction, using trash type 7.
     */
    override fun updateDebtNote(syncId: Long, s: SyncDebtNote) {
        if (hasTrashOfType(7, s.globalId)) {
            insertSyncLog(7, syncId)
            return
        }

        val found = findDebtNoteByGlobalId(s.globalId)
        if (found != null) {
            updateLocalDebtNote(syncId, s, found)
        }
    }

    /**
     * Deletes the local row directly through the DAO session when it exists. The change is logged
     * either way.
     */
    override fun deleteAccount(syncId: Long, s: SyncAccount) {
        val found = findAccountByGlobalId(s.globalId)
        if (found != null) {
            dataManager.daoSession.delete(found)
        }
        insertSyncLog(0, syncId)
    }

    override fun deleteCategory(syncId: Long, s: SyncCategory) {
        val found = findCategoryByGlobalId(s.globalId)
        if (found != null) {
            dataManager.daoSession.delete(found)
        }
        insertSyncLog(1, syncId)
    }

    override fun deleteSubcategory(syncId: Long, s: SyncSubcategory) {
        val subcategory = findSubcategoryByGlobalId(s.globalId)
        if (subcategory != null) {
            dataManager.daoSession.delete(subcategory)
        }
        insertSyncLog(2, syncId)
    }

    /**
     * When the transaction was already removed here, the server's delete matches that removal, so
     * only the trash record is dropped and getTransactions stops reporting it.
     */
    override fun deleteTransaction(syncId: Long, s: SyncTransaction) {
        if (hasTrashOfType(4, s.globalId)) {
            deleteTrashOfType(4, s.globalId);
            insertSyncLog(4, syncId)
            return
        }

        val localTx = findTransactionByGlobalId(s.globalId)
        // Without a trash record, the live row is deleted directly through the DAO session if it
        // exists.
        if (localTx != null) {
            dataManager.daoSession.delete(localTx)
        }
        insertSyncLog(4, syncId)
    }

    /**
     * Same order as deleteTransaction, using trash type 5: trash record first, then the live row.
     */
    override fun deletePattern(syncId: Long, s: SyncPattern) {
        if (hasTrashOfType(5, s.globalId)) {
            deleteTrashOfType(5, s.globalId)
            insertSyncLog(5, syncId)
            return
        }

        val found = findTransactionPatternByGlobalId(s.globalId)
        if (found != null) {
            dataManager.daoSession.delete(found)
        }
        insertSyncLog(5, syncId)
    }

    /**
     * Same order as deleteTransaction, using trash type 6.
     */
    override fun deleteBudget(syncId: Long, s: SyncBudget) {
        if (hasTrashOfType(6, s.globalId)) {
            deleteTrashOfType(6, s.globalId)
            insertSyncLog(6, syncId)
            return
        }
        val found = findBudgetPlanByGlobalId(s.globalId)
        if (found != null) {
            dataManager.daoSession.delete(found)
        }
        insertSyncLog(6, syncId)
    }

    /**
     * Same order as deleteTransaction, using trash type 3.
     */
    override fun deleteDebt(syncId: Long, s: SyncDebt) {
        if (hasTrashOfType(3, s.globalId)) {
            // remove trash record
            deleteTrashOfType(3, s.globalId)
            insertSyncLog(3, syncId)
            return
        }

        val found = findDebtByGlobalId(s.globalId)
        if (found != null) {
            dataManager.daoSession.delete(found)
        }
        insertSyncLog(3, syncId)
    }

    /**
     * Same order as deleteTransaction, using trash type 7.
     */
    override fun deleteDebtNote(syncId: Long, s: SyncDebtNote) {
        if (hasTrashOfType(7, s.globalId)) {
            deleteTrashOfType(7, s.globalId)
            insertSyncLog(7, syncId)
            return
        }
        val found = findDebtNoteByGlobalId(s.globalId)
        if (found != null) {
            dataManager.daoSession.delete(found)
        }
        insertSyncLog(7, syncId)
    }

    /**
     * Public helper that the update and delete methods use to see whether an object was removed
     * locally. It matches both type and global id.
     */
    fun hasTrashOfType(type: Int, globalId: Long): Boolean {
        val daoSession = dataManager.daoSession
        return daoSession.getTrashDao().queryBuilder().where(TrashDao.Properties.Type.eq(type),
                TrashDao.Properties.GlobalId.eq(globalId)).count() > 0;
    }

    /**
     * Runs r inside one transaction of the DAO session, so the writes made inside it either all
     * take effect or, if r throws, none do.
     */
    override fun runInTransaction(r: Runnable) {
        dataManager.daoSession.runInTx(r);
    }

    override fun hasLock(lockId: String, type: Int): Boolean {
        // A blank lock id never counts as a stored lock.
        if (lockId.isBlank()) {
            return false
        }
        val daoSession = dataManager.daoSession
        // Both the type and the exact lock id must match.
        val res = daoSession.getSyncLockDao().queryBuilder().where(SyncLockDao.Properties.Type.eq(type),
                SyncLockDao.Properties.LockId.eq(lockId)).limit(1).list()
        if (res.isEmpty()) {
            return false
        }
        val lock = res[0]
        // True only when the stored lock is not older than SyncService.maxDelay. Example: a record
        // written 90 000 ms ago counts only if maxDelay is at least 90 000.
        return System.currentTimeMillis() - lock.time <= SyncService.Companion.getMaxDelay()
    }

    /**
     * Overwrites the first record of this type with the new id and current time, or inserts one if
     * none exists. Example: putLock("a", 1) then putLock("b", 1) leaves a single type 1 record
     * with id b. After that, hasLock("a", 1) is false, and hasLock("b", 1) is true until maxDelay
     * passes.
     */
    override fun putLock(lockId: String, type: Int) {
        val daoSession = dataManager.daoSession
        val res = daoSession.getSyncLockDao().queryBuilder().where(SyncLockDao.Properties.Type.eq(type)).limit(1).list()
        if (res.isNotEmpty()) {
            val lock = res[0]
            lock.lockId = lockId
            lock.time = System.currentTimeMillis()
            daoSession.update(lock)
        } else {
            val s = SyncLock()
            s.type = type
            s.lockId = lockId
            s.time = System.currentTimeMillis()
            daoSession.insert(s)
        }
    }

}
