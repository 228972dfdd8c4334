/*
 * A plain holder for one NOTE row: an id plus two nullable text fields, description and ref.
 * NoteDao fills it through the three-argument constructor, and nothing here checks the form of
 * ref.
 */
package com.fenladex.money.data.dao;

/**
 * Notification shown on the home screen. ref names what it is about ("transaction_<id>",
 * "budget_<id>", "debt_<id>", "sync_error").
 */
public class Note {

    /**
     * Stays null until NoteDao writes back the rowid after an insert.
     */
    private Long id;
    private String description;
    private String ref;

    public Note() {
    }

    public Note(Long id) {
        this.id = id;
    }

    public Note(Long id, String description, String ref) {
        this.id = id;
        this.description = description;
        this.ref = ref;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

}
