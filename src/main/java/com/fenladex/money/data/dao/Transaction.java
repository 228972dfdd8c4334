package com.fenladex.money.data.dao;

import de.greenrobot.dao.DaoException;

import java.util.List;

/**
 * Transaction row: type 0 expense, 1 income, 2 transfer; status 0 normal, 1 planned (waiting for
 * confirmation). To-one links to the source and destination accounts, the category and the
 * subcategory, and a to-many list of TransactionTag rows. amountInMainCurrency and
 * destAmountInMainCurrency are not persisted; the transaction manager fills them in.
 */
public class Transaction implements ISyncObject {

    private Long id;
    private int type;
    private java.util.Date date;
    private String comment;
    private String ref;
    private int status;
    private long sourceAccountId;
    private double amount;
    private Long categoryId;
    private Long subcategoryId;
    private Long destAccountId;
    private Double destAmount;
    private Long globalId;
    private Boolean synced;
    private double amountInMainCurrency;
    private double destAmountInMainCurrency;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient TransactionDao myDao;

    private Account sourceAccount;
    private Long sourceAccount__resolvedKey;

    private Account destAccount;
    private Long destAccount__resolvedKey;

    private Category category;
    private Long category__resolvedKey;

    private Subcategory subcategory;
    private Long subcategory__resolvedKey;

    private List<TransactionTag> tags;

    public Transaction() {
    }

    public Transaction(Long id) {
        this.id = id;
    }

    public Transaction(Long id, int type, java.util.Date date, String comment, String ref, int status, long sourceAccountId, double amount, Long categoryId, Long subcategoryId, Long destAccountId, Double destAmount, Long globalId, Boolean synced) {
        this.id = id;
        this.type = type;
        this.date = date;
        this.comment = comment;
        this.ref = ref;
        this.status = status;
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
        myDao = daoSession != null ? daoSession.getTransactionDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public java.util.Date getDate() {
        return date;
    }

    public void setDate(java.util.Date date) {
        this.date = date;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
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

    public double getAmountInMainCurrency() {
        return amountInMainCurrency;
    }

    public void setAmountInMainCurrency(double amountInMainCurrency) {
        this.amountInMainCurrency = amountInMainCurrency;
    }

    public void setDestAmountInMainCurrency(double destAmountInMainCurrency) {
        this.destAmountInMainCurrency = destAmountInMainCurrency;
    }

    /** To-one relationship, resolved on first access. */
    public Account getSourceAccount() {
        long __key = this.sourceAccountId;
        if (sourceAccount__resolvedKey == null || !sourceAccount__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            AccountDao targetDao = daoSession.getAccountDao();
            Account sourceAccountNew = targetDao.load(__key);
            synchronized (this) {
                sourceAccount = sourceAccountNew;
                sourceAccount__resolvedKey = __key;
            }
        }
        return sourceAccount;
    }

    public void setSourceAccount(Account sourceAccount) {
        if (sourceAccount == null) {
            throw new DaoException("To-one property 'sourceAccountId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.sourceAccount = sourceAccount;
            sourceAccountId = sourceAccount.getId();
            sourceAccount__resolvedKey = sourceAccountId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Account getDestAccount() {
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
            destAccountId = destAccount == null ? null : destAccount.getId();
            destAccount__resolvedKey = destAccountId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Category getCategory() {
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
    public List<TransactionTag> getTags() {
        if (tags == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TransactionTagDao targetDao = daoSession.getTransactionTagDao();
            List<TransactionTag> tagsNew = targetDao._queryTransaction_Tags(id);
            synchronized (this) {
                if(tags == null) {
                    tags = tagsNew;
                }
            }
        }
        return tags;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetTags() {
        tags = null;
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

    /**
     * A new, unsaved transaction with this one's values. It has no id, no tags and no sync
     * identity (globalId and synced are null, as for a transaction just created).
     */
    public Transaction copy() {
        return new Transaction(null, type, date, comment, ref, status, sourceAccountId, amount, categoryId,
                subcategoryId, destAccountId, destAmount, null, null);
    }

    /**
     * The label of the transaction's target: the destination account's name for a transfer
     * (type 2), otherwise the category name followed by " / " and the subcategory name when
     * there is one. For example "Food / Restaurants".
     */
    public String getCategoryDisplayName() {
        if (type == 2) {
            Account account = getDestAccount();
            return account != null ? account.getName() : "";
        }
        Category category = getCategory();
        String name = category != null ? category.getName() : "";
        Subcategory subcategory = getSubcategory();
        if (subcategory != null) {
            name = name + " / " + subcategory.getName();
        }
        return name;
    }

}
