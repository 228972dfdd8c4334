/*
 * Base for exporters that need an Android Context; subclasses read the one given at construction
 * through getContext.
 */
package com.fenladex.money.data.importer;

import android.content.Context;

public abstract class ContextAwareSource implements Exporter {
    private final Context context;

    protected final Context getContext() {
        return this.context;
    }

    public ContextAwareSource(Context context) {
        super();
        this.context = context;
    }
}
