/*
 * Edits one stored transaction pattern, chosen by an id passed in the launching intent, on top of
 * the shared edit form from AbstractEditPatternActivity. onCreate reads the id, then loadPattern
 * fetches the pattern from the repository, keeps it in the pattern field and calls loadData.
 * onDataLoaded fills the amount, tags, theme and fields from that pattern. The pattern's type (0
 * expense, 1 income, anything else transfer) drives the theme, which fields are shown, how the
 * form is filled and what save sends to the PatternBuilder. Saving and deleting both run as Rx
 * subscriptions kept in the inherited subscription list, and both finish with RESULT_OK when they
 * succeed.
 */
package com.fenladex.money.ui.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import kotlin.text.StringsKt;

import com.fenladex.money.R;
import com.fenladex.money.data.DataUtils;
import com.fenladex.money.data.dao.Account;
import com.fenladex.money.data.dao.CurrencyRate;
import com.fenladex.money.data.dao.PatternTag;
import com.fenladex.money.data.dao.Subcategory;
import com.fenladex.money.data.dao.TransactionPattern;
import com.fenladex.money.data.ledger.builder.PatternBuilder;
import com.fenladex.money.ui.LabelFormatter;
import com.fenladex.money.ui.RequestCodes;

import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;

/**
 * UI for editing {@link TransactionPattern} object
 */
public final class EditTransactionPatternActivity extends AbstractEditPatternActivity {
    /**
     * Stays 0 when the intent carries no pattern id extra. The same id is used to load the
     * pattern, as the builder's entity id when saving, and for deletion.
     */
    private long patternId;
    /**
     * Null until the load subscription emits. isExpense, isIncome and fillFromPattern all
     * dereference it, so they can only run after loading.
     */
    private TransactionPattern pattern;

    public EditTransactionPatternActivity() {
        super("EditTransactionPatternActivity");
    }

    /**
     * Runs in a fixed order: amount, one tag view per stored tag, then applyTheme and
     * fillFromPattern. Both of the last two read the pattern's type.
     */
    @Override
    protected void onDataLoaded() {
        setAmount(pattern.getAmount());

        for (PatternTag tag : pattern.getTags()) {
            addTagView(tag.getTag().getName());
        }

        applyTheme();
        fillFromPattern();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The id must be read before loadPattern below uses it.
        readIntentExtras();
        super.onCreate(savedInstanceState);
        setupToolbar();

        loadPattern();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_edit_transaction_pattern, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the delete item is handled here, and it asks for confirmation before deleting.
        // Every other item goes to the base class.
        if (item.getItemId() == R.id.delete) {
            confirmDelete();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Without the extra, patternId keeps its default of 0.
        if (extras != null && extras.containsKey(RequestCodes.INSTANCE.getPatternIdExtra())) {
            patternId = extras.getLong(RequestCodes.INSTANCE.getPatternIdExtra());
        }
    }

    @Override
    protected void save() {
        // Clears messages left over from an earlier failed attempt, so only errors from this
        // attempt are shown.
        hideErrors();

        // Negative amounts are clamped, so -5 is saved as 0.
        if (getAmount() < 0) {
            setAmount(0);
        }

        CharSequence name = getNameView().getText();
        // A null, empty or whitespace-only name such as "  " aborts the save with an inline error,
        // and nothing is sent to the repository.
        if (name == null || StringsKt.isBlank(name)) {
            getNameErrorView().setText(R.string.pattern_name_is_required);
            getNameErrorView().setVisibility(View.VISIBLE);
            return;
        }

        // withEntityId ties the builder to the pattern being edited, so the save targets that
        // pattern.
        PatternBuilder builder = getDataProvider().getTransactionPatternRepository().newPatternBuilder().withEntityId(patternId);

        final Account srcAccount = getSourceAccount();

        builder
                .withName(name.toString())
                .withSourceAccountId(srcAccount.getId())
                .withAmount(getAmount());

        CharSequence comment = getCommentView().getText();
        // A blank comment is not passed to the builder at all.
        if (comment != null && !StringsKt.isBlank(comment))
            builder.withComment(comment.toString());

        for (String tag : getTagNames()) {
            builder.addTagName(tag);
        }

        //set type
        if (isExpense()) {
            // The expense and income branches send the same data: a category id plus a subcategory
            // id, which is null when no subcategory is chosen.
            Subcategory subcategory = getSubcategory();
            builder
                    .withCategoryId(getCategory().getId())
                    .withSubcategoryId(subcategory != null ? subcategory.getId() : null);

        } else if (isIncome()) {
            Subcategory subcategory = getSubcategory();
            builder
                    .withCategoryId(getCategory().getId())
                    .withSubcategoryId(subcategory != null ? subcategory.getId() : null);
        } else {
            // Any type other than expense or income is handled as a transfer, which needs a
            // destination account instead of a category.
            final Account destAccount = getDestAccount();

            // Null-safe id comparison, so two null ids also count as equal. A transfer to the same
            // account shows an error and stops the save.
            if (destAccount.getId() == null ? srcAccount.getId() == null : destAccount.getId().equals(srcAccount.getId())) {
                TextView error = getDestAccountError();
                error.setText(R.string.accounts_must_be_different);
                error.setVisibility(View.VISIBLE);
                return;
            }

            builder.withDestAccountId(destAccount.getId());

            // With a currency rate, the destination amount is the source amount converted into the
            // destination account's currency. Without one it equals the source amount, so 100
            // stays 100.
            if (getCurrencyRate() != null) {
                CurrencyRate r = getCurrencyRate();
                builder.withDestAmount(Double.valueOf(r.convertTo(getAmount(), destAccount.getCurrencyCode())));
            } else {
                builder.withDestAmount(Double.valueOf(getAmount()));
            }
        }

        showLoading(getString(R.string.waiting));

        // On success the user sees a toast and the screen closes with RESULT_OK. On error the
        // message is shown and the form stays open for another try.
        Subscription subscription = builder.observeRecent()
                .subscribe(new Action1<TransactionPattern>() {
                    @Override
                    public void call(TransactionPattern pattern) {
                        hideProgress();

                        Toast.makeText(EditTransactionPatternActivity.this,
                                R.string.pattern_was_saved,
                                Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK);
                        finish();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        hideProgress();
                        showError(throwable.getMessage(), null);
                    }
                });

        getSubscriptions().add(subscription);
    }

    @Override
    protected void hideErrors() {
        super.hideErrors();

        getNameErrorView().setVisibility(View.GONE);
    }

    @Override
    public void pickCategory() {
        // Passes 0 for an expense pattern and 1 otherwise, matching the type codes tested in
        // isExpense and isIncome.
        SelectCategoryActivity.Companion.start(this, RequestCodes.INSTANCE.categoryRequestCode(), isExpense() ? 0 : 1);
    }

    /**
     * Binds the accounts and category by type. For a transfer it rebuilds a currency rate from the
     * two stored amounts.
     */
    private void fillFromPattern() {
        if (isExpense()) {
            bindAccounts(false);
            setCategoryAndSubcategory(pattern.getCategory(), pattern.getSubcategory());
        } else if (isIncome()) {
            bindAccounts(false);
            setCategoryAndSubcategory(pattern.getCategory(), pattern.getSubcategory());
        } else {
            bindAccounts(true);
            double srcAmount = pattern.getAmount();
            double destAmount = pattern.getDestAmount();

            // The rate is built so that it is at least 1. With source 100 and destination 80, the
            // rate goes from the destination currency to the source currency at 100 / 80 = 1.25.
            // With source 100 and destination 120, it goes from source to destination at 1.2.
            // Equal amounts set no rate.
            if (srcAmount > destAmount) {
                setCurrencyRate(new CurrencyRate());

                getCurrencyRate().setSourceCurrencyCode(pattern.getDestAccount().getCurrencyCode());
                getCurrencyRate().setDestCurrencyCode(pattern.getSourceAccount().getCurrencyCode());
                getCurrencyRate().setRate(srcAmount / destAmount);

            } else if (destAmount > srcAmount) {
                setCurrencyRate(new CurrencyRate());

                getCurrencyRate().setSourceCurrencyCode(pattern.getSourceAccount().getCurrencyCode());
                getCurrencyRate().setDestCurrencyCode(pattern.getDestAccount().getCurrencyCode());
                getCurrencyRate().setRate(destAmount / srcAmount);
            }
        }

        // Runs after the rate has been decided, so the rate row and amount text reflect it.
        updateRateVisibility();
        updateAmountText();

        if (pattern.getComment() != null) {
            getCommentView().setText(pattern.getComment());
        }

        getNameView().setText(pattern.getName());

        if (pattern.getComment() != null) {
            getCommentView().setText(pattern.getComment());
        }

    }

    private void confirmDelete() {
        // Asks for confirmation first; "yes" deletes the pattern through deletePattern, and
        // "no" does nothing.
        new AlertDialog.Builder(EditTransactionPatternActivity.this)
                .setTitle(R.string.continue_question)
                .setMessage(R.string.pattern_will_be_deleted)
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                deletePattern();
                            }

                        })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Shows a progress dialog while the pattern loads. On success it stores the pattern and calls
     * loadData. On error the message is shown and pattern stays null.
     */
    private void loadPattern() {
        showProgressDialog(getString(R.string.waiting));

        Subscription subscription = getDataProvider().getTransactionPatternRepository().observePattern(patternId)
                .subscribe(new Action1<TransactionPattern>() {
                    @Override
                    public void call(TransactionPattern pattern) {
                        hideProgress();

                        EditTransactionPatternActivity.this.pattern = pattern;

                        loadData();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        hideProgress();
                        showError(throwable.getMessage(), null);
                    }
                });

        getSubscriptions().add(subscription);
    }

    /**
     * NoOpAction ignores any emitted value. Success is reported only by the completion callback,
     * which shows a toast and closes with RESULT_OK. An error leaves the screen open.
     */
    private void deletePattern() {
        String waiting = getString(R.string.waiting);
        showLoading(waiting);

        Subscription subscription = getDataProvider().getTransactionPatternRepository()
                .observePatternDeletion(patternId)
                .subscribe(NoOpAction.instance, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        hideProgress();

                        showError(throwable.getMessage(), null);
                    }
                }, new Action0() {
                    @Override
                    public void call() {
                        hideProgress();

                        Toast.makeText(EditTransactionPatternActivity.this,
                                R.string.pattern_was_deleted,
                                Toast.LENGTH_SHORT).show();

                        setResult(RESULT_OK);
                        finish();
                    }
                });

        getSubscriptions().add(subscription);
    }

    /**
     * Sets the title and toolbar colour by type and toggles the category and destination account
     * rows. Transfers hide the category row and show the destination account row.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyTheme() {
        final ColorDrawable newBackground;

        if (isExpense()) {
            setTitle(R.string.expense_label);
            newBackground = new ColorDrawable(getResources().getColor(R.color.toolbar_expense_color));

            getCategoryContainer().setVisibility(View.VISIBLE);
            getDestAccountContainer().setVisibility(View.GONE);
        } else if (isIncome()) {
            setTitle(R.string.income_label);
            newBackground = new ColorDrawable(getResources().getColor(R.color.toolbar_income_color));

            getCategoryContainer().setVisibility(View.VISIBLE);
            getDestAccountContainer().setVisibility(View.GONE);
        } else {
            setTitle(R.string.transfer_label);
            newBackground = new ColorDrawable(getResources().getColor(R.color.toolbar_transfer_color));

            getCategoryContainer().setVisibility(View.GONE);
            getDestAccountContainer().setVisibility(View.VISIBLE);
        }

        // The status bar is tinted only on API 21 and later, using a darkened version of the new
        // toolbar colour.
        if (DataUtils.INSTANCE.isSdk21OrLater()) {
            getWindow().setStatusBarColor(LabelFormatter.INSTANCE.darkenColor(newBackground.getColor()));
        }

        // Fades the toolbar from the primary colour into the type colour over the configured
        // transition duration.
        TransitionDrawable background = new TransitionDrawable(new Drawable[]{
                new ColorDrawable(getResources().getColor(R.color.color_primary)),
                newBackground
        });
        getToolbar().setBackgroundDrawable(background);
        background.startTransition(RequestCodes.INSTANCE.getToolbarTransitionDuration());
    }

    private boolean isExpense() {
        // Type 0 is an expense. Together with isIncome, any value other than 0 or 1 is treated as
        // a transfer throughout this class.
        return pattern.getType() == 0;
    }

    private boolean isIncome() {
        return pattern.getType() == 1;
    }

    /**
     * The destination account is bound only when dest is true, which fillFromPattern passes only
     * for transfers.
     */
    private void bindAccounts(boolean dest) {
        setSourceAccount(pattern.getSourceAccount());

        if (dest) setDestAccount(pattern.getDestAccount());
    }

    /**
     * Companion Object
     * **/
    public final static Companion companion = new Companion();
    public static final class Companion {
        private Companion() {

        }

        /**
         * Started from a fragment so that the result comes back to that fragment. The pattern id
         * goes in the extra that readIntentExtras looks for.
         */
        public final void startForResult(Fragment fragment, int code, long patternId) {
            Activity activity = fragment.getActivity();
            Intent intent = new Intent(activity, EditTransactionPatternActivity.class);
            intent.putExtra(RequestCodes.INSTANCE.getPatternIdExtra(), patternId);

            fragment.startActivityForResult(intent, code);
        }
    }
}
