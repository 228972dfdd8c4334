package com.fenladex.money.widget;

import rx.functions.Action1;

// Forwards each action call to the wrapped function.
final class ActionAdapter implements Action1 {
    private final kotlin.jvm.functions.Function1 function;

    ActionAdapter(kotlin.jvm.functions.Function1 function) {
        this.function = function;
    }

    @Override
    public final void call(Object obj) {
        // The argument is passed through unchanged.
        function.invoke(obj);
    }
}
