/*
 * Contract for a transaction predicate that can also be written out as a JSON object.
 */
package com.fenladex.money.data.filter;

import com.fenladex.money.data.dao.Transaction;

import org.json.JSONException;
import org.json.JSONObject;

public interface TransactionFilter {
    public JSONObject toJson() throws JSONException;
    boolean matches(Transaction transaction);
}
