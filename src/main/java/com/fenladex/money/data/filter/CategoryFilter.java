/*
 * Matches transactions whose category id equals a fixed id, never transactions of type 2, and
 * serializes as type category with that id.
 */
package com.fenladex.money.data.filter;

import kotlin.jvm.internal.Intrinsics;

import com.fenladex.money.data.dao.Transaction;

import org.json.JSONException;
import org.json.JSONObject;

public final class CategoryFilter implements TransactionFilter {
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

    private static String typeName = "category";

    private final long categoryId;

    public CategoryFilter(long categoryId) {
        this.categoryId = categoryId;
    }

    public CategoryFilter(JSONObject jsonObject) throws JSONException {
        Intrinsics.checkParameterIsNotNull(jsonObject, "jsonObject");
        // getLong throws JSONException when id is missing or cannot be read as a number; the key
        // matches what toJson writes.
        categoryId = jsonObject.getLong("id");
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject r = new JSONObject();
        r.put("type", Companion.getTypeName());
        r.put("id", categoryId);

        return r;
    }

    @Override
    public boolean matches(Transaction transaction) {
        Intrinsics.checkParameterIsNotNull(transaction, "transaction");

        // The type check runs first; Long.valueOf(...).equals compares by value and gives false
        // when the transaction's category id is null.
        return (transaction.getType() != 2) && Long.valueOf(categoryId).equals(transaction.getCategoryId());
    }
}
