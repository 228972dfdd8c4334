/*
 * Maps Debt entities to and from the SQLite table DEBT for the greenDAO base class, which calls
 * bindValues when inserting or updating and readKey or readEntity when loading rows from a cursor.
 * Three places must agree on column order: the Properties ordinals, the CREATE TABLE column list,
 * and the bind indexes, where each bind index is the ordinal plus one. Dates are stored as epoch
 * milliseconds and booleans as 0 or 1, and a null field becomes SQL NULL. When this DAO is built
 * with a session, it hands that session to every Debt it loads.
 */
package com.fenladex.money.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "DEBT".
 */
public class DebtDao extends AbstractDao<Debt, Long> {

    /**
     * The CREATE and DROP statements below spell the table name out literally, so renaming the
     * table means changing them as well.
     */
    public static final String TABLENAME = "DEBT";

    /**
     * Properties of entity Debt.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column ordinal. readEntity adds it to the cursor offset, and
         * bindValues uses it plus one as the parameter index. Id maps to the primary key column
         * _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Phone = new Property(2, String.class, "phone", false, "PHONE");
        public final static Property ContactId = new Property(3, Long.class, "contactId", false, "CONTACT_ID");
        public final static Property Till = new Property(4, java.util.Date.class, "till", false, "TILL");
        public final static Property Start = new Property(5, java.util.Date.class, "start", false, "START");
        /**
         * Finished (boolean) and AccountId (long) are primitives, so they can never be null, and
         * their columns are declared NOT NULL.
         */
        public final static Property Finished = new Property(6, boolean.class, "finished", false, "FINISHED");
        public final static Property GlobalId = new Property(7, Long.class, "globalId", false, "GLOBAL_ID");
        /**
         * Synced is a nullable Boolean, unlike Finished, so a row can hold true, false or NULL.
         */
        public final static Property Synced = new Property(8, Boolean.class, "synced", false, "SYNCED");
        public final static Property AccountId = new Property(9, long.class, "accountId", false, "ACCOUNT_ID");
    };

    /**
     * Only the two-argument constructor sets this field. With the one-argument constructor it
     * stays null, and attachEntity then passes null to each loaded Debt.
     */
    private DaoSession daoSession;

    public DebtDao(DaoConfig config) {
        super(config);
    }
    
    public DebtDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // If ifNotExists is true, the statement reads CREATE TABLE IF NOT EXISTS "DEBT" (...), so
        // running it against an existing schema does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Because _id is declared INTEGER PRIMARY KEY, it aliases SQLite's rowid, so an insert
        // that leaves id unbound gets a key assigned by SQLite.
        db.execSQL("CREATE TABLE " + constraint + "\"DEBT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"NAME\" TEXT ," + // 1: name
                "\"PHONE\" TEXT ," + // 2: phone
                "\"CONTACT_ID\" INTEGER ," + // 3: contactId
                "\"TILL\" INTEGER ," + // 4: till
                "\"START\" INTEGER ," + // 5: start
                "\"FINISHED\" INTEGER NOT NULL ," + // 6: finished
                "\"GLOBAL_ID\" INTEGER ," + // 7: globalId
                "\"SYNCED\" INTEGER ," + // 8: synced
                "\"ACCOUNT_ID\" INTEGER NOT NULL );"); // 9: accountId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // If ifExists is false and the table is missing, execSQL throws an SQLException.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DEBT\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Debt entity) {
        // A null field skips its bind. Clearing first means that parameter is written as NULL, so
        // a value left over from an earlier use of the same statement is not written.
        stmt.clearBindings();

        Long id = entity.getId();
        // If id is null, parameter 1 stays NULL and SQLite assigns a new rowid on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String phone = entity.getPhone();
        if (phone != null) {
            stmt.bindString(3, phone);
        }

        Long contactId = entity.getContactId();
        if (contactId != null) {
            stmt.bindLong(4, contactId);
        }

        java.util.Date till = entity.getTill();
        if (till != null) {
            // A Date is bound as getTime(), and readEntity rebuilds it with new Date(long). For
            // example, a Date 1000 ms after the epoch is stored as the integer 1000 and reads back
            // equal.
            stmt.bindLong(5, till.getTime());
        }

        java.util.Date start = entity.getStart();
        if (start != null) {
            stmt.bindLong(6, start.getTime());
        }

        // finished is always bound, true as 1 and false as 0, which satisfies the NOT NULL column.
        stmt.bindLong(7, entity.getFinished() ? 1L: 0L);

        Long globalId = entity.getGlobalId();
        if (globalId != null) {
            stmt.bindLong(8, globalId);
        }

        Boolean synced = entity.getSynced();
        if (synced != null) {
            // synced is bound only when it is set, so a null value stays SQL NULL and reads back
            // as null rather than false.
            stmt.bindLong(9, synced ? 1L: 0L);
        }

        // accountId is always bound. If it was never set, it is stored as 0.
        stmt.bindLong(10, entity.getAccountId());
    }

    @Override
    protected void attachEntity(Debt entity) {
        // Runs the base hook, then gives the entity this DAO's session, which is null if the DAO
        // was built without one.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is column 0 relative to offset, and every column shifts by the same offset. For
        // example, offset 3 reads the key from cursor column 3 and accountId from column 12.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Debt readEntity(Cursor cursor, int offset) {
        // Each nullable column is checked with isNull before it is read. Otherwise a NULL would
        // come back as 0, giving id 0 or a Date at the epoch instead of null.
        Debt entity = new Debt( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // phone
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // contactId
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)), // till
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)), // start
            cursor.getShort(offset + 6) != 0, // finished
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // globalId
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0, // synced
            cursor.getLong(offset + 9) // accountId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Debt entity, int offset) {
        // Overwrites every field of an existing instance in the same column order as the
        // constructor path, so no value from before the refresh remains.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPhone(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setContactId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setTill(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setStart(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        // FINISHED is NOT NULL, so it is read without a null check, and any nonzero value maps to
        // true.
        entity.setFinished(cursor.getShort(offset + 6) != 0);
        entity.setGlobalId(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setSynced(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
        entity.setAccountId(cursor.getLong(offset + 9));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Debt entity, long rowId) {
        // rowId is the key SQLite stored for the new row. It is written back so the entity can
        // later be updated or deleted by key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Debt entity) {
        // A null entity returns a null key instead of throwing. An entity that was never inserted
        // also returns null.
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

}
