/*
 * Maps PatternTag link rows, each pairing a pattern id with a tag id, to the PATTERN_TAG table for
 * the greenDAO base class. bindValues writes all three columns and readEntity rebuilds them.
 * attachEntity gives each loaded PatternTag this DAO's session, so its getTag can load the Tag
 * lazily and its delete, update and refresh calls can go through this DAO. A cached, parameterized
 * query returns every link for one pattern id.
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
 * DAO for table "PATTERN_TAG".
 */
public class PatternTagDao extends AbstractDao<PatternTag, Long> {

    public static final String TABLENAME = "PATTERN_TAG";

    /**
     * Properties of entity PatternTag.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property PatternId = new Property(1, long.class, "patternId", false, "PATTERN_ID");
        /**
         * No constraint makes the pattern and tag pair unique, so the same tag can be linked to
         * one pattern more than once.
         */
        public final static Property TagId = new Property(2, long.class, "tagId", false, "TAG_ID");
    };

    /**
     * Set only when the DAO is built with a session. If it is null, loaded PatternTags throw
     * DaoException on getTag, delete, update or refresh.
     */
    private DaoSession daoSession;

    /**
     * Built on first use and then shared by all threads. Each call takes a copy for its own thread
     * before setting the parameter.
     */
    private Query<PatternTag> transactionPattern_TagsQuery;

    public PatternTagDao(DaoConfig config) {
        super(config);
    }
    
    public PatternTagDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"PATTERN_TAG\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"PATTERN_ID\" INTEGER NOT NULL ," + // 1: patternId
                "\"TAG_ID\" INTEGER NOT NULL );"); // 2: tagId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PATTERN_TAG\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, PatternTag entity) {
        // Clearing first means that a null id is written as NULL rather than a leftover value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        // Both ids are primitive longs and are always bound. An id that was never set is stored as
        // 0, and getTag would then look up key 0.
        stmt.bindLong(2, entity.getPatternId());

        stmt.bindLong(3, entity.getTagId());
    }

    @Override
    protected void attachEntity(PatternTag entity) {
        super.attachEntity(entity);
        // Without this call, loaded PatternTags would keep a null session and throw DaoException
        // on their first getTag.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PatternTag readEntity(Cursor cursor, int offset) {
        // Only the key can be NULL. PATTERN_ID and TAG_ID are NOT NULL and are read directly.
        PatternTag entity = new PatternTag( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // patternId
            cursor.getLong(offset + 2) // tagId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PatternTag entity, int offset) {
        // setTagId does not clear the cached Tag, but getTag compares tag__resolvedKey with tagId
        // and reloads when they differ. For example, if the cached tag was for key 4 and the
        // refresh sets tagId to 9, the next getTag loads tag 9.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPatternId(cursor.getLong(offset + 1));
        entity.setTagId(cursor.getLong(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PatternTag entity, long rowId) {
        // Writes the key that SQLite assigned back into the link, so later updates and deletes can
        // find its row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PatternTag entity) {
        // A null link or an unsaved link both return a null key.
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
    
    /** Internal query to resolve the "tags" to-many relationship of TransactionPattern. */
    public List<PatternTag> _queryTransactionPattern_Tags(long patternId) {
        // The lock covers only the lazy build, so two threads cannot both build and assign the
        // query.
        synchronized (this) {
            if (transactionPattern_TagsQuery == null) {
                QueryBuilder<PatternTag> queryBuilder = queryBuilder();
                // eq(null) leaves a placeholder as parameter 0, which setParameter fills on each
                // call.
                queryBuilder.where(Properties.PatternId.eq(null));
                transactionPattern_TagsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns an instance owned by the calling thread, so setting the
        // parameter cannot race with another thread.
        Query<PatternTag> query = transactionPattern_TagsQuery.forCurrentThread();
        // For example, patternId 5 selects the rows where PATTERN_ID = 5. A pattern with no tags
        // returns an empty list.
        query.setParameter(0, patternId);
        return query.list();
    }

}
