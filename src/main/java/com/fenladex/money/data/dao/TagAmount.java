package com.fenladex.money.data.dao;

/**
 * One row of the tag list: a tag with the amount (in the main currency) of the transactions that
 * carry it. Not an entity. The row for the transactions without any tag has the type
 * TagRepository.TAG_WITHOUT_TAG.
 */
public class TagAmount {

    private final long tagId;
    private final String name;
    private double amount;
    private int type;

    public TagAmount(long tagId, String name) {
        this.tagId = tagId;
        this.name = name;
    }

    public long getTagId() {
        return tagId;
    }

    public String getName() {
        return name;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
