/*
 * Matches transactions that involve one account, as either source or destination. It writes itself
 * to JSON as type account with the account id. The JSON constructor reads the same id key back, so
 * toJson output round-trips.
 */
package com.fenladex.money.data.filter;

import kotlin.jvm.internal.Intrinsics;

import com.fenladex.money.data.dao.Transaction;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccountFilter implements TransactionFilter {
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

    private static String typeName = "account";

    private final long accountId;

    public AccountFilter(long accountId) {
        this.accountId = accountId;
    }

    public AccountFilter(JSONObject jsonObject) throws JSONException {
        Intrinsics.checkParameterIsNotNull(jsonObject, "jsonObject");
        // getLong throws JSONException when id is missing or cannot be read as a number.
        accountId = jsonObject.getLong("id");
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject r = new JSONObject();
        r.put("type", Companion.getTypeName());
        r.put("id", accountId);

        return r;
    }

    @Override
    public boolean matches(Transaction transaction) {
        Intrinsics.checkParameterIsNotNull(transaction, "transaction");
        // A transaction with no destination can match only through its source id; the destination
        // id is compared with equals against a boxed value, so values and not references are
        // compared.
        return transaction.getSourceAccountId() == accountId ||
                (transaction.getDestAccountId() != null && transaction.getDestAccountId()
                        .equals(Long.valueOf(accountId)));
    }
}
