/*
 * Pairs an integer code with a display label; toString returns only the label, so anything that
 * prints the object shows the label while getCode exposes the number.
 */
package com.fenladex.money.ui;

import kotlin.jvm.internal.Intrinsics;

public final class NamedChoice {

    private final int code;
    private final String label;

    public NamedChoice(int code, String name) {
        Intrinsics.checkParameterIsNotNull(name, "name");
        this.code = code;
        this.label = name;
    }

    public final int getCode() {
        return this.code;
    }

    @Override
    public String toString() {
        return this.label;
    }
}
