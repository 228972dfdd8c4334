/*
 * Builds, for one open SQLiteDatabase, a session holding one DAO for each of 17 entity types, and
 * hands them out through getters. The constructor takes a shared map of per-DAO configurations,
 * clones each one and gives the clone an identity scope of the requested type. It then builds each
 * DAO from its clone and registers it under its entity class with the base session. Entities
 * attached to this session use these getters to reach other DAOs and resolve relations. clear()
 * empties every one of those scopes, so later loads read from the database again.
 */
package com.fenladex.money.data.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Holds one DAO per entity, each with its own copy of the configuration and identity scope.
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * One configuration per DAO, cloned from the shared map in the constructor; the session keeps
     * them after construction because clear() needs their identity scopes.
     */
    private final DaoConfig accountDaoConfig;
    private final DaoConfig categoryDaoConfig;
    private final DaoConfig subcategoryDaoConfig;
    private final DaoConfig transactionDaoConfig;
    private final DaoConfig tagDaoConfig;
    private final DaoConfig transactionTagDaoConfig;
    private final DaoConfig currencyRateDaoConfig;
    private final DaoConfig budgetPlanDaoConfig;
    private final DaoConfig budgetPlanDependencyDaoConfig;
    private final DaoConfig debtDaoConfig;
    private final DaoConfig debtNoteDaoConfig;
    private final DaoConfig transactionPatternDaoConfig;
    private final DaoConfig patternTagDaoConfig;
    private final DaoConfig noteDaoConfig;
    private final DaoConfig syncLogDaoConfig;
    private final DaoConfig trashDaoConfig;
    private final DaoConfig syncLockDaoConfig;

    /**
     * Each DAO is built once in the constructor from its matching configuration and stays the same
     * object for the life of the session; the getters below return these instances.
     */
    private final AccountDao accountDao;
    private final CategoryDao categoryDao;
    private final SubcategoryDao subcategoryDao;
    private final TransactionDao transactionDao;
    private final TagDao tagDao;
    private final TransactionTagDao transactionTagDao;
    private final CurrencyRateDao currencyRateDao;
    private final BudgetPlanDao budgetPlanDao;
    private final BudgetPlanDependencyDao budgetPlanDependencyDao;
    private final DebtDao debtDao;
    private final DebtNoteDao debtNoteDao;
    private final TransactionPatternDao transactionPatternDao;
    private final PatternTagDao patternTagDao;
    private final NoteDao noteDao;
    private final SyncLogDao syncLogDao;
    private final TrashDao trashDao;
    private final SyncLockDao syncLockDao;

    /**
     * Precondition: daoConfigMap must hold an entry for every one of the 17 DAO classes. A missing
     * key yields null, and the clone call then throws NullPointerException. Only the clones get
     * identity scopes, never the map's own entries, so one map can seed several sessions without
     * them sharing cached entities.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The scope is initialised on the clone, not on the map entry, so the Account objects
        // cached by this session are not seen by other sessions built from the same map.
        accountDaoConfig = daoConfigMap.get(AccountDao.class).clone();
        accountDaoConfig.initIdentityScope(type);

        categoryDaoConfig = daoConfigMap.get(CategoryDao.class).clone();
        categoryDaoConfig.initIdentityScope(type);

        subcategoryDaoConfig = daoConfigMap.get(SubcategoryDao.class).clone();
        subcategoryDaoConfig.initIdentityScope(type);

        transactionDaoConfig = daoConfigMap.get(TransactionDao.class).clone();
        transactionDaoConfig.initIdentityScope(type);

        tagDaoConfig = daoConfigMap.get(TagDao.class).clone();
        tagDaoConfig.initIdentityScope(type);

        transactionTagDaoConfig = daoConfigMap.get(TransactionTagDao.class).clone();
        transactionTagDaoConfig.initIdentityScope(type);

        currencyRateDaoConfig = daoConfigMap.get(CurrencyRateDao.class).clone();
        currencyRateDaoConfig.initIdentityScope(type);

        budgetPlanDaoConfig = daoConfigMap.get(BudgetPlanDao.class).clone();
        budgetPlanDaoConfig.initIdentityScope(type);

        budgetPlanDependencyDaoConfig = daoConfigMap.get(BudgetPlanDependencyDao.class).clone();
        budgetPlanDependencyDaoConfig.initIdentityScope(type);

        debtDaoConfig = daoConfigMap.get(DebtDao.class).clone();
        debtDaoConfig.initIdentityScope(type);

        debtNoteDaoConfig = daoConfigMap.get(DebtNoteDao.class).clone();
        debtNoteDaoConfig.initIdentityScope(type);

        transactionPatternDaoConfig = daoConfigMap.get(TransactionPatternDao.class).clone();
        transactionPatternDaoConfig.initIdentityScope(type);

        patternTagDaoConfig = daoConfigMap.get(PatternTagDao.class).clone();
        patternTagDaoConfig.initIdentityScope(type);

        noteDaoConfig = daoConfigMap.get(NoteDao.class).clone();
        noteDaoConfig.initIdentityScope(type);

        syncLogDaoConfig = daoConfigMap.get(SyncLogDao.class).clone();
        syncLogDaoConfig.initIdentityScope(type);

        trashDaoConfig = daoConfigMap.get(TrashDao.class).clone();
        trashDaoConfig.initIdentityScope(type);

        syncLockDaoConfig = daoConfigMap.get(SyncLockDao.class).clone();
        syncLockDaoConfig.initIdentityScope(type);

        // DAOs are built only after every configuration has its scope, because AbstractDao picks
        // up the configuration's identity scope when it is constructed. Each DAO also receives
        // this session.
        accountDao = new AccountDao(accountDaoConfig, this);
        categoryDao = new CategoryDao(categoryDaoConfig, this);
        subcategoryDao = new SubcategoryDao(subcategoryDaoConfig, this);
        transactionDao = new TransactionDao(transactionDaoConfig, this);
        tagDao = new TagDao(tagDaoConfig, this);
        transactionTagDao = new TransactionTagDao(transactionTagDaoConfig, this);
        currencyRateDao = new CurrencyRateDao(currencyRateDaoConfig, this);
        budgetPlanDao = new BudgetPlanDao(budgetPlanDaoConfig, this);
        budgetPlanDependencyDao = new BudgetPlanDependencyDao(budgetPlanDependencyDaoConfig, this);
        debtDao = new DebtDao(debtDaoConfig, this);
        debtNoteDao = new DebtNoteDao(debtNoteDaoConfig, this);
        transactionPatternDao = new TransactionPatternDao(transactionPatternDaoConfig, this);
        patternTagDao = new PatternTagDao(patternTagDaoConfig, this);
        noteDao = new NoteDao(noteDaoConfig, this);
        syncLogDao = new SyncLogDao(syncLogDaoConfig, this);
        trashDao = new TrashDao(trashDaoConfig, this);
        syncLockDao = new SyncLockDao(syncLockDaoConfig, this);

        // Registering maps each entity class to its DAO in the base session. This is how the base
        // session's generic methods, which take an entity or entity class, find the right DAO.
        registerDao(Account.class, accountDao);
        registerDao(Category.class, categoryDao);
        registerDao(Subcategory.class, subcategoryDao);
        registerDao(Transaction.class, transactionDao);
        registerDao(Tag.class, tagDao);
        registerDao(TransactionTag.class, transactionTagDao);
        registerDao(CurrencyRate.class, currencyRateDao);
        registerDao(BudgetPlan.class, budgetPlanDao);
        registerDao(BudgetPlanDependency.class, budgetPlanDependencyDao);
        registerDao(Debt.class, debtDao);
        registerDao(DebtNote.class, debtNoteDao);
        registerDao(TransactionPattern.class, transactionPatternDao);
        registerDao(PatternTag.class, patternTagDao);
        registerDao(Note.class, noteDao);
        registerDao(SyncLog.class, syncLogDao);
        registerDao(Trash.class, trashDao);
        registerDao(SyncLock.class, syncLockDao);
    }
    
    /**
     * Empties the cache of every DAO's identity scope. Entity objects already handed out keep
     * their field values and their session reference. The next load of the same key, however,
     * builds a new instance from the database.
     */
    public void clear() {
        accountDaoConfig.getIdentityScope().clear();
        categoryDaoConfig.getIdentityScope().clear();
        subcategoryDaoConfig.getIdentityScope().clear();
        transactionDaoConfig.getIdentityScope().clear();
        tagDaoConfig.getIdentityScope().clear();
        transactionTagDaoConfig.getIdentityScope().clear();
        currencyRateDaoConfig.getIdentityScope().clear();
        budgetPlanDaoConfig.getIdentityScope().clear();
        budgetPlanDependencyDaoConfig.getIdentityScope().clear();
        debtDaoConfig.getIdentityScope().clear();
        debtNoteDaoConfig.getIdentityScope().clear();
        transactionPatternDaoConfig.getIdentityScope().clear();
        patternTagDaoConfig.getIdentityScope().clear();
        noteDaoConfig.getIdentityScope().clear();
        syncLogDaoConfig.getIdentityScope().clear();
        trashDaoConfig.getIdentityScope().clear();
        syncLockDaoConfig.getIdentityScope().clear();
    }

    /**
     * Debt.getAccount loads the related account through this DAO.
     */
    public AccountDao getAccountDao() {
        return accountDao;
    }

    public CategoryDao getCategoryDao() {
        return categoryDao;
    }

    public SubcategoryDao getSubcategoryDao() {
        return subcategoryDao;
    }

    public TransactionDao getTransactionDao() {
        return transactionDao;
    }

    public TagDao getTagDao() {
        return tagDao;
    }

    public TransactionTagDao getTransactionTagDao() {
        return transactionTagDao;
    }

    public CurrencyRateDao getCurrencyRateDao() {
        return currencyRateDao;
    }

    public BudgetPlanDao getBudgetPlanDao() {
        return budgetPlanDao;
    }

    public BudgetPlanDependencyDao getBudgetPlanDependencyDao() {
        return budgetPlanDependencyDao;
    }

    /**
     * Debt.__setDaoSession takes this DAO as the one its delete, update and refresh go through.
     */
    public DebtDao getDebtDao() {
        return debtDao;
    }

    /**
     * Debt.getNotes queries the notes of a debt through this DAO.
     */
    public DebtNoteDao getDebtNoteDao() {
        return debtNoteDao;
    }

    public TransactionPatternDao getTransactionPatternDao() {
        return transactionPatternDao;
    }

    public PatternTagDao getPatternTagDao() {
        return patternTagDao;
    }

    public NoteDao getNoteDao() {
        return noteDao;
    }

    public SyncLogDao getSyncLogDao() {
        return syncLogDao;
    }

    public TrashDao getTrashDao() {
        return trashDao;
    }

    public SyncLockDao getSyncLockDao() {
        return syncLockDao;
    }

}
