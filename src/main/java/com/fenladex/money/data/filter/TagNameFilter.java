/*
 * Matches a transaction when any of its tags has exactly a given name, and saves that name to
 * JSON. Unlike the id-based tag filter it has no transfer flag, so type 2 transactions never
 * match. toJson writes type and name, and the JSON constructor reads name back.
 */
package com.fenladex.money.data.filter;

import com.fenladex.money.data.dao.Transaction;
import com.fenladex.money.data.dao.TransactionTag;

import java.util.Iterator;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class TagNameFilter implements TransactionFilter {
    private static String typeName = "tagName";

    public static final String getTypeName() {
        return typeName;
    }

    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        public final String getTypeName() {
            return TagNameFilter.getTypeName();
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }



    private final String tagName;

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", Companion.getTypeName());
        json.put("name", this.tagName);
        return json;
    }

    @Override
    public boolean matches(Transaction transaction) {
        // Type 2 is rejected unconditionally; nothing in this filter can turn that off.
        if (transaction.getType() == 2) {
            return false;
        }
        Iterator iterator = transaction.getTags().iterator();

        boolean isFounded;
        do {
            if (!iterator.hasNext()) {
                return false;
            }
            Object element = iterator.next();
            TransactionTag it = (TransactionTag)element;
            // Intrinsics.areEqual compares with equals and tolerates null on either side; the
            // match is case-sensitive, so "Food" and "food" differ.
            isFounded = Intrinsics.areEqual(it.getTag().getName(), this.tagName);
        } while (!isFounded);

        return true;
    }

    public TagNameFilter(String tagName) {
        super();
        this.tagName = tagName;
    }

    public TagNameFilter(JSONObject jsonObject) throws JSONException {
        super();
        // getString throws JSONException if name is missing.
        String name = jsonObject.getString("name");
        this.tagName = name;
    }
}
