/*
 * Maps BudgetPlan objects to rows of the BUDGET_PLAN table for greenDAO's AbstractDao, which calls
 * these methods on every insert, load and update. bindValues writes an entity into a prepared
 * statement by 1-based parameter index. readKey and both readEntity methods read the columns back
 * from a cursor by 0-based offset, in the same order as Properties and createTable. Dates travel
 * as epoch milliseconds and booleans as 1 or 0, and a null field stays SQL NULL. Entities get this
 * DAO's session through attachEntity.
 */
package com.fenladex.money.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "BUDGET_PLAN".
 */
public class BudgetPlanDao extends AbstractDao<BudgetPlan, Long> {

    public static final String TABLENAME = "BUDGET_PLAN";

    /**
     * Properties of entity BudgetPlan.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property's ordinal must equal its column's position in createTable, its bind index
         * minus one, and its cursor offset in readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Start = new Property(2, java.util.Date.class, "start", false, "START");
        public final static Property Finish = new Property(3, java.util.Date.class, "finish", false, "FINISH");
        public final static Property Limit = new Property(4, double.class, "limit", false, "LIMIT");
        public final static Property Type = new Property(5, int.class, "type", false, "TYPE");
        public final static Property Next = new Property(6, Long.class, "next", false, "NEXT");
        public final static Property GlobalId = new Property(7, Long.class, "globalId", false, "GLOBAL_ID");
        public final static Property Synced = new Property(8, Boolean.class, "synced", false, "SYNCED");
    };

    /**
     * Stays null when the one-argument constructor is used, and attachEntity then hands entities a
     * null session.
     */
    private DaoSession daoSession;

    public BudgetPlanDao(DaoConfig config) {
        super(config);
    }
    
    public BudgetPlanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement does nothing on an existing table; with false SQLite
        // fails if the table is already there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"BUDGET_PLAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"NAME\" TEXT ," + // 1: name
                "\"START\" INTEGER ," + // 2: start
                "\"FINISH\" INTEGER ," + // 3: finish
                "\"LIMIT\" REAL NOT NULL ," + // 4: limit
                "\"TYPE\" INTEGER NOT NULL ," + // 5: type
                "\"NEXT\" INTEGER ," + // 6: next
                "\"GLOBAL_ID\" INTEGER ," + // 7: globalId
                "\"SYNCED\" INTEGER );"); // 8: synced
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BUDGET_PLAN\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, BudgetPlan entity) {
        // A null field skips its bind below, so clearing first makes it store NULL instead of the
        // value left by the previous entity bound to this reused statement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        java.util.Date start = entity.getStart();
        if (start != null) {
            // Stored as milliseconds since the epoch, and readEntity rebuilds the Date from the
            // same long, so a start of 1000 ms reads back as new Date(1000).
            stmt.bindLong(3, start.getTime());
        }

        java.util.Date finish = entity.getFinish();
        if (finish != null) {
            stmt.bindLong(4, finish.getTime());
        }

        // Limit and type are primitives, so they are bound unconditionally, matching their NOT
        // NULL columns.
        stmt.bindDouble(5, entity.getLimit());

        stmt.bindLong(6, entity.getType());

        Long next = entity.getNext();
        if (next != null) {
            stmt.bindLong(7, next);
        }

        Long globalId = entity.getGlobalId();
        if (globalId != null) {
            stmt.bindLong(8, globalId);
        }

        Boolean synced = entity.getSynced();
        if (synced != null) {
            // Synced has three states: null leaves parameter 9 unbound (NULL), true stores 1 and
            // false stores 0.
            stmt.bindLong(9, synced ? 1L: 0L);
        }
    }

    @Override
    protected void attachEntity(BudgetPlan entity) {
        super.attachEntity(entity);
        // Gives the entity the session it needs to reach other DAOs; the base class calls this
        // whenever it attaches an entity.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this table's columns begin in the cursor row, so joined queries can
        // place them after other columns; the key is the first of them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public BudgetPlan readEntity(Cursor cursor, int offset) {
        BudgetPlan entity = new BudgetPlan( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // start
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // finish
            cursor.getDouble(offset + 4), // limit
            cursor.getInt(offset + 5), // type
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // next
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // globalId
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0 // synced
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, BudgetPlan entity, int offset) {
        // Overwrites every field of an existing instance from the row, for reloading an entity in
        // place.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setStart(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setFinish(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setLimit(cursor.getDouble(offset + 4));
        entity.setType(cursor.getInt(offset + 5));
        entity.setNext(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setGlobalId(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setSynced(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(BudgetPlan entity, long rowId) {
        // "_id" is INTEGER PRIMARY KEY, which SQLite makes an alias for the rowid, so the insert's
        // rowid is the new key and must be stored for later updates or deletes.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(BudgetPlan entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returns true, so the base class allows in-place updates and refreshes of BudgetPlan
        // entities.
        return true;
    }

}
