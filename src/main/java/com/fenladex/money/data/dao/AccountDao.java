/*
 * Maps Account objects to the ACCOUNT table through greenDAO's AbstractDao. Creating the table,
 * binding values for writes and reading cursors all depend on one column order, 0 to 9, which the
 * Properties ordinals record. Reads use 0-based cursor offsets, and writes use statement indexes
 * that are one higher. Any change to a column has to be made in the Properties list, createTable,
 * bindValues and both readEntity methods together.
 */
package com.fenladex.money.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "ACCOUNT".
 */
public class AccountDao extends AbstractDao<Account, Long> {

    public static final String TABLENAME = "ACCOUNT";

    /**
     * Properties of entity Account.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The ordinal is the column's position: the cursor reads it at offset plus the ordinal,
         * and the statement binds it at the ordinal plus 1.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property CurrencyCode = new Property(2, String.class, "currencyCode", false, "CURRENCY_CODE");
        public final static Property Color = new Property(3, String.class, "color", false, "COLOR");
        /**
         * The int and boolean properties map to NOT NULL columns, so they are read without a null
         * check.
         */
        public final static Property Type = new Property(4, int.class, "type", false, "TYPE");
        public final static Property SkipInBalance = new Property(5, boolean.class, "skipInBalance", false, "SKIP_IN_BALANCE");
        public final static Property CustomOrder = new Property(6, int.class, "customOrder", false, "CUSTOM_ORDER");
        public final static Property Deleted = new Property(7, boolean.class, "deleted", false, "DELETED");
        public final static Property GlobalId = new Property(8, Long.class, "globalId", false, "GLOBAL_ID");
        /**
         * Boolean.class rather than boolean.class, because this column accepts NULL.
         */
        public final static Property Synced = new Property(9, Boolean.class, "synced", false, "SYNCED");
    };

    public AccountDao(DaoConfig config) {
        super(config);
    }
    
    public AccountDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists set to true, the statement succeeds even when the database already has
        // the table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"ACCOUNT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"NAME\" TEXT ," + // 1: name
                "\"CURRENCY_CODE\" TEXT ," + // 2: currencyCode
                "\"COLOR\" TEXT ," + // 3: color
                "\"TYPE\" INTEGER NOT NULL ," + // 4: type
                "\"SKIP_IN_BALANCE\" INTEGER NOT NULL ," + // 5: skipInBalance
                "\"CUSTOM_ORDER\" INTEGER NOT NULL ," + // 6: customOrder
                "\"DELETED\" INTEGER NOT NULL ," + // 7: deleted
                "\"GLOBAL_ID\" INTEGER ," + // 8: globalId
                "\"SYNCED\" INTEGER );"); // 9: synced
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ACCOUNT\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Account entity) {
        // The statement is reused for each entity, and null fields below are left unbound. Without
        // clearing, a null name would keep the name bound for the previous entity.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id stays unbound, which is NULL. SQLite then assigns a new rowid to this INTEGER
        // PRIMARY KEY on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String currencyCode = entity.getCurrencyCode();
        if (currencyCode != null) {
            stmt.bindString(3, currencyCode);
        }

        String color = entity.getColor();
        if (color != null) {
            stmt.bindString(4, color);
        }

        // The index is the ordinal plus 1, so type, with ordinal 4, is bound at 5.
        stmt.bindLong(5, entity.getType());

        // Booleans are stored as 1 or 0, and readEntity turns any non-zero value back into true.
        stmt.bindLong(6, entity.getSkipInBalance() ? 1L: 0L);

        stmt.bindLong(7, entity.getCustomOrder());

        stmt.bindLong(8, entity.getDeleted() ? 1L: 0L);

        Long globalId = entity.getGlobalId();
        if (globalId != null) {
            stmt.bindLong(9, globalId);
        }

        Boolean synced = entity.getSynced();
        if (synced != null) {
            // A null synced stays NULL in the column, which keeps it apart from false.
            stmt.bindLong(10, synced ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets this entity's columns start partway through a wider cursor; the key is
        // always the first of them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Account readEntity(Cursor cursor, int offset) {
        // The arguments are in the same order as the constructor parameters and the columns.
        Account entity = new Account( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // currencyCode
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // color
            cursor.getInt(offset + 4), // type
            cursor.getShort(offset + 5) != 0, // skipInBalance
            cursor.getInt(offset + 6), // customOrder
            cursor.getShort(offset + 7) != 0, // deleted
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // globalId
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0 // synced
        );
        // balance and balanceInMain come back null, because no column stores them.
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Account entity, int offset) {
        // Overwrites every stored field of an existing instance instead of creating a new one; the
        // computed balances are not touched.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCurrencyCode(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setColor(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setType(cursor.getInt(offset + 4));
        entity.setSkipInBalance(cursor.getShort(offset + 5) != 0);
        entity.setCustomOrder(cursor.getInt(offset + 6));
        entity.setDeleted(cursor.getShort(offset + 7) != 0);
        entity.setGlobalId(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        // The null check comes first, so a NULL column gives null rather than false.
        entity.setSynced(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Account entity, long rowId) {
        // After an insert, an Account that had a null id carries its new rowid, and that rowid is
        // also returned as its key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Account entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets update calls rewrite existing ACCOUNT rows through bindValues.
        return true;
    }

}
