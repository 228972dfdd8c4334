/*
 * Sync record for a dated text note, tied to a debt through globalDebtId.
 */
package com.fenladex.money.sync.model;

public class SyncDebtNote extends SyncObject {
    public long globalDebtId;
    public Long date;
    public String text;
}
