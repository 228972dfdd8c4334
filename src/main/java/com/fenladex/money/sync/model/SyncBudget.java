package com.fenladex.money.sync.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Budget plan record exchanged during sync.
 */
public class SyncBudget extends SyncObject {

    public String name;
    /**
     * Start and finish are dates in milliseconds. The boxed values may be null.
     */
    public Long start;
    public Long finish;
    public Double limit;
    public Integer type;
    /**
     * Global id of the plan that follows this one, or null when there is none.
     */
    public Long nextGlobalId;
    public List<Dependency> dependencies = new ArrayList<>();

    /**
     * What the plan counts: a category, a subcategory or a tag.
     */
    public static class Dependency {
        /**
         * 0 category, 1 subcategory, 2 tag.
         */
        public int type;
        /**
         * The global id of the category or subcategory, or the tag's name.
         */
        public String refGlobalId;
    }
}
