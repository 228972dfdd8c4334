/*
 * Maps Transaction objects to and from rows of the "TRANSACTION" SQLite table, building on
 * greenDAO's AbstractDao. createTable and dropTable issue the schema statements, bindValues copies
 * an entity's fields into a prepared statement for insert or update, and the two readEntity
 * methods build or refill an entity from a cursor row. One column order ties together the
 * Properties ordinals, the CREATE TABLE column list, the 1-based bind indexes (ordinal + 1) and
 * the cursor offsets (offset + ordinal), so all four must change together. attachEntity passes the
 * DAO's session to each entity it manages.
 */
package com.fenladex.money.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "TRANSACTION".
 */
public class TransactionDao extends AbstractDao<Transaction, Long> {

    /**
     * TRANSACTION is an SQL keyword, so every statement in this class wraps the name in double
     * quotes; code that builds SQL from this constant must quote it the same way.
     */
    public static final String TABLENAME = "TRANSACTION";

    /**
     * Properties of entity Transaction.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first Property argument is the column's ordinal and the fourth marks the primary
         * key; only Id is the key, mapped to the "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Type = new Property(1, int.class, "type", false, "TYPE");
        /**
         * Dates are stored as INTEGER milliseconds since the epoch: bindValues writes getTime()
         * and readEntity wraps the number in a new Date.
         */
        public final static Property Date = new Property(2, java.util.Date.class, "date", false, "DATE");
        public final static Property Comment = new Property(3, String.class, "comment", false, "COMMENT");
        public final static Property Ref = new Property(4, String.class, "ref", false, "REF");
        public final static Property Status = new Property(5, int.class, "status", false, "STATUS");
        /**
         * Fields declared with primitive types (int, long, double) match the NOT NULL columns, and
         * the boxed types match nullable columns.
         */
        public final static Property SourceAccountId = new Property(6, long.class, "sourceAccountId", false, "SOURCE_ACCOUNT_ID");
        public final static Property Amount = new Property(7, double.class, "amount", false, "AMOUNT");
        public final static Property CategoryId = new Property(8, Long.class, "categoryId", false, "CATEGORY_ID");
        public final static Property SubcategoryId = new Property(9, Long.class, "subcategoryId", false, "SUBCATEGORY_ID");
        public final static Property DestAccountId = new Property(10, Long.class, "destAccountId", false, "DEST_ACCOUNT_ID");
        public final static Property DestAmount = new Property(11, Double.class, "destAmount", false, "DEST_AMOUNT");
        public final static Property GlobalId = new Property(12, Long.class, "globalId", false, "GLOBAL_ID");
        /**
         * Stored as INTEGER 1 for true and 0 for false, with null kept as SQL NULL.
         */
        public final static Property Synced = new Property(13, Boolean.class, "synced", false, "SYNCED");
    };

    /**
     * Set only by the two-argument constructor and used solely in attachEntity; with the
     * one-argument constructor it stays null.
     */
    private DaoSession daoSession;

    public TransactionDao(DaoConfig config) {
        super(config);
    }
    
    public TransactionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists set, running this against an existing table does nothing instead of
        // failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // "_id INTEGER PRIMARY KEY" makes the column SQLite's rowid, so an insert with a NULL id
        // gets a fresh key that updateKeyAfterInsert copies back into the entity.
        db.execSQL("CREATE TABLE " + constraint + "\"TRANSACTION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"TYPE\" INTEGER NOT NULL ," + // 1: type
                "\"DATE\" INTEGER ," + // 2: date
                "\"COMMENT\" TEXT ," + // 3: comment
                "\"REF\" TEXT ," + // 4: ref
                "\"STATUS\" INTEGER NOT NULL ," + // 5: status
                "\"SOURCE_ACCOUNT_ID\" INTEGER NOT NULL ," + // 6: sourceAccountId
                "\"AMOUNT\" REAL NOT NULL ," + // 7: amount
                "\"CATEGORY_ID\" INTEGER ," + // 8: categoryId
                "\"SUBCATEGORY_ID\" INTEGER ," + // 9: subcategoryId
                "\"DEST_ACCOUNT_ID\" INTEGER ," + // 10: destAccountId
                "\"DEST_AMOUNT\" REAL ," + // 11: destAmount
                "\"GLOBAL_ID\" INTEGER ," + // 12: globalId
                "\"SYNCED\" INTEGER );"); // 13: synced
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists set, dropping a table that is not there does not raise an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TRANSACTION\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Transaction entity) {
        // The statement is reused across entities, so clearing first resets every parameter to
        // NULL; for example, if the previous entity had comment "x" and this one has none,
        // skipping index 4 below writes NULL rather than "x".
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, which lets SQLite assign a new rowid on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        stmt.bindLong(2, entity.getType());

        java.util.Date date = entity.getDate();
        if (date != null) {
            stmt.bindLong(3, date.getTime());
        }

        String comment = entity.getComment();
        if (comment != null) {
            stmt.bindString(4, comment);
        }

        String ref = entity.getRef();
        if (ref != null) {
            stmt.bindString(5, ref);
        }

        stmt.bindLong(6, entity.getStatus());

        stmt.bindLong(7, entity.getSourceAccountId());

        stmt.bindDouble(8, entity.getAmount());

        Long categoryId = entity.getCategoryId();
        if (categoryId != null) {
            stmt.bindLong(9, categoryId);
        }

        Long subcategoryId = entity.getSubcategoryId();
        if (subcategoryId != null) {
            stmt.bindLong(10, subcategoryId);
        }

        Long destAccountId = entity.getDestAccountId();
        if (destAccountId != null) {
            stmt.bindLong(11, destAccountId);
        }

        Double destAmount = entity.getDestAmount();
        if (destAmount != null) {
            stmt.bindDouble(12, destAmount);
        }

        Long globalId = entity.getGlobalId();
        if (globalId != null) {
            stmt.bindLong(13, globalId);
        }

        Boolean synced = entity.getSynced();
        if (synced != null) {
            // Example: Boolean.TRUE binds 1 and Boolean.FALSE binds 0.
            stmt.bindLong(14, synced ? 1L: 0L);
        }
    }

    @Override
    protected void attachEntity(Transaction entity) {
        super.attachEntity(entity);
        // After the base class has registered the entity, the entity receives the session it needs
        // for its own relation lookups.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Only column offset + 0 is read, returning null when _id is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Transaction readEntity(Cursor cursor, int offset) {
        // Arguments follow the entity constructor's order, which matches the column order; offset
        // lets the row start at a later column, e.g. with offset 3 the type is read from column 4.
        // NULL columns become null, except NOT NULL ones, which are read as primitives without a
        // check; synced is true for any nonzero stored value.
        Transaction entity = new Transaction( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // type
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // date
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // comment
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // ref
            cursor.getInt(offset + 5), // status
            cursor.getLong(offset + 6), // sourceAccountId
            cursor.getDouble(offset + 7), // amount
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // categoryId
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // subcategoryId
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // destAccountId
            cursor.isNull(offset + 11) ? null : cursor.getDouble(offset + 11), // destAmount
            cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12), // globalId
            cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0 // synced
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Transaction entity, int offset) {
        // Same mapping as the constructor form, but it overwrites the fields of an existing object
        // in place, so anyone holding that instance sees the stored values.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setType(cursor.getInt(offset + 1));
        entity.setDate(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setComment(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setRef(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setStatus(cursor.getInt(offset + 5));
        entity.setSourceAccountId(cursor.getLong(offset + 6));
        entity.setAmount(cursor.getDouble(offset + 7));
        entity.setCategoryId(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setSubcategoryId(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setDestAccountId(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setDestAmount(cursor.isNull(offset + 11) ? null : cursor.getDouble(offset + 11));
        entity.setGlobalId(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
        entity.setSynced(cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Transaction entity, long rowId) {
        // The row id returned by the insert becomes the entity's id, so later update or delete
        // calls on it target this row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Transaction entity) {
        // A null entity yields a null key rather than throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets this DAO run UPDATE statements for existing rows.
        return true;
    }

}
