/*
 * Maps TransactionTag rows to the TRANSACTION_TAG table through greenDAO's AbstractDao, which
 * calls the overrides here. Properties, createTable, bindValues and both readEntity methods share
 * one column order (id, transaction id, tag id), so the order must match in all of them. The
 * session given to the second constructor is kept and handed to each entity the DAO attaches.
 * _queryTransaction_Tags lists the links of one transaction through a query that is built once and
 * reused.
 */
package com.fenladex.money.data.dao;

import java.util.List;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

/**
 * DAO for table "TRANSACTION_TAG".
 */
public class TransactionTagDao extends AbstractDao<TransactionTag, Long> {

    public static final String TABLENAME = "TRANSACTION_TAG";

    /**
     * Properties of entity TransactionTag.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TransactionId = new Property(1, long.class, "transactionId", false, "TRANSACTION_ID");
        public final static Property TagId = new Property(2, long.class, "tagId", false, "TAG_ID");
    };

    /**
     * Stays null when the one-argument constructor is used, so attachEntity then hands entities a
     * null session.
     */
    private DaoSession daoSession;

    /**
     * Built lazily by _queryTransaction_Tags, under a lock on this DAO.
     */
    private Query<TransactionTag> transaction_TagsQuery;

    public TransactionTagDao(DaoConfig config) {
        super(config);
    }
    
    public TransactionTagDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"TRANSACTION_TAG\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"TRANSACTION_ID\" INTEGER NOT NULL ," + // 1: transactionId
                "\"TAG_ID\" INTEGER NOT NULL );"); // 2: tagId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TRANSACTION_TAG\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, TransactionTag entity) {
        // The statement is reused, so it is cleared first; otherwise an id bound for an earlier
        // entity would stay bound when this entity's id is null.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, so SQLite assigns the next rowid to the INTEGER
        // PRIMARY KEY column.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        stmt.bindLong(2, entity.getTransactionId());

        stmt.bindLong(3, entity.getTagId());
    }

    @Override
    protected void attachEntity(TransactionTag entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, so the row can follow other
        // columns, as in a joined query.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public TransactionTag readEntity(Cursor cursor, int offset) {
        TransactionTag entity = new TransactionTag( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // transactionId
            cursor.getLong(offset + 2) // tagId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TransactionTag entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTransactionId(cursor.getLong(offset + 1));
        entity.setTagId(cursor.getLong(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(TransactionTag entity, long rowId) {
        // The rowid returned by the insert is the _id value, because _id is an INTEGER PRIMARY
        // KEY.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TransactionTag entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "tags" to-many relationship of Transaction. */
    public List<TransactionTag> _queryTransaction_Tags(long transactionId) {
        synchronized (this) {
            if (transaction_TagsQuery == null) {
                QueryBuilder<TransactionTag> queryBuilder = queryBuilder();
                // eq(null) is only a placeholder, and each call fills parameter 0 with the
                // transaction id.
                queryBuilder.where(Properties.TransactionId.eq(null));
                transaction_TagsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own copy of the query, so setParameter here does
        // not race with other threads that use the cached query.
        Query<TransactionTag> query = transaction_TagsQuery.forCurrentThread();
        query.setParameter(0, transactionId);
        return query.list();
    }

}
