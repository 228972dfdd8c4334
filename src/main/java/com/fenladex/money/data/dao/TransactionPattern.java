/*
 * Holds a named transaction template: type, comment, source account and amount, plus optional
 * category, subcategory, destination account and destination amount, and the globalId and synced
 * values it exposes through ISyncObject overrides. TransactionPatternDao fills the plain fields
 * from a row and calls __setDaoSession when it attaches the object. Every relation getter and
 * delete, update and refresh requires that session and throws DaoException without it. Each to-one
 * relation caches the loaded object together with the id it was loaded for and reloads once the id
 * field changes, while the tag list is queried once and kept until resetTags.
 */
package com.fenladex.money.data.dao;

import de.greenrobot.dao.DaoException;

import java.util.List;

/**
 * Transaction template: the values of a transaction without date, ref or status, plus a name.
 * To-one links like Transaction and a to-many list of PatternTag rows. It takes part in sync
 * through globalId and synced.
 */
public class TransactionPattern implements ISyncObject {

    private Long id;
    private String name;
    private int type;
    private String comment;
    /**
     * Primitive because the SOURCE_ACCOUNT_ID column is NOT NULL, which is also why
     * setSourceAccount refuses null.
     */
    private long sourceAccountId;
    private double amount;
    private Long categoryId;
    private Long subcategoryId;
    private Long destAccountId;
    private Double destAmount;
    private Long globalId;
    private Boolean synced;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient TransactionPatternDao myDao;

    /**
     * The cached object is valid only while sourceAccount__resolvedKey equals sourceAccountId; a
     * null resolved key means nothing has been loaded yet.
     */
    private Account sourceAccount;
    private Long sourceAccount__resolvedKey;

    private Account destAccount;
    private Long destAccount__resolvedKey;

    private Category category;
    private Long category__resolvedKey;

    private Subcategory subcategory;
    private Long subcategory__resolvedKey;

    /**
     * Null means the tags have not been queried yet or were reset.
     */
    private List<PatternTag> tags;

    public TransactionPattern() {
    }

    public TransactionPattern(Long id) {
        this.id = id;
    }

    /**
     * Parameter order matches the column order that TransactionPatternDao.readEntity reads.
     */
    public TransactionPattern(Long id, String name, int type, String comment, long sourceAccountId, double amount, Long categoryId, Long subcategoryId, Long destAccountId, Double destAmount, Long globalId, Boolean synced) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.comment = comment;
        this.sourceAccountId = sourceAccountId;
        this.amount = amount;
        this.categoryId = categoryId;
        this.subcategoryId = subcategoryId;
        this.destAccountId = destAccountId;
        this.destAmount = destAmount;
        this.globalId = globalId;
        this.synced = synced;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null clears myDao as well, so the active-entity methods start throwing again.
        myDao = daoSession != null ? daoSession.getTransactionPatternDao() : null;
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

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public long getSourceAccountId() {
        return sourceAccountId;
    }

    public void setSourceAccountId(long sourceAccountId) {
        this.sourceAccountId = sourceAccountId;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    public Long getSubcategoryId() {
        return subcategoryId;
    }

    public void setSubcategoryId(Long subcategoryId) {
        this.subcategoryId = subcategoryId;
    }

    public Long getDestAccountId() {
        return destAccountId;
    }

    public void setDestAccountId(Long destAccountId) {
        this.destAccountId = destAccountId;
    }

    public Double getDestAmount() {
        return destAmount;
    }

    public void setDestAmount(Double destAmount) {
        this.destAmount = destAmount;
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

    /** To-one relationship, resolved on first access. */
    public Account getSourceAccount() {
        // The Long resolved key is compared with the boxed long, e.g. loaded for 5 with
        // sourceAccountId since set to 7, the next call queries account 7.
        long __key = this.sourceAccountId;
        if (sourceAccount__resolvedKey == null || !sourceAccount__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            AccountDao targetDao = daoSession.getAccountDao();
            // The query runs outside the lock, and both cache fields are then assigned together
            // inside it; a missing row is cached as null under this key, so it is not queried
            // again until the id changes.
            Account sourceAccountNew = targetDao.load(__key);
            synchronized (this) {
                sourceAccount = sourceAccountNew;
                sourceAccount__resolvedKey = __key;
            }
        }
        return sourceAccount;
    }

    public void setSourceAccount(Account sourceAccount) {
        // Rejected because the id field is a primitive long with a NOT NULL column and cannot
        // represent "no account".
        if (sourceAccount == null) {
            throw new DaoException("To-one property 'sourceAccountId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.sourceAccount = sourceAccount;
            sourceAccountId = sourceAccount.getId();
            // Recording the new id as the resolved key lets the next getSourceAccount return this
            // object without a query.
            sourceAccount__resolvedKey = sourceAccountId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Account getDestAccount() {
        // The key can be null here; when destAccountId is null the resolved key also stays null,
        // so every call goes back to the DAO.
        Long __key = this.destAccountId;
        if (destAccount__resolvedKey == null || !destAccount__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            AccountDao targetDao = daoSession.getAccountDao();
            Account destAccountNew = targetDao.load(__key);
            synchronized (this) {
                destAccount = destAccountNew;
                destAccount__resolvedKey = __key;
            }
        }
        return destAccount;
    }

    public void setDestAccount(Account destAccount) {
        synchronized (this) {
            this.destAccount = destAccount;
            // Passing null clears both the link and the id, and the resolved key follows the id.
            destAccountId = destAccount == null ? null : destAccount.getId();
            destAccount__resolvedKey = destAccountId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Category getCategory() {
        // Works like getDestAccount, including a fresh DAO call on each access while categoryId is
        // null.
        Long __key = this.categoryId;
        if (category__resolvedKey == null || !category__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            CategoryDao targetDao = daoSession.getCategoryDao();
            Category categoryNew = targetDao.load(__key);
            synchronized (this) {
                category = categoryNew;
                category__resolvedKey = __key;
            }
        }
        return category;
    }

    public void setCategory(Category category) {
        synchronized (this) {
            this.category = category;
            categoryId = category == null ? null : category.getId();
            category__resolvedKey = categoryId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Subcategory getSubcategory() {
        // Same caching rule as getCategory, keyed on subcategoryId.
        Long __key = this.subcategoryId;
        if (subcategory__resolvedKey == null || !subcategory__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            SubcategoryDao targetDao = daoSession.getSubcategoryDao();
            Subcategory subcategoryNew = targetDao.load(__key);
            synchronized (this) {
                subcategory = subcategoryNew;
                subcategory__resolvedKey = __key;
            }
        }
        return subcategory;
    }

    public void setSubcategory(Subcategory subcategory) {
        synchronized (this) {
            this.subcategory = subcategory;
            subcategoryId = subcategory == null ? null : subcategory.getId();
            subcategory__resolvedKey = subcategoryId;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<PatternTag> getTags() {
        if (tags == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PatternTagDao targetDao = daoSession.getPatternTagDao();
            // The list is selected by this pattern's id, so an unsaved pattern (null id) is
            // queried with a null key.
            List<PatternTag> tagsNew = targetDao._queryTransactionPattern_Tags(id);
            synchronized (this) {
                // Checked again under the lock so that a list stored by another thread during the
                // query is kept instead of being replaced.
                if(tags == null) {
                    tags = tagsNew;
                }
            }
        }
        return tags;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetTags() {
        // Synchronized so it cannot interleave with the assignment inside getTags.
        tags = null;
    }

    /** Deletes this entity through its DAO. Entity must be attached to an entity context. */
    public void delete() {
        // myDao is null until the DAO attaches this object or when a null session was passed.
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
        // Reloads the stored row into this object, overwriting unsaved field changes.
        myDao.refresh(this);
    }

}
