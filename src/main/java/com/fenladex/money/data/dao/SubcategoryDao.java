/*
 * Maps Subcategory entities to rows of the SUBCATEGORY table for greenDAO's AbstractDao. The base
 * class calls bindValues to fill an insert or update statement, and readKey or readEntity to turn
 * a cursor row back into an entity. Properties, createTable, bindValues and both readEntity
 * methods share one column order, so adding or moving a column means changing all of them
 * together. The session given to the second constructor is stored and handed to each entity in
 * attachEntity. A cached query serves Category's subcategories relation.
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
 * DAO for table "SUBCATEGORY".
 */
public class SubcategoryDao extends AbstractDao<Subcategory, Long> {

    public static final String TABLENAME = "SUBCATEGORY";

    /**
     * Properties of entity Subcategory.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column's position: it is the offset added in readKey and
         * readEntity, and one less than the bind index in bindValues (Id is position 0 and bind
         * index 1).
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property CategoryId = new Property(2, long.class, "categoryId", false, "CATEGORY_ID");
        public final static Property Deleted = new Property(3, boolean.class, "deleted", false, "DELETED");
        public final static Property GlobalId = new Property(4, Long.class, "globalId", false, "GLOBAL_ID");
        public final static Property Synced = new Property(5, Boolean.class, "synced", false, "SYNCED");
    };

    /**
     * Null when the one-argument constructor is used; attachEntity then passes null to each
     * entity.
     */
    private DaoSession daoSession;

    /**
     * Built once on first use and reused afterwards; creation is guarded by synchronized(this).
     */
    private Query<Subcategory> category_SubcategoriesQuery;

    public SubcategoryDao(DaoConfig config) {
        super(config);
    }
    
    public SubcategoryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement starts CREATE TABLE IF NOT EXISTS "SUBCATEGORY", so
        // it does nothing on an existing table instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"SUBCATEGORY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"NAME\" TEXT ," + // 1: name
                "\"CATEGORY_ID\" INTEGER NOT NULL ," + // 2: categoryId
                "\"DELETED\" INTEGER NOT NULL ," + // 3: deleted
                "\"GLOBAL_ID\" INTEGER ," + // 4: globalId
                "\"SYNCED\" INTEGER );"); // 5: synced
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SUBCATEGORY\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Subcategory entity) {
        // Clearing first leaves every parameter NULL, so a null id, name, globalId or synced that
        // is skipped below is stored as NULL, not as the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // When no id is bound, SQLite assigns a new rowid on insert, and updateKeyAfterInsert
            // copies it back.
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        stmt.bindLong(3, entity.getCategoryId());

        // Booleans are stored as 1 or 0 in an INTEGER column, and readEntity reads any non-zero
        // value as true.
        stmt.bindLong(4, entity.getDeleted() ? 1L: 0L);

        Long globalId = entity.getGlobalId();
        if (globalId != null) {
            stmt.bindLong(5, globalId);
        }

        Boolean synced = entity.getSynced();
        if (synced != null) {
            // synced has three states: NULL, 0 and 1 read back as null, false and true.
            stmt.bindLong(6, synced ? 1L: 0L);
        }
    }

    @Override
    protected void attachEntity(Subcategory entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row, so the same reader works
        // when the row holds other columns first.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Subcategory readEntity(Cursor cursor, int offset) {
        Subcategory entity = new Subcategory( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.getLong(offset + 2), // categoryId
            cursor.getShort(offset + 3) != 0, // deleted
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // globalId
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0 // synced
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Subcategory entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCategoryId(cursor.getLong(offset + 2));
        entity.setDeleted(cursor.getShort(offset + 3) != 0);
        entity.setGlobalId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setSynced(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Subcategory entity, long rowId) {
        // _id is INTEGER PRIMARY KEY and so is SQLite's rowid, which makes the row id returned by
        // the insert the new key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Subcategory entity) {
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
    
    /** Internal query to resolve the "subcategories" to-many relationship of Category. */
    public List<Subcategory> _queryCategory_Subcategories(long categoryId) {
        synchronized (this) {
            if (category_SubcategoriesQuery == null) {
                QueryBuilder<Subcategory> queryBuilder = queryBuilder();
                // The null is a placeholder parameter; setParameter(0, categoryId) supplies the
                // real value on each call.
                queryBuilder.where(Properties.CategoryId.eq(null));
                category_SubcategoriesQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives the calling thread its own copy of the query, so setting its
        // parameter does not disturb another thread that uses the same cached query.
        Query<Subcategory> query = category_SubcategoriesQuery.forCurrentThread();
        query.setParameter(0, categoryId);
        return query.list();
    }

}
