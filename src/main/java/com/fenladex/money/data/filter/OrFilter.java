/*
 * Combines child filters so that a transaction matches when at least one child matches. Children
 * keep insertion order, whether added with addFilter or decoded from the filters array. toJson
 * writes them back in that order under type or.
 */
package com.fenladex.money.data.filter;

import kotlin.jvm.internal.Intrinsics;

import com.fenladex.money.data.dao.Transaction;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OrFilter implements TransactionFilter {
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

    private static String typeName = "or";

    private final LinkedList<TransactionFilter> filters;

    public OrFilter() {
        filters = new LinkedList<TransactionFilter>();
    }

    public OrFilter(JSONObject jsonObject)  throws JSONException {
        Intrinsics.checkParameterIsNotNull(jsonObject, "jsonObject");
        filters = new LinkedList<TransactionFilter>();

        // getJSONArray throws JSONException when filters is missing or is not an array, and
        // getJSONObject throws when an element is not an object.
        JSONArray filtersJson = jsonObject.getJSONArray("filters");
        List<JSONObject> children = new ArrayList<JSONObject>();
        for (int i = 0; i < filtersJson.length(); i++) {
            children.add(filtersJson.getJSONObject(i));
        }
        for (JSONObject child : children) {
            // Each element is decoded by TransactionFilterCodec; a null result ends construction
            // with a NullPointerException from throwNpe.
            TransactionFilter filter = TransactionFilterCodec.INSTANCE.fromJson(child);
            if (filter == null) {
                Intrinsics.throwNpe();
            }
            filters.add(filter);
        }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject r = new JSONObject();
        r.put("type", Companion.getTypeName());

        JSONArray filtersJson = new JSONArray();
        for (TransactionFilter f : filters) {
            filtersJson.put(f.toJson());
        }
        r.put("filters", filtersJson);

        return r;
    }

    public final void addFilter(TransactionFilter filter) {
        Intrinsics.checkParameterIsNotNull(filter, "filter");
        filters.add(filter);
    }

    @Override
    public boolean matches(Transaction transaction) {
        Intrinsics.checkParameterIsNotNull(transaction, "transaction");
        // Stops at the first child that matches; with no children the loop is skipped and no
        // transaction matches.
        for (TransactionFilter f : filters) {
            if (f.matches(transaction)) {
                return true;
            }
        }
        return false;
    }
}
