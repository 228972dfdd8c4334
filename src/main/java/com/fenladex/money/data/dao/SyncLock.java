/*
 * Plain holder for one SYNC_LOCK row, which SyncLockDao reads and writes; the id stays null until
 * the row is inserted.
 */
package com.fenladex.money.data.dao;

/**
 * Sync lock of the given type, with its lock id and the time it was taken.
 */
public class SyncLock {

    private Long id;
    private int type;
    private String lockId;
    private long time;

    public SyncLock() {
    }

    public SyncLock(Long id) {
        this.id = id;
    }

    /**
     * The argument order matches the column order SyncLockDao.readEntity passes in; type and time
     * stay 0 when a shorter constructor is used.
     */
    public SyncLock(Long id, int type, String lockId, long time) {
        this.id = id;
        this.type = type;
        this.lockId = lockId;
        this.time = time;
    }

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

    public String getLockId() {
        return lockId;
    }

    public void setLockId(String lockId) {
        this.lockId = lockId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

}
