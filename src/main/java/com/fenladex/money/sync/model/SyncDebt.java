/*
 * Sync record for a debt, tied to an account through globalAccountId.
 */
package com.fenladex.money.sync.model;

public class SyncDebt extends SyncObject {

    public long globalAccountId;
    public String name;
    public String phone;
    public Long till;
    public Long start;
    public boolean finished;
}
