/*
 * Settings screen whose eight rows open settings activities, switch to the donation section or
 * reset settings. A click goes through a static on...Click helper to a private method. Most of
 * these methods start an activity from the host Activity context. Reset takes two steps: a
 * confirmation dialog, whose OK button calls onResetConfirmed, then resetSettings. resetSettings
 * shows a progress dialog, subscribes to resetToDefaults from the settings service and hides the
 * progress on completion or on error. The subscription goes into the base class's shared
 * getSubscriptions() collection rather than a field.
 */
package com.fenladex.money.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kotlin.jvm.internal.Intrinsics;

import com.fenladex.money.R;
import com.fenladex.money.ui.NavigationSection;
import com.fenladex.money.ui.activity.BaseActivity;
import com.fenladex.money.ui.activity.CurrenciesActivity;
import com.fenladex.money.ui.activity.DataManagementActivity;
import com.fenladex.money.ui.activity.EditFinancialOptionsActivity;
import com.fenladex.money.ui.activity.InterfaceSettingsActivity;
import com.fenladex.money.ui.activity.PasswordManagementActivity;
import com.fenladex.money.ui.activity.SortingSettingsActivity;

public final class SettingsFragment extends MainActivityFragment {

    /**
     * Shared factory. newInstance only calls the no-argument constructor, so the fragment gets no
     * arguments bundle.
     */
    public static final Factory factory = new Factory(null);


    /**
     * The static helpers are the entry points the row listeners and the dialog's OK button use.
     * Each one forwards to one private method of the fragment it is given.
     */
    public static final void onCurrenciesClick(SettingsFragment fragment) {
        fragment.openCurrencies();
    }

    public static final void onDataManagementClick(SettingsFragment fragment) {
        fragment.openDataManagement();
    }

    public static final void onDonateClick(SettingsFragment fragment) {
        fragment.openDonationPage();
    }

    public static final void onFinancialOptionsClick(SettingsFragment fragment) {
        fragment.openFinancialOptions();
    }

    public static final void onPasswordClick(SettingsFragment fragment) {
        fragment.openPasswordManagement();
    }

    public static final void onResetClick(SettingsFragment fragment) {
        fragment.showResetDialog();
    }

    /**
     * Runs only from the OK button of the dialog built in showResetDialog, so a reset always
     * follows a confirmation.
     */
    public static final void onResetConfirmed(SettingsFragment fragment) {
        fragment.resetSettings();
    }

    public static final void onSortingClick(SettingsFragment fragment) {
        fragment.openSorting();
    }

    public static final void onUiOptionsClick(SettingsFragment fragment) {
        fragment.openInterfaceSettings();
    }

    private final void openCurrencies() {
        CurrenciesActivity.CurrenciesLauncher launcher = CurrenciesActivity.launcher;
        Context activity = this.getActivity();
        // Throws IllegalStateException if getActivity() returns null. The same check guards every
        // launcher below that needs the Activity context.
        Intrinsics.checkExpressionValueIsNotNull(activity, "activity");
        launcher.start(activity);
    }

    private final void openDataManagement() {
        DataManagementActivity.Companion launcher = DataManagementActivity.Companion;
        Context activity = this.getActivity();
        Intrinsics.checkExpressionValueIsNotNull(activity, "activity");
        launcher.start(activity);
    }

    private final void openDonationPage() {
        // Starts no activity. It asks the host main activity to switch to the donation section.
        this.getMainActivity().showSection(NavigationSection.DONATION);
    }

    private final void openFinancialOptions() {
        EditFinancialOptionsActivity.EditFinancialOptionsLauncher launcher = EditFinancialOptionsActivity.launcher;
        Context activity = this.getActivity();
        Intrinsics.checkExpressionValueIsNotNull(activity, "activity");
        launcher.start(activity);
    }

    private final void openInterfaceSettings() {
        InterfaceSettingsActivity.Companion launcher = InterfaceSettingsActivity.Companion;
        Context activity = this.getActivity();
        Intrinsics.checkExpressionValueIsNotNull(activity, "activity");
        launcher.start(activity);
    }

    private final void openPasswordManagement() {
        PasswordManagementActivity.Companion launcher = PasswordManagementActivity.Companion;
        Context activity = this.getActivity();
        Intrinsics.checkExpressionValueIsNotNull(activity, "activity");
        launcher.start(activity);
    }

    private final void openSorting() {
        SortingSettingsActivity.Companion launcher = SortingSettingsActivity.Companion;
        Context activity = this.getActivity();
        Intrinsics.checkExpressionValueIsNotNull(activity, "activity");
        launcher.start(activity);
    }

    /**
     * Runs the reset without blocking the caller. The progress dialog stays up until the
     * Observable ends, with either an error or completion.
     */
    private final void resetSettings() {
        BaseActivity baseActivity = this.getBaseActivity();
        String message = this.getString(R.string.waiting);
        Intrinsics.checkExpressionValueIsNotNull(message, "getString(R.string.waiting)");
        // The progress dialog is shown before subscribing. If resetToDefaults completed
        // synchronously, hideProgress would otherwise run before the dialog appeared.
        baseActivity.showProgressDialog(message);
        // Emitted values are ignored through NoOpAction. Only the terminal events matter, and both
        // of them hide the progress dialog. An Observable ends with an error or with completion,
        // never with both, so hideProgress runs once.
        rx.Subscription subscription = this.getDataManager().getSettingsService().resetToDefaults().subscribe(
                (rx.functions.Action1) NoOpAction.instance,
               (rx.functions.Action1) (new rx.functions.Action1<Throwable>() {
            @Override
            public final void call(Throwable re) {
                SettingsFragment.this.getBaseActivity().hideProgress();
                // Throwable.getMessage() may be null for an exception that has no message. The
                // value is passed to showMessage as it is.
                SettingsFragment.this.showMessage(re.getMessage());
            }
        }),
               (rx.functions.Action0) (new rx.functions.Action0() {
            @Override
            public final void call() {
                SettingsFragment.this.getBaseActivity().hideProgress();
            }
        }));
        // Kept in the base class's subscription collection instead of a field of this fragment.
        this.getSubscriptions().add(subscription);
    }

    private final void showResetDialog() {
        // The dialog title and message come from string resources. Only the positive button has a
        // listener.
        AlertDialog.Builder builder = (new AlertDialog.Builder(this.getActivity()))
                .setTitle(R.string.continue_question)
                .setMessage(R.string.all_your_settings_will_be_reset_to_default)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only this button starts the reset. Cancel has a null listener, so it
                        // just closes the dialog and leaves the settings unchanged.
                        onResetConfirmed(SettingsFragment.this);
                    }
                });
        builder
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Nothing to reload: the screen holds only fixed entry rows.
     */
    @Override
    public void refresh() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        // attachToRoot is false: the container only supplies layout parameters, and the framework
        // attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Intrinsics.checkParameterIsNotNull(view, "view");
        super.onViewCreated(view, savedInstanceState);
        // Eight rows get listeners. Every id must exist in fragment_settings, or
        // setOnClickListener throws NullPointerException on a null view.
        view.findViewById(R.id.financial_options).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                SettingsFragment.onFinancialOptionsClick(SettingsFragment.this);
            }
        });
        view.findViewById(R.id.data_management).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                SettingsFragment.onDataManagementClick(SettingsFragment.this);
            }
        });
        view.findViewById(R.id.password).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                SettingsFragment.onPasswordClick(SettingsFragment.this);
            }
        });
        view.findViewById(R.id.ui_options).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                SettingsFragment.onUiOptionsClick(SettingsFragment.this);
            }
        });
        view.findViewById(R.id.sorting).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                SettingsFragment.onSortingClick(SettingsFragment.this);
            }
        });
        view.findViewById(R.id.currencies).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                SettingsFragment.onCurrenciesClick(SettingsFragment.this);
            }
        });
        view.findViewById(R.id.reset).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                SettingsFragment.onResetClick(SettingsFragment.this);
            }
        });
        view.findViewById(R.id.donate_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                SettingsFragment.onDonateClick(SettingsFragment.this);
            }
        });
    }

    /**
     * Creates SettingsFragment instances. The only public way to build a Factory is the marker
     * constructor below.
     */
    public static final class Factory {

        private Factory() {
        }

        public final SettingsFragment newInstance() {
            return new SettingsFragment();
        }

        /**
         * Used by the static field with a null marker. The marker is ignored and construction
         * delegates to the private constructor.
         */
        public Factory(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

    }
}
