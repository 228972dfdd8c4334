/*
 * Maps CurrencyRate objects to CURRENCY_RATE rows for greenDAO's AbstractDao, with one column
 * order across Properties, createTable, bindValues and readEntity. Every column but the key is
 * nullable, the rate included. Each field is therefore bound only when non-null and read back
 * behind a null check. The date travels as epoch milliseconds. No session is kept, and attaching
 * entities is left to the base class.
 */
package com.fenladex.money.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "CURRENCY_RATE".
 */
public class CurrencyRateDao extends AbstractDao<CurrencyRate, Long> {

    public static final String TABLENAME = "CURRENCY_RATE";

    /**
     * Properties of entity CurrencyRate.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Date = new Property(1, java.util.Date.class, "date", false, "DATE");
        public final static Property SourceCurrencyCode = new Property(2, String.class, "sourceCurrencyCode", false, "SOURCE_CURRENCY_CODE");
        public final static Property DestCurrencyCode = new Property(3, String.class, "destCurrencyCode", false, "DEST_CURRENCY_CODE");
        /**
         * Rate is a Double, so its REAL column may hold NULL and readEntity returns null for it,
         * not 0.
         */
        public final static Property Rate = new Property(4, Double.class, "rate", false, "RATE");
    };

    public CurrencyRateDao(DaoConfig config) {
        super(config);
    }
    
    public CurrencyRateDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, SQLite fails if CURRENCY_RATE already exists; with true,
        // creation is skipped.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"CURRENCY_RATE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"DATE\" INTEGER ," + // 1: date
                "\"SOURCE_CURRENCY_CODE\" TEXT ," + // 2: sourceCurrencyCode
                "\"DEST_CURRENCY_CODE\" TEXT ," + // 3: destCurrencyCode
                "\"RATE\" REAL );"); // 4: rate
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CURRENCY_RATE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, CurrencyRate entity) {
        // After this, only non-null fields get bound, so a null field is stored as NULL rather
        // than as the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        java.util.Date date = entity.getDate();
        if (date != null) {
            // Stored as milliseconds since the epoch; a stored 86400000 is read back as a Date one
            // day after the epoch.
            stmt.bindLong(2, date.getTime());
        }

        String sourceCurrencyCode = entity.getSourceCurrencyCode();
        if (sourceCurrencyCode != null) {
            stmt.bindString(3, sourceCurrencyCode);
        }

        String destCurrencyCode = entity.getDestCurrencyCode();
        if (destCurrencyCode != null) {
            stmt.bindString(4, destCurrencyCode);
        }

        Double rate = entity.getRate();
        if (rate != null) {
            stmt.bindDouble(5, rate);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of this entity's slice of the row, at offset + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public CurrencyRate readEntity(Cursor cursor, int offset) {
        CurrencyRate entity = new CurrencyRate( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)), // date
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // sourceCurrencyCode
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // destCurrencyCode
            cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4) // rate
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CurrencyRate entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDate(cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)));
        entity.setSourceCurrencyCode(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDestCurrencyCode(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        // Refills every field of an existing instance from the row when the base class reloads it
        // in place.
        entity.setRate(cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(CurrencyRate entity, long rowId) {
        // "_id" is INTEGER PRIMARY KEY and thus the rowid, so the id SQLite assigns on insert is
        // copied into the entity here.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(CurrencyRate entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class update and refresh CurrencyRate rows in place.
        return true;
    }

}
