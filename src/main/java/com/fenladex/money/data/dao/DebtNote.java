/*
 * A plain data holder for a dated note tied to a debt through debtId, carrying the two sync fields
 * that ISyncObject requires. DebtNoteDao builds it from a row with the six-argument constructor
 * and writes it back through the getters; the class holds no session and cannot save itself.
 */
package com.fenladex.money.data.dao;

/**
 * Dated note of a Debt. It takes part in sync through globalId and synced.
 */
public class DebtNote implements ISyncObject {

    private Long id;
    /**
     * Because debtId is a primitive long, it is never null. The no-argument and id-only
     * constructors leave it at 0.
     */
    private long debtId;
    private String text;
    private java.util.Date date;
    private Long globalId;
    /**
     * A null value here means the sync state is unknown, which is different from false, and it is
     * stored as SQL NULL.
     */
    private Boolean synced;

    public DebtNote() {
    }

    public DebtNote(Long id) {
        this.id = id;
    }

    public DebtNote(Long id, long debtId, String text, java.util.Date date, Long globalId, Boolean synced) {
        this.id = id;
        this.debtId = debtId;
        this.text = text;
        this.date = date;
        this.globalId = globalId;
        this.synced = synced;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getDebtId() {
        return debtId;
    }

    public void setDebtId(long debtId) {
        this.debtId = debtId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public java.util.Date getDate() {
        return date;
    }

    public void setDate(java.util.Date date) {
        this.date = date;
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

}
