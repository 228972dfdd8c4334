/*
 * Supplies new AllowAllFilter objects as a zero-argument Kotlin function, with one shared factory
 * instance created when the class loads.
 */
package com.fenladex.money.data.filter;

import kotlin.jvm.internal.Lambda;

// Creates the shared instance for the lazy holder in AllowAllFilter
final class AllowAllFilterFactory extends Lambda implements kotlin.jvm.functions.Function0 {
    public static final AllowAllFilterFactory INSTANCE;

    public final AllowAllFilter create() {
        return new AllowAllFilter();
    }

    AllowAllFilterFactory() {
        super(0);
    }

    @Override
    public Object invoke() {
        // invoke is what the lazy holder calls.
        return create();
    }

    static {
        AllowAllFilterFactory factory = new AllowAllFilterFactory();
        INSTANCE = factory;
    }
}
