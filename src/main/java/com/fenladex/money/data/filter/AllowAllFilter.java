package com.fenladex.money.data.filter;

import c.d.b.l;
import c.d.b.p;
import c.d.b.r;

import com.fenladex.money.data.dao.Transaction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Matches every transaction. It is serialized with only its type.
 */
public final class AllowAllFilter implements TransactionFilter {
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private static final c.f.e_2[] instanceDelegates = {(c.f.e_2) r.a(new p(r.a(Companion.class), "instance", "getInstance()Lcom/fenladex/money/data/filter/AllowAllTransactionFilter;"))};

        private Companion() {}

        public Companion(c.d.b.g marker) {
            this();
        }

        public final String getTypeName() {
            return typeName;
        }

        /**
         * Returns the instance held by instanceLazy, which AllowAllFilterFactory builds. Repeated
         * calls return that same object.
         */
        public final AllowAllFilter getInstance() {
            c.d_2 d = instanceLazy;
            c.f.e_2 $receiver = instanceDelegates[0];
            return (AllowAllFilter) d.a();
        }
    }

    private static String typeName = "allowAll";

    private static final c.d_2 instanceLazy = c.e_2.a((c.d.a.a_2) AllowAllFilterFactory.INSTANCE);

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject r = new JSONObject();
        r.put("type", Companion.getTypeName());
        return r;
    }

    @Override
    public boolean matches(Transaction transaction) {
        l.b(transaction, "transaction");
        // Accepts every transaction unconditionally.
        return true;
    }
}
