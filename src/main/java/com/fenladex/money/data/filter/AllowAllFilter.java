/*
 * Matches every transaction and serializes as type allowAll with no other keys. One shared
 * instance is created on the first getInstance call, through a lazy holder whose initializer is
 * AllowAllFilterFactory.
 */
package com.fenladex.money.data.filter;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;

import com.fenladex.money.data.dao.Transaction;

import org.json.JSONException;
import org.json.JSONObject;

public final class AllowAllFilter implements TransactionFilter {
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private static final kotlin.reflect.KProperty[] instanceDelegates = {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(Companion.class), "instance", "getInstance()Lcom/fenladex/money/data/filter/AllowAllTransactionFilter;"))};

        private Companion() {}

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        public final String getTypeName() {
            return typeName;
        }
    }

    /**
     * Repeated calls return the same object, because the lazy holder runs the factory once;
     * kotlin.lazy without a mode is synchronized, so concurrent first calls still create one
     * instance.
     */
    public static final AllowAllFilter getInstance() {
        kotlin.Lazy d = instanceLazy;
        kotlin.reflect.KProperty $receiver = Companion.instanceDelegates[0];
        return (AllowAllFilter) d.getValue();
    }

    private static String typeName = "allowAll";

    /**
     * Set when the class loads; the factory itself runs only on the first getValue.
     */
    private static final kotlin.Lazy instanceLazy = kotlin.LazyKt.lazy((kotlin.jvm.functions.Function0) AllowAllFilterFactory.INSTANCE);

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject r = new JSONObject();
        r.put("type", Companion.getTypeName());
        return r;
    }

    @Override
    public boolean matches(Transaction transaction) {
        Intrinsics.checkParameterIsNotNull(transaction, "transaction");
        return true;
    }
}
