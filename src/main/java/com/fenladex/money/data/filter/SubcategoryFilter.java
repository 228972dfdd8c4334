/*
 * Matches transactions by subcategory id, with a negative id standing for no subcategory, and
 * never matches type 2 transactions. It serializes as type subcategory with the id.
 */
package com.fenladex.money.data.filter;

import kotlin.jvm.internal.Intrinsics;

import com.fenladex.money.data.dao.Transaction;

import org.json.JSONException;
import org.json.JSONObject;

public final class SubcategoryFilter implements TransactionFilter {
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

    private static String typeName = "subcategory";

    private final long subcategoryId;

    public SubcategoryFilter(long subcategoryId) {
        this.subcategoryId = subcategoryId;
    }

    public SubcategoryFilter(JSONObject jsonObject) throws JSONException {
        Intrinsics.checkParameterIsNotNull(jsonObject, "jsonObject");
        // The id is read from the same key toJson writes, so a negative id round-trips too.
        subcategoryId = jsonObject.getLong("id");
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject r = new JSONObject();
        r.put("type", Companion.getTypeName());
        r.put("id", subcategoryId);

        return r;
    }

    @Override
    public boolean matches(Transaction transaction) {
        Intrinsics.checkParameterIsNotNull(transaction, "transaction");
        boolean r;
        if (transaction.getType() != 2) {
            // A negative id matches transactions without a subcategory
            if (subcategoryId < 0L) {
                r = (transaction.getSubcategoryId() == null);
            } else {
                // For id 7, a transaction with subcategory 7 matches, while one with null or 8
                // does not; the null check comes first because the getter can return null.
                r = (transaction.getSubcategoryId() != null)
                        && (transaction.getSubcategoryId().equals(Long.valueOf(subcategoryId)));
            }
        }
        else {
            r = false;
        }
        return r;
    }
}
