/*
 * Matches transactions whose type equals one stored int, and saves that int to JSON under
 * allowType so the JSON constructor can rebuild the same filter.
 */
package com.fenladex.money.data.filter;

import com.fenladex.money.data.dao.Transaction;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.json.JSONException;
import org.json.JSONObject;

public final class TransactionTypeFilter implements TransactionFilter {
    private static String typeName = "type";

    public static final String getTypeName() {
        return typeName;
    }

    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        public final String getTypeName() {
            return TransactionTypeFilter.getTypeName();
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Not final, but only the constructors assign it.
     */
    private int allowType;

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", Companion.getTypeName());
        json.put("allowType", this.allowType);
        return json;
    }

    @Override
    public boolean matches(Transaction transaction) {
        // Exact equality: with allowType 2 only type 2 passes; unlike the tag filters, type 2 gets
        // no special handling here.
        return transaction.getType() == this.allowType;
    }

    public TransactionTypeFilter(int allowType) {
        super();
        this.allowType = allowType;
    }

    public TransactionTypeFilter(JSONObject jsonObject) throws JSONException {
        super();
        // getInt throws JSONException when allowType is absent or not numeric.
        this.allowType = jsonObject.getInt("allowType");
    }
}
