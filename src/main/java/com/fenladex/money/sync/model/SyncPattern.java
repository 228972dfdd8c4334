/*
 * Sync record with transaction-like fields but a name and no date; nullable Long and Double fields
 * let category, subcategory, destination and destination amount be absent.
 */
package com.fenladex.money.sync.model;

import java.util.ArrayList;
import java.util.List;

public class SyncPattern extends SyncObject {

    public int type;
    public Long globalCategoryId;
    public Long globalSubcategoryId;
    public long globalSourceAccountId;
    public Long globalDestAccountId;
    public double amount;
    public Double destAmount;
    public String name;
    public String comment;
    /**
     * Starts as an empty list rather than null, so tags can be added to a new object directly.
     */
    public List<String> tags = new ArrayList<>();
}
