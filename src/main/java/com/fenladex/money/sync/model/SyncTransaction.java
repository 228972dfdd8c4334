/*
 * Sync record for one transaction, linking category, subcategory and accounts by global id; the
 * nullable fields allow a missing category or destination account.
 */
package com.fenladex.money.sync.model;

import java.util.ArrayList;
import java.util.List;

public class SyncTransaction extends SyncObject {

    public int type;
    public Long globalCategoryId;
    public Long globalSubcategoryId;
    public long globalSourceAccountId;
    public Long globalDestAccountId;
    public double amount;
    public Double destAmount;
    public long date;
    public String comment;
    public String ref;
    public int status;
    /**
     * Starts empty rather than null, so a new transaction can take tags at once.
     */
    public List<String> tags = new ArrayList<>();
}
