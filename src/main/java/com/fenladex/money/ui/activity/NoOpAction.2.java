package com.fenladex.money.ui.activity;

import c.j;

/**
 * Ignores every emitted item; only error and completion drive the splash.
 */
final class NoOpAction<T> implements rx.c.b_2<j> {
    public final static NoOpAction instance = new NoOpAction<j>();

    @Override
    public final void a(j event) {
    }
}
