/*
 * Sync record for a subcategory, tied to its parent through globalCategoryId.
 */
package com.fenladex.money.sync.model;

public class SyncSubcategory extends SyncObject {

    public long globalCategoryId;
    public String name;
    public boolean deleted;
}
