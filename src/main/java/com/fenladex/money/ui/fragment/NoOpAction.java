/*
 * A single shared Action1 that discards each kotlin.Unit it receives; SettingsFragment uses it as
 * the onNext handler of the settings reset.
 */
package com.fenladex.money.ui.fragment;

/**
 * Ignores the emitted value.
 */
final class NoOpAction implements rx.functions.Action1<kotlin.Unit> {

    public static final NoOpAction instance;

    @Override
    public final void call(kotlin.Unit value) {
    }

    static {
        NoOpAction action = new NoOpAction();
        instance = action;
    }
}
