package com.fenladex.money.ui;

/**
 * Holds an int code and an arbitrary value, both fixed at construction, plus a selection flag that
 * can change at any time.
 */
public final class FlaggedValue {

    private int code;
    private Object value;
    private boolean selected;

    /**
     * Leaves the code at 0, the value null and the flag unselected.
     */
    public FlaggedValue() {
    }

    public FlaggedValue(final int code, final Object value) {
        this.code = code;
        this.value = value;
    }

    public final int getCode() {
        return code;
    }

    public final void setSelected(final boolean selected) {
        this.selected = selected;
    }

    public final Object getValue() {
        return value;
    }

    public final boolean isSelected() {
        return selected;
    }
}
