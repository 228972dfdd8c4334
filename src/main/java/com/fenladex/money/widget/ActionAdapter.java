package com.fenladex.money.widget;

import rx.c.b_2;

// Forwards each action call to the wrapped function.
final class ActionAdapter implements b_2 {
    private final c.d.a.b_2 function;

    ActionAdapter(c.d.a.b_2 function) {
        this.function = function;
    }

    @Override
    public final void a(Object obj) {
        // The argument is passed through unchanged.
        function.a(obj);
    }
}
