/*
 * Maps Note entities to the NOTE table for the greenDAO base class: bindValues writes the three
 * fields into an insert or update statement, and readEntity rebuilds them from a cursor. The
 * column order is id, description, ref in the Properties ordinals, in the CREATE TABLE list and in
 * the bind indexes (ordinal plus one). It keeps no session reference, so loaded notes have nothing
 * attached.
 */
package com.fenladex.money.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "NOTE".
 */
public class NoteDao extends AbstractDao<Note, Long> {

    public static final String TABLENAME = "NOTE";

    /**
     * Properties of entity Note.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Description = new Property(1, String.class, "description", false, "DESCRIPTION");
        public final static Property Ref = new Property(2, String.class, "ref", false, "REF");
    };

    public NoteDao(DaoConfig config) {
        super(config);
    }
    
    public NoteDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // If ifNotExists is true, creating a table that already exists does nothing instead of
        // raising an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // REF has no UNIQUE constraint, so several rows may share the same ref value.
        db.execSQL("CREATE TABLE " + constraint + "\"NOTE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"DESCRIPTION\" TEXT ," + // 1: description
                "\"REF\" TEXT );"); // 2: ref
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NOTE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Note entity) {
        // Clearing first means that each null field skipped below is written as NULL rather than a
        // leftover value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // If id is null, parameter 1 stays NULL and SQLite assigns a new rowid on insert.
            stmt.bindLong(1, id);
        }

        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(2, description);
        }

        String ref = entity.getRef();
        if (ref != null) {
            // A null ref stays SQL NULL.
            stmt.bindString(3, ref);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Note readEntity(Cursor cursor, int offset) {
        // All three columns can be NULL, so each one is checked with isNull before it is read.
        Note entity = new Note( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // description
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // ref
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Note entity, int offset) {
        // Overwrites all three fields of the given instance in place.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDescription(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setRef(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Note entity, long rowId) {
        // Writes the key that SQLite assigned back into the note, so later updates and deletes can
        // find its row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Note entity) {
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

}
