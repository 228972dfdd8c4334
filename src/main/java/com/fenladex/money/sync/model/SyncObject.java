package com.fenladex.money.sync.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

public abstract class SyncObject {

    public long globalId;
    /**
     * JsonIgnore fields localId, preparedGlobalId and removed never leave this device.
     */
    @JsonIgnore
    public long localId;

    @JsonIgnore
    public Long preparedGlobalId;

    @JsonIgnore
    public boolean removed;
    // this class is base for all objects, such as transactions, accounts, categories, ets
}
