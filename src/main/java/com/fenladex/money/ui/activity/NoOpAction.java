package com.fenladex.money.ui.activity;

import rx.functions.Action1;

/**
 * Action that ignores the emitted value
 */
final class NoOpAction<T> implements Action1<T> {
    /**
     * One raw shared instance serves any T, since the value is never read.
     */
    public final static NoOpAction instance = new NoOpAction();

    @Override
    public void call(T o) {

    }
}
