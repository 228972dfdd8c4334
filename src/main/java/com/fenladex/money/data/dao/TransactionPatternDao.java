/*
 * Maps TransactionPattern objects to and from rows of the "TRANSACTION_PATTERN" table, building on
 * greenDAO's AbstractDao in the same way as TransactionDao but with twelve columns: a nullable
 * NAME in place of DATE, REF and STATUS. Writes go through bindValues into a prepared statement,
 * and reads go through readKey and the two readEntity methods on a cursor. The Properties
 * ordinals, CREATE TABLE order, bind indexes (ordinal + 1) and cursor offsets (offset + ordinal)
 * must stay in step. attachEntity hands the session to each pattern, which its relation getters
 * and its delete, update and refresh need.
 */
package com.fenladex.money.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "TRANSACTION_PATTERN".
 */
public class TransactionPatternDao extends AbstractDao<TransactionPattern, Long> {

    /**
     * Unlike the TRANSACTION table, this name is not an SQL keyword, though statements here still
     * quote it.
     */
    public static final String TABLENAME = "TRANSACTION_PATTERN";

    /**
     * Properties of entity TransactionPattern.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Only Id carries the primary-key flag and maps to "_id"; every other Property's ordinal
         * is its column position.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Name is nullable, so it is bound only when set and read back as null from a NULL column.
         */
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Type = new Property(2, int.class, "type", false, "TYPE");
        public final static Property Comment = new Property(3, String.class, "comment", false, "COMMENT");
        /**
         * Primitive long, matching the NOT NULL SOURCE_ACCOUNT_ID column.
         */
        public final static Property SourceAccountId = new Property(4, long.class, "sourceAccountId", false, "SOURCE_ACCOUNT_ID");
        public final static Property Amount = new Property(5, double.class, "amount", false, "AMOUNT");
        public final static Property CategoryId = new Property(6, Long.class, "categoryId", false, "CATEGORY_ID");
        public final static Property SubcategoryId = new Property(7, Long.class, "subcategoryId", false, "SUBCATEGORY_ID");
        public final static Property DestAccountId = new Property(8, Long.class, "destAccountId", false, "DEST_ACCOUNT_ID");
        public final static Property DestAmount = new Property(9, Double.class, "destAmount", false, "DEST_AMOUNT");
        public final static Property GlobalId = new Property(10, Long.class, "globalId", false, "GLOBAL_ID");
        /**
         * Stored as INTEGER 1 or 0, or NULL when unset.
         */
        public final static Property Synced = new Property(11, Boolean.class, "synced", false, "SYNCED");
    };

    /**
     * Non-null only when built with the two-argument constructor, and used only to attach
     * entities.
     */
    private DaoSession daoSession;

    public TransactionPatternDao(DaoConfig config) {
        super(config);
    }
    
    public TransactionPatternDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists, an existing table is left as it is instead of raising an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Columns of primitive-typed fields are NOT NULL; "_id INTEGER PRIMARY KEY" lets SQLite
        // assign the key on insert.
        db.execSQL("CREATE TABLE " + constraint + "\"TRANSACTION_PATTERN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"NAME\" TEXT ," + // 1: name
                "\"TYPE\" INTEGER NOT NULL ," + // 2: type
                "\"COMMENT\" TEXT ," + // 3: comment
                "\"SOURCE_ACCOUNT_ID\" INTEGER NOT NULL ," + // 4: sourceAccountId
                "\"AMOUNT\" REAL NOT NULL ," + // 5: amount
                "\"CATEGORY_ID\" INTEGER ," + // 6: categoryId
                "\"SUBCATEGORY_ID\" INTEGER ," + // 7: subcategoryId
                "\"DEST_ACCOUNT_ID\" INTEGER ," + // 8: destAccountId
                "\"DEST_AMOUNT\" REAL ," + // 9: destAmount
                "\"GLOBAL_ID\" INTEGER ," + // 10: globalId
                "\"SYNCED\" INTEGER );"); // 11: synced
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists, a missing table does not cause an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TRANSACTION_PATTERN\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, TransactionPattern entity) {
        // Clearing resets every parameter to NULL, so fields skipped below because they are null
        // are written as NULL rather than keeping values from the previous entity bound to this
        // reused statement.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, so the insert receives a new rowid.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        // Type, source account and amount are bound unconditionally because their columns are NOT
        // NULL.
        stmt.bindLong(3, entity.getType());

        String comment = entity.getComment();
        if (comment != null) {
            stmt.bindString(4, comment);
        }

        stmt.bindLong(5, entity.getSourceAccountId());

        stmt.bindDouble(6, entity.getAmount());

        Long categoryId = entity.getCategoryId();
        if (categoryId != null) {
            stmt.bindLong(7, categoryId);
        }

        Long subcategoryId = entity.getSubcategoryId();
        if (subcategoryId != null) {
            stmt.bindLong(8, subcategoryId);
        }

        Long destAccountId = entity.getDestAccountId();
        if (destAccountId != null) {
            stmt.bindLong(9, destAccountId);
        }

        Double destAmount = entity.getDestAmount();
        if (destAmount != null) {
            stmt.bindDouble(10, destAmount);
        }

        Long globalId = entity.getGlobalId();
        if (globalId != null) {
            stmt.bindLong(11, globalId);
        }

        Boolean synced = entity.getSynced();
        if (synced != null) {
            // Example: false binds 0, true binds 1.
            stmt.bindLong(12, synced ? 1L: 0L);
        }
    }

    @Override
    protected void attachEntity(TransactionPattern entity) {
        super.attachEntity(entity);
        // Runs after the base registration so the pattern can resolve its accounts, category,
        // subcategory and tags.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads column offset + 0 only, giving null for a NULL _id.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public TransactionPattern readEntity(Cursor cursor, int offset) {
        // Argument order follows the TransactionPattern constructor and the column list; with
        // offset 2, for example, name comes from column 3. NOT NULL columns are read directly,
        // while the rest become null when NULL, and synced is true for any nonzero value.
        TransactionPattern entity = new TransactionPattern( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.getInt(offset + 2), // type
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // comment
            cursor.getLong(offset + 4), // sourceAccountId
            cursor.getDouble(offset + 5), // amount
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // categoryId
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // subcategoryId
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // destAccountId
            cursor.isNull(offset + 9) ? null : cursor.getDouble(offset + 9), // destAmount
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // globalId
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0 // synced
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TransactionPattern entity, int offset) {
        // Same mapping as above, written into an existing instance in place of building a new one.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.getInt(offset + 2));
        entity.setComment(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSourceAccountId(cursor.getLong(offset + 4));
        entity.setAmount(cursor.getDouble(offset + 5));
        entity.setCategoryId(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setSubcategoryId(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setDestAccountId(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setDestAmount(cursor.isNull(offset + 9) ? null : cursor.getDouble(offset + 9));
        entity.setGlobalId(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setSynced(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(TransactionPattern entity, long rowId) {
        // Copies the new row id into the entity so later update or delete calls address that row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TransactionPattern entity) {
        // A null entity gives a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true allows existing pattern rows to be updated.
        return true;
    }

}
