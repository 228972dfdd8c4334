/*
 * Base for screens that toggle between a progress indicator and a content view, found by the ids
 * progress_bar and content. Subclasses must call bindViews after the layout is set; otherwise
 * showProgress and showContent dereference null fields.
 */
package com.fenladex.money.ui.activity;

import android.view.View;

import com.fenladex.money.R;

public abstract class ProgressActivity extends BaseActivity {

    private View progressBar;
    private View contentView;

    public ProgressActivity(String loggingTag) {
        super(loggingTag);
    }

    protected final void bindViews() {
        progressBar = findViewById(R.id.progress_bar);
        contentView = findViewById(R.id.content);
    }

    protected void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.GONE);
    }

    protected void showContent() {
        progressBar.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
    }
}
