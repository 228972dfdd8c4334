/*
 * Maps Category objects to CATEGORY rows for greenDAO's AbstractDao. bindValues writes fields into
 * a prepared statement by 1-based index in Properties order, and readKey and both readEntity
 * methods read them back from a cursor by 0-based offset in that order. The deleted flag is a NOT
 * NULL 1/0 column, while synced may also be NULL. attachEntity hands each attached Category this
 * DAO's session, which Category.getSubcategories needs to load its subcategories.
 */
package com.fenladex.money.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "CATEGORY".
 */
public class CategoryDao extends AbstractDao<Category, Long> {

    public static final String TABLENAME = "CATEGORY";

    /**
     * Properties of entity Category.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Type = new Property(2, int.class, "type", false, "TYPE");
        public final static Property Icon = new Property(3, String.class, "icon", false, "ICON");
        public final static Property Deleted = new Property(4, boolean.class, "deleted", false, "DELETED");
        public final static Property GlobalId = new Property(5, Long.class, "globalId", false, "GLOBAL_ID");
        public final static Property Synced = new Property(6, Boolean.class, "synced", false, "SYNCED");
    };

    /**
     * Set only by the two-argument constructor; when it is null, attached Categories get no
     * session and getSubcategories throws DaoException.
     */
    private DaoSession daoSession;

    public CategoryDao(DaoConfig config) {
        super(config);
    }
    
    public CategoryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // IF NOT EXISTS makes a repeated call harmless; without it, a second createTable on the
        // same database fails.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"CATEGORY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"NAME\" TEXT ," + // 1: name
                "\"TYPE\" INTEGER NOT NULL ," + // 2: type
                "\"ICON\" TEXT ," + // 3: icon
                "\"DELETED\" INTEGER NOT NULL ," + // 4: deleted
                "\"GLOBAL_ID\" INTEGER ," + // 5: globalId
                "\"SYNCED\" INTEGER );"); // 6: synced
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CATEGORY\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Category entity) {
        // Null fields skip their bind, so clearing is needed or a reused statement would write the
        // previous entity's name, icon, globalId or synced instead of NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        stmt.bindLong(3, entity.getType());

        String icon = entity.getIcon();
        if (icon != null) {
            stmt.bindString(4, icon);
        }

        // Stored as 1 for true and 0 for false; readEntity maps any nonzero value back to true.
        stmt.bindLong(5, entity.getDeleted() ? 1L: 0L);

        Long globalId = entity.getGlobalId();
        if (globalId != null) {
            stmt.bindLong(6, globalId);
        }

        Boolean synced = entity.getSynced();
        if (synced != null) {
            // Null leaves parameter 7 unbound, so the column stays NULL, which is kept apart from
            // false (0).
            stmt.bindLong(7, synced ? 1L: 0L);
        }
    }

    @Override
    protected void attachEntity(Category entity) {
        super.attachEntity(entity);
        // Without this the entity's daoSession and myDao stay null, and its delete, update,
        // refresh and getSubcategories throw DaoException.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset points at the first of this entity's columns in the row, so the key is read at
        // offset + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Category readEntity(Cursor cursor, int offset) {
        Category entity = new Category( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.getInt(offset + 2), // type
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // icon
            cursor.getShort(offset + 4) != 0, // deleted
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // globalId
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0 // synced
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Category entity, int offset) {
        // Refills an existing instance field by field, for reloading in place; a subcategories
        // list already loaded is left untouched.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.getInt(offset + 2));
        entity.setIcon(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDeleted(cursor.getShort(offset + 4) != 0);
        entity.setGlobalId(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setSynced(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Category entity, long rowId) {
        // The insert's rowid is the "_id" value, since that column is INTEGER PRIMARY KEY; a
        // Category inserted with a null id that lands in row 12 gets id 12 here.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Category entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class update and refresh Category rows in place.
        return true;
    }

}
