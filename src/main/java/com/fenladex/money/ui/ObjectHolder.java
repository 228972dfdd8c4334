/*
 * Holds one mutable object reference, null until setValue is called; getAs casts it to the
 * requested class, returning null for null and throwing ClassCastException on a mismatch.
 */
package com.fenladex.money.ui;

import kotlin.jvm.internal.Intrinsics;

public final class ObjectHolder {

    private Object value;

    public final Object getValue() {
        return this.value;
    }

    public final <T> T getAs(Class<T> clazz) {
        Intrinsics.checkParameterIsNotNull(clazz, "clazz");
        return clazz.cast(this.value);
    }

    public final void setValue(Object value) {
        this.value = value;
    }
}
