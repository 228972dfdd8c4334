/*
 * Holds one debt record with its contact details, dates, amount and owning account, and works as
 * an active entity once a DaoSession is attached through __setDaoSession. The attached session
 * supplies the DAO that delete, update and refresh pass this object to. It also supplies the DAOs
 * that lazily load the related Account by accountId and the DebtNote rows by id. Both relations
 * are cached on the object: the account is reloaded whenever accountId no longer matches the key
 * it was loaded with, while the notes stay cached until resetNotes is called.
 */
package com.fenladex.money.data.dao;

import de.greenrobot.dao.DaoException;

import java.util.List;

public class Debt implements ISyncObject {

    /**
     * Format for a reference string naming a debt by a long number; e.g.
     * String.format(DEBT_REF_PATTERN, 42L) gives "debt_42". DEBT_REF_START is that string's
     * prefix, so a startsWith test can recognise such references.
     */
    public static final String DEBT_REF_PATTERN ="debt_%d";
    public static final String DEBT_REF_START ="debt_";

    private Long id;
    private String name;
    private String phone;
    private Long contactId;
    private java.util.Date till;
    private java.util.Date start;
    private String currencyCode;
    private boolean finished;
    private Long globalId;
    private Boolean synced;
    private double amount;
    private boolean urgent;
    /**
     * Primitive, so a debt always carries some account id; setAccount refuses null for the same
     * reason.
     */
    private long accountId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient DebtDao myDao;

    private Account account;
    /**
     * Key of the account currently cached in account, or null before the first resolve; getAccount
     * compares it with accountId to detect a stale cache.
     */
    private Long account__resolvedKey;

    /**
     * Null means not loaded yet or reset, which makes the next getNotes query the database.
     */
    private List<DebtNote> notes;

    public Debt() {
    }

    public Debt(Long id) {
        this.id = id;
    }

    /**
     * currencyCode, amount and urgent are not parameters here, so an object built this way has
     * null, 0.0 and false until their setters run.
     */
    public Debt(Long id, String name, String phone, Long contactId, java.util.Date till, java.util.Date start, boolean finished, Long globalId, Boolean synced, long accountId) {
        this.id = id;
        this.name = name;
        this.phone = phone;
        this.contactId = contactId;
        this.till = till;
        this.start = start;
        this.finished = finished;
        this.globalId = globalId;
        this.synced = synced;
        this.accountId = accountId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session detaches the entity: myDao becomes null, and delete, update and refresh
        // then throw DaoException.
        myDao = daoSession != null ? daoSession.getDebtDao() : null;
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

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Long getContactId() {
        return contactId;
    }

    public void setContactId(Long contactId) {
        this.contactId = contactId;
    }

    public java.util.Date getTill() {
        return till;
    }

    public void setTill(java.util.Date till) {
        this.till = till;
    }

    public java.util.Date getStart() {
        return start;
    }

    public void setStart(java.util.Date start) {
        this.start = start;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public boolean getFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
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

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public boolean isUrgent() {
        return urgent;
    }

    public void setUrgent(boolean urgent) {
        this.urgent = urgent;
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    /** To-one relationship, resolved on first access. */
    public Account getAccount() {
        long __key = this.accountId;
        // Reload only when nothing has been resolved yet or accountId has changed since. For
        // example, after account 3 was loaded, setAccountId(5) leaves the resolved key at 3, so
        // this call loads account 5.
        if (account__resolvedKey == null || !account__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            AccountDao targetDao = daoSession.getAccountDao();
            Account accountNew = targetDao.load(__key);
            // Field and key are assigned together under the object's lock, the same lock that
            // setAccount and resetNotes take.
            synchronized (this) {
                account = accountNew;
            	account__resolvedKey = __key;
            }
        }
        return account;
    }

    public void setAccount(Account account) {
        if (account == null) {
            throw new DaoException("To-one property 'accountId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.account = account;
            // accountId follows the given account's id, and the resolved key is set to match, so
            // the next getAccount returns this object without querying.
            accountId = account.getId();
            account__resolvedKey = accountId;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). */
    public List<DebtNote> getNotes() {
        if (notes == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DebtNoteDao targetDao = daoSession.getDebtNoteDao();
            // Loads the DebtNote rows whose debt link equals this entity's id; the result is
            // stored only if no list was cached meanwhile.
            List<DebtNote> notesNew = targetDao._queryDebt_Notes(id);
            synchronized (this) {
                // Checked again under the lock. If two threads load at once, the list stored first
                // is kept and the other result is dropped, so callers share one list.
                if(notes == null) {
                    notes = notesNew;
                }
            }
        }
        return notes;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetNotes() {
        // Only drops the cached list. Notes added or removed in the database since the first
        // getNotes call show up on the next call.
        notes = null;
    }

    /** Deletes this entity through its DAO. Entity must be attached to an entity context. */
    public void delete() {
        // Checking up front makes a detached entity fail with DaoException rather than a
        // NullPointerException; update and refresh do the same.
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
        // refresh overwrites this object's fields with the row currently stored under its id.
        myDao.refresh(this);
    }

}
