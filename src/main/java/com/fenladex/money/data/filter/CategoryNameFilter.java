/*
 * Matches transactions other than type 2 by category name, optionally limited to one transaction
 * type. It serializes the name and the optional categoryType under type categoryName.
 */
package com.fenladex.money.data.filter;

import kotlin.jvm.internal.Intrinsics;

import com.fenladex.money.data.dao.Transaction;

import org.json.JSONException;
import org.json.JSONObject;

public final class CategoryNameFilter implements TransactionFilter {
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {}

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        public final String getTypeName() {
            return typeName;
        }
    }

    private static String typeName = "categoryName";

    private final String categoryName;
    private final Integer categoryType;

    public CategoryNameFilter(String categoryName, Integer categoryType) {
        Intrinsics.checkParameterIsNotNull(categoryName, "categoryName");
        this.categoryName = categoryName;
        this.categoryType = categoryType;
    }

    /**
     * The name key is required and a missing name throws JSONException. A missing or null
     * categoryType decodes as null.
     */
    public CategoryNameFilter(JSONObject jsonObject) throws JSONException {
        Intrinsics.checkParameterIsNotNull(jsonObject, "jsonObject");
        categoryName = jsonObject.getString("name");
        categoryType = jsonObject.isNull("categoryType") ? null : Integer.valueOf(jsonObject.getInt("categoryType"));
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject r = new JSONObject();
        r.put("type", Companion.getTypeName());
        r.put("name", categoryName);
        // With a null categoryType, org.json's put leaves the key out, and the JSON constructor
        // reads that back as null.
        r.put("categoryType", categoryType);

        return r;
    }

    @Override
    public boolean matches(Transaction transaction) {
        Intrinsics.checkParameterIsNotNull(transaction, "transaction");
        boolean r = false;
        if (transaction.getType() != 2) {
            if (categoryType != null) {
                // A categoryType of 0 is compared as transaction type 0, and any other value, such
                // as 5, as type 1.
                int t = categoryType == Integer.valueOf(0)? 0 : 1;

                // Type and name must both match; Intrinsics.areEqual handles nulls, so a null
                // category name just fails to match.
                r = (transaction.getType() == t)
                        && Intrinsics.areEqual(transaction.getCategory().getName(), categoryName);
            }
            else {
                // Without a categoryType, name equality alone decides.
                r = Intrinsics.areEqual(transaction.getCategory().getName(), categoryName);
            }
        }
        return r;
    }
}
