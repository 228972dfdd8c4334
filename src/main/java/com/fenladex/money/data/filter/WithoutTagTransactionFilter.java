/*
 * Accepts transactions that are not type 2 and carry no tags, and writes itself to JSON as just
 * its type name, so reading it back needs no fields. getInstance pulls the object from
 * instanceDelegate, whose initializer calls the constructor overload that takes a marker.
 */
package com.fenladex.money.data.filter;

import com.fenladex.money.data.dao.Transaction;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless filter for transactions with no tags. One shared instance is reached through
 * getInstance().
 */
public final class WithoutTagTransactionFilter implements TransactionFilter {
    private static String typeName = "withoutTag";

    public static final String getTypeName() {
        return typeName;
    }

    public static final Lazy getInstanceDelegate() {
        return instanceDelegate;
    }

    public static final WithoutTagTransactionFilter getInstance() {
        Lazy delegate = WithoutTagTransactionFilter.getInstanceDelegate();
        KProperty property = Companion.delegatedProperties[0];
        // Lazy.getValue runs the initializer on the first call and returns the same object
        // afterwards; LazyKt.lazy with one argument synchronizes that first run across threads.
        return (WithoutTagTransactionFilter)delegate.getValue();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", Companion.getTypeName());
        return json;
    }

    @Override
    public boolean matches(Transaction transaction) {
        // Both conditions must hold: an untagged type 2 transaction is still rejected, and a
        // single tag on any other type excludes it.
        return transaction.getType() != 2 && transaction.getTags().isEmpty();
    }

    private WithoutTagTransactionFilter() {
    }

    /**
     * The lazy initializer creates the instance through this overload with a null marker; the
     * marker is ignored.
     */
    public WithoutTagTransactionFilter(DefaultConstructorMarker marker) {
        this();
    }

    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private static final KProperty[] delegatedProperties = {
                Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(Companion.class),
                        "instance", "getInstance()Lcom/fenladex/money/data/filter/WithoutTagTransactionFilter;"))};

        public final String getTypeName() {
            return WithoutTagTransactionFilter.getTypeName();
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    // Shared instance, created on first access
    private static final Lazy instanceDelegate = LazyKt.lazy(new Function0<WithoutTagTransactionFilter>() {
        @Override
        public WithoutTagTransactionFilter invoke() {
            return new WithoutTagTransactionFilter(null);
        }
    });
}
