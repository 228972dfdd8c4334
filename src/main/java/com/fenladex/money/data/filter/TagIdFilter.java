/*
 * Decides whether a transaction carries one given tag id and round-trips that rule through JSON.
 * matches rejects type 2 transactions unless the transfer flag is on, then scans the tag list.
 * toJson writes type, id and transfer, which the JSON constructor reads back, so both sides must
 * use the same keys.
 */
package com.fenladex.money.data.filter;

import com.fenladex.money.data.dao.Transaction;
import com.fenladex.money.data.dao.TransactionTag;

import java.util.Iterator;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.json.JSONException;
import org.json.JSONObject;

public final class TagIdFilter implements TransactionFilter {
    private static String typeName = "tag";

    public static final String getTypeName() {
        return typeName;
    }

    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        public final String getTypeName() {
            return TagIdFilter.getTypeName();
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    private final long tagId;

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", Companion.getTypeName());
        json.put("id", this.tagId);
        json.put("transfer", this.transfer);
        return json;
    }

    @Override
    public boolean matches(Transaction transaction) {
        // Transfers are only considered when the transfer flag is set
        if (transaction.getType() == 2 && !this.transfer) {
            return false;
        }

        // Linear scan that stops at the first tag whose id equals tagId; an empty tag list falls
        // straight through to false.
        Iterator iterator = transaction.getTags().iterator();

        boolean isFounded;
        do {
            if (!iterator.hasNext()) {
                return false;
            }
            Object element = iterator.next();
            TransactionTag it = (TransactionTag)element;
            isFounded = it.getTagId() == this.tagId;
        } while (!isFounded);

        return true;
    }

    /**
     * Leaves transfer at its default false, so filters built here skip type 2 transactions.
     */
    public TagIdFilter(long tagId) {
        super();
        this.tagId = tagId;
    }

    private boolean transfer;

    public TagIdFilter(JSONObject jsonObject) throws JSONException {
        super();
        this.tagId = jsonObject.getLong("id");
        // getBoolean throws JSONException when the key is absent, so the JSON must carry transfer.
        this.transfer = jsonObject.getBoolean("transfer");
    }
}
