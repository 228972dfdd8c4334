package com.fenladex.money.data.dao;

/**
 * Sync log entry: an object of the given type code and global id that sync has to handle.
 */
public class SyncLog {

    private Long id;
    private int type;
    private long globalId;

    public SyncLog() {
    }

    public SyncLog(Long id) {
        this.id = id;
    }

    public SyncLog(Long id, int type, long globalId) {
        this.id = id;
        this.type = type;
        this.globalId = globalId;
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

    public long getGlobalId() {
        return globalId;
    }

    public void setGlobalId(long globalId) {
        this.globalId = globalId;
    }

}
