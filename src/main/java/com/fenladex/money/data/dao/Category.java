package com.fenladex.money.data.dao;

import de.greenrobot.dao.DaoException;

import java.util.List;

/**
 * Category row (type 0 expense, 1 income) with an icon asset name and a to-many list of its
 * Subcategory rows. It takes part in sync through globalId and synced.
 */
public class Category implements ISyncObject {

    private Long id;
    private String name;
    private int type;
    private String icon;
    private boolean deleted;
    private Long globalId;
    private Boolean synced;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient CategoryDao myDao;

    private List<Subcategory> subcategories;

    public Category() {
    }

    public Category(Long id) {
        this.id = id;
    }

    public Category(Long id, String name, int type, String icon, boolean deleted, Long globalId, Boolean synced) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.icon = icon;
        this.deleted = deleted;
        this.globalId = globalId;
        this.synced = synced;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getCategoryDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public Long getGlobalId() {
        return globalId;
    }

    @Override
    public void setGlobalId(Long globalId) {
        this.globalId = globalId;
    }

    @Override
    public Boolean getSynced() {
        return synced;
    }

    @Override
    public void setSynced(Boolean synced) {
        this.synced = synced;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Subcategory> getSubcategories() {
        if (subcategories == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            SubcategoryDao targetDao = daoSession.getSubcategoryDao();
            List<Subcategory> subcategoriesNew = targetDao._queryCategory_Subcategories(id);
            synchronized (this) {
                if(subcategories == null) {
                    subcategories = subcategoriesNew;
                }
            }
        }
        return subcategories;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetSubcategories() {
        subcategories = null;
    }

    /** Deletes this entity through its DAO. Entity must be attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Updates this entity through its DAO. Entity must be attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Reloads this entity through its DAO. Entity must be attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

}
