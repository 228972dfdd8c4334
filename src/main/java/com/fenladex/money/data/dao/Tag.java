package com.fenladex.money.data.dao;

/**
 * Tag row. Tags are synced by name, so there is no globalId; updated orders the recently used
 * tags.
 */
public class Tag {

    private Long id;
    private String name;
    private java.util.Date updated;

    public Tag() {
    }

    public Tag(Long id) {
        this.id = id;
    }

    public Tag(Long id, String name, java.util.Date updated) {
        this.id = id;
        this.name = name;
        this.updated = updated;
    }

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

    public java.util.Date getUpdated() {
        return updated;
    }

    public void setUpdated(java.util.Date updated) {
        this.updated = updated;
    }

    /** The name, so that an ArrayAdapter of tags shows and completes tag names. */
    @Override
    public String toString() {
        return name;
    }

}
