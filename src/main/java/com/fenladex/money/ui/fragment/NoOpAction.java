package com.fenladex.money.ui.fragment;

/**
 * Ignores the emitted value.
 */
final class NoOpAction implements rx.c.b_2<c.j> {

    public static final NoOpAction instance;

    /**
     * Success action for callers that only react to errors or completion.
     */
    @Override
    public final void a(c.j value) {
    }

    static {
        NoOpAction action = new NoOpAction();
        instance = action;
    }
}
