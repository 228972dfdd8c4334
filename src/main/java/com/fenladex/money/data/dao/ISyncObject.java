package com.fenladex.money.data.dao;

/**
 * An entity that takes part in sync: its local id, the global id the sync server gave it, and
 * whether its current state has been synced.
 */
public interface ISyncObject {
    Long getId();

    Long getGlobalId();

    void setGlobalId(Long globalId);

    Boolean getSynced();

    void setSynced(Boolean synced);
}
