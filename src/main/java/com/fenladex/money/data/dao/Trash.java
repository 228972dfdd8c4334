/*
 * Holds one TRASH row as TrashDao reads and writes it: a nullable id that stays null until an
 * insert fills it, plus the type code and the global id.
 */
package com.fenladex.money.data.dao;

/**
 * Tombstone of a deleted synced object: its type code and global id.
 */
public class Trash {

    private Long id;
    private int type;
    private long globalId;

    /**
     * Leaves type and globalId at 0.
     */
    public Trash() {
    }

    public Trash(Long id) {
        this.id = id;
    }

    public Trash(Long id, int type, long globalId) {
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
