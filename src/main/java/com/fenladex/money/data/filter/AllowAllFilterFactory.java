package com.fenladex.money.data.filter;

import c.d.b.m;

// Creates the shared instance for the lazy holder in AllowAllFilter
final class AllowAllFilterFactory extends m implements c.d.a.a_2 {
    public static final AllowAllFilterFactory INSTANCE;

    /**
     * Builds a new filter on every call. Sharing depends on the holder in AllowAllFilter.
     */
    public final AllowAllFilter create() {
        return new AllowAllFilter();
    }

    AllowAllFilterFactory() {
        super(0);
    }

    @Override
    public Object a() {
        return create();
    }

    static {
        AllowAllFilterFactory factory = new AllowAllFilterFactory();
        INSTANCE = factory;
    }
}
