/*
 * Maps BudgetPlanDependency objects to BUDGET_PLAN_DEPENDENCY rows for greenDAO's AbstractDao,
 * using one column order across Properties, createTable, bindValues and readEntity. It also
 * resolves a plan's dependencies. _queryBudgetPlan_Dependencies builds one parameterized query on
 * first use, caches it, and runs a per-thread copy for each planId. No session is stored, so
 * attaching entities is left to the base class.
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
 * DAO for table "BUDGET_PLAN_DEPENDENCY".
 */
public class BudgetPlanDependencyDao extends AbstractDao<BudgetPlanDependency, Long> {

    public static final String TABLENAME = "BUDGET_PLAN_DEPENDENCY";

    /**
     * Properties of entity BudgetPlanDependency.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property PlanId = new Property(1, long.class, "planId", false, "PLAN_ID");
        public final static Property RefType = new Property(2, int.class, "refType", false, "REF_TYPE");
        public final static Property RefId = new Property(3, String.class, "refId", false, "REF_ID");
    };

    /**
     * Built lazily by _queryBudgetPlan_Dependencies and then kept as a shared template; each call
     * works on a per-thread copy.
     */
    private Query<BudgetPlanDependency> budgetPlan_DependenciesQuery;

    public BudgetPlanDependencyDao(DaoConfig config) {
        super(config);
    }
    
    public BudgetPlanDependencyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"BUDGET_PLAN_DEPENDENCY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"PLAN_ID\" INTEGER NOT NULL ," + // 1: planId
                "\"REF_TYPE\" INTEGER NOT NULL ," + // 2: refType
                "\"REF_ID\" TEXT );"); // 3: refId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BUDGET_PLAN_DEPENDENCY\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, BudgetPlanDependency entity) {
        // A null id or refId skips its bind, so without clearing, that parameter would keep the
        // last entity's value on this reused statement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        // planId and refType are primitives and are bound every time, 0 included, matching their
        // NOT NULL columns.
        stmt.bindLong(2, entity.getPlanId());

        stmt.bindLong(3, entity.getRefType());

        String refId = entity.getRefId();
        if (refId != null) {
            stmt.bindString(4, refId);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public BudgetPlanDependency readEntity(Cursor cursor, int offset) {
        BudgetPlanDependency entity = new BudgetPlanDependency( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // planId
            cursor.getInt(offset + 2), // refType
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // refId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, BudgetPlanDependency entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPlanId(cursor.getLong(offset + 1));
        entity.setRefType(cursor.getInt(offset + 2));
        entity.setRefId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(BudgetPlanDependency entity, long rowId) {
        // "_id" is INTEGER PRIMARY KEY and so is SQLite's rowid; an entity inserted with a null id
        // receives the generated one here.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(BudgetPlanDependency entity) {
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
    
    /** Internal query to resolve the "dependencies" to-many relationship of BudgetPlan. */
    public List<BudgetPlanDependency> _queryBudgetPlan_Dependencies(long planId) {
        // Locks the DAO only while the cached query is checked and built, so concurrent first
        // calls build it once.
        synchronized (this) {
            if (budgetPlan_DependenciesQuery == null) {
                QueryBuilder<BudgetPlanDependency> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0 in the WHERE clause; the real planId is set
                // on each call below.
                queryBuilder.where(Properties.PlanId.eq(null));
                budgetPlan_DependenciesQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own instance, so setting the parameter cannot
        // alter a query another thread is running.
        Query<BudgetPlanDependency> query = budgetPlan_DependenciesQuery.forCurrentThread();
        query.setParameter(0, planId);
        // Returns every row whose PLAN_ID equals planId; planId 7 yields all dependencies of plan
        // 7, and a plan with none yields an empty list.
        return query.list();
    }

}
