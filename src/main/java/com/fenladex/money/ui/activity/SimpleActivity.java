/*
 * Base for secondary screens with up navigation instead of a navigation drawer.
 */
package com.fenladex.money.ui.activity;

public abstract class SimpleActivity extends BaseActivity {
    public SimpleActivity(String loggingTag) {
        super(loggingTag);
    }

    @Override
    protected void setupDrawer() {
        // skip
    }

    @Override
    protected boolean hasUpNavigation() {
        return true;
    }
}
