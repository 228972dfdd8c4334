/*
 * Creates, drops and versions the database schema, and hands out DaoSession objects bound to one
 * SQLiteDatabase. The static createAllTables and dropAllTables call each DAO's static table method
 * in turn. OpenHelper runs createAllTables when Android creates the database file. The constructor
 * registers each DAO class with the base class, filling daoConfigMap, which each newSession passes
 * on to the DaoSession it builds.
 */
package com.fenladex.money.data.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs, creates and drops their tables and hands out
 * sessions. Every DAO that DaoSession builds is registered here, so its config is in daoConfigMap.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to SQLiteOpenHelper and to the base class; a database stored at a lower version makes
     * Android call onUpgrade.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // Seventeen tables are created, one per DAO; with ifNotExists false the call stops at the
        // first table that already exists.
        AccountDao.createTable(db, ifNotExists);
        CategoryDao.createTable(db, ifNotExists);
        SubcategoryDao.createTable(db, ifNotExists);
        TransactionDao.createTable(db, ifNotExists);
        TagDao.createTable(db, ifNotExists);
        TransactionTagDao.createTable(db, ifNotExists);
        CurrencyRateDao.createTable(db, ifNotExists);
        BudgetPlanDao.createTable(db, ifNotExists);
        BudgetPlanDependencyDao.createTable(db, ifNotExists);
        DebtDao.createTable(db, ifNotExists);
        DebtNoteDao.createTable(db, ifNotExists);
        TransactionPatternDao.createTable(db, ifNotExists);
        PatternTagDao.createTable(db, ifNotExists);
        NoteDao.createTable(db, ifNotExists);
        SyncLogDao.createTable(db, ifNotExists);
        TrashDao.createTable(db, ifNotExists);
        SyncLockDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        // With ifExists true a missing table is skipped instead of failing, which DevOpenHelper
        // relies on.
        AccountDao.dropTable(db, ifExists);
        CategoryDao.dropTable(db, ifExists);
        SubcategoryDao.dropTable(db, ifExists);
        TransactionDao.dropTable(db, ifExists);
        TagDao.dropTable(db, ifExists);
        TransactionTagDao.dropTable(db, ifExists);
        CurrencyRateDao.dropTable(db, ifExists);
        BudgetPlanDao.dropTable(db, ifExists);
        BudgetPlanDependencyDao.dropTable(db, ifExists);
        DebtDao.dropTable(db, ifExists);
        DebtNoteDao.dropTable(db, ifExists);
        TransactionPatternDao.dropTable(db, ifExists);
        PatternTagDao.dropTable(db, ifExists);
        NoteDao.dropTable(db, ifExists);
        SyncLogDao.dropTable(db, ifExists);
        TrashDao.dropTable(db, ifExists);
        SyncLockDao.dropTable(db, ifExists);
    }
    
    /**
     * Leaves onUpgrade unimplemented, so each concrete subclass must decide how a database at an
     * older schema version is migrated.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // false is enough because onCreate runs only for a newly created, empty database.
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all table on Upgrade! Use only during development. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Every table and all its rows are lost; onCreate then rebuilds the empty schema at
            // the current version.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    /**
     * Registers the same seventeen DAO classes, in the same order, as createAllTables and
     * dropAllTables; a new DAO must be added in all three places.
     */
    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(AccountDao.class);
        registerDaoClass(CategoryDao.class);
        registerDaoClass(SubcategoryDao.class);
        registerDaoClass(TransactionDao.class);
        registerDaoClass(TagDao.class);
        registerDaoClass(TransactionTagDao.class);
        registerDaoClass(CurrencyRateDao.class);
        registerDaoClass(BudgetPlanDao.class);
        registerDaoClass(BudgetPlanDependencyDao.class);
        registerDaoClass(DebtDao.class);
        registerDaoClass(DebtNoteDao.class);
        registerDaoClass(TransactionPatternDao.class);
        registerDaoClass(PatternTagDao.class);
        registerDaoClass(NoteDao.class);
        registerDaoClass(SyncLogDao.class);
        registerDaoClass(TrashDao.class);
        registerDaoClass(SyncLockDao.class);
    }
    
    public DaoSession newSession() {
        // Session scope keeps one cached instance per entity key within the session, so loading
        // the same row twice returns the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    public DaoSession newSession(IdentityScopeType type) {
        // Lets callers choose another identity scope, such as IdentityScopeType.None for a fresh
        // object on every load.
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
