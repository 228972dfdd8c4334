/*
 * Maps DebtNote entities to the DEBT_NOTE table for the greenDAO base class, which calls
 * bindValues on insert and update and readKey or readEntity when loading. The Properties ordinals,
 * the CREATE TABLE column list and the bind indexes (ordinal plus one) must agree on column order.
 * It also offers a cached, parameterized query that returns every note whose DEBT_ID matches a
 * given debt id. It keeps no session reference and attaches nothing to loaded notes.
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
 * DAO for table "DEBT_NOTE".
 */
public class DebtNoteDao extends AbstractDao<DebtNote, Long> {

    public static final String TABLENAME = "DEBT_NOTE";

    /**
     * Properties of entity DebtNote.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * DebtId is a primitive long on a NOT NULL column, so every note row names a debt;
         * _queryDebt_Notes filters on this column.
         */
        public final static Property DebtId = new Property(1, long.class, "debtId", false, "DEBT_ID");
        public final static Property Text = new Property(2, String.class, "text", false, "TEXT");
        public final static Property Date = new Property(3, java.util.Date.class, "date", false, "DATE");
        public final static Property GlobalId = new Property(4, Long.class, "globalId", false, "GLOBAL_ID");
        public final static Property Synced = new Property(5, Boolean.class, "synced", false, "SYNCED");
    };

    /**
     * Built on first use and then shared by all threads. Each call takes a copy for its own thread
     * before setting the parameter.
     */
    private Query<DebtNote> debt_NotesQuery;

    public DebtNoteDao(DaoConfig config) {
        super(config);
    }
    
    public DebtNoteDao(DaoConfig config, DaoSession daoSession) {
        // The session goes only to the base class. DebtNote has no session hook, so nothing is
        // attached to loaded notes.
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // If ifNotExists is true, creating a table that already exists does nothing instead of
        // raising an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DEBT_NOTE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"DEBT_ID\" INTEGER NOT NULL ," + // 1: debtId
                "\"TEXT\" TEXT ," + // 2: text
                "\"DATE\" INTEGER ," + // 3: date
                "\"GLOBAL_ID\" INTEGER ," + // 4: globalId
                "\"SYNCED\" INTEGER );"); // 5: synced
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DEBT_NOTE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DebtNote entity) {
        // Clearing first means that any null field skipped below is written as NULL rather than a
        // value left over in the statement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        // debtId is always bound; if it was never set, it is stored as 0.
        stmt.bindLong(2, entity.getDebtId());

        String text = entity.getText();
        if (text != null) {
            stmt.bindString(3, text);
        }

        java.util.Date date = entity.getDate();
        if (date != null) {
            // The date is stored as epoch milliseconds. For example, a date 1500 ms after the
            // epoch is stored as 1500.
            stmt.bindLong(4, date.getTime());
        }

        Long globalId = entity.getGlobalId();
        if (globalId != null) {
            stmt.bindLong(5, globalId);
        }

        Boolean synced = entity.getSynced();
        if (synced != null) {
            // A null synced value stays SQL NULL and reads back as null, not false.
            stmt.bindLong(6, synced ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is read from column 0 relative to offset, matching Properties.Id.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DebtNote readEntity(Cursor cursor, int offset) {
        // Nullable columns are checked with isNull first. DEBT_ID is NOT NULL, so it is read
        // directly.
        DebtNote entity = new DebtNote( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // debtId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // text
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // date
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // globalId
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0 // synced
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DebtNote entity, int offset) {
        // Overwrites each field of the given instance in place, in the same column order used to
        // construct one.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDebtId(cursor.getLong(offset + 1));
        entity.setText(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDate(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setGlobalId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setSynced(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(DebtNote entity, long rowId) {
        // Writes the key that SQLite assigned back into the note, so later updates and deletes can
        // find its row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DebtNote entity) {
        // A null note or an unsaved note both return a null key.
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
    
    /** Internal query to resolve the "notes" to-many relationship of Debt. */
    public List<DebtNote> _queryDebt_Notes(long debtId) {
        // The lock covers only the lazy build, so two threads cannot both build and assign the
        // query. The shared instance is never run directly.
        synchronized (this) {
            if (debt_NotesQuery == null) {
                QueryBuilder<DebtNote> queryBuilder = queryBuilder();
                // eq(null) leaves a placeholder as parameter 0, so the SQL is built once and
                // serves every debt id.
                queryBuilder.where(Properties.DebtId.eq(null));
                debt_NotesQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns an instance owned by the calling thread, so setting parameter 0
        // here cannot race with another thread querying a different debt.
        Query<DebtNote> query = debt_NotesQuery.forCurrentThread();
        // For example, debtId 7 selects the rows where DEBT_ID = 7. A debt with no notes returns
        // an empty list, not null.
        query.setParameter(0, debtId);
        return query.list();
    }

}
