/*
 * Runs a three-step import wizard inside one activity, swapping a fragment into the content frame
 * for each step: step 0 shows ImportSourceFragment, step 1 shows ImportMappingFragment and step 2
 * shows ImportResultFragment. The fragments share data through the public setters and getters for
 * the file, format index, mapping and result. They move between steps with goForward and goBack,
 * which set `step` before replacing the fragment. That shared state and the step survive a
 * configuration change through the retained object array, so the five values must be written and
 * read in the same order.
 */
package com.fenladex.money.ui.activity;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.fenladex.money.R;
import com.fenladex.money.data.importer.ImportDefaults;
import com.fenladex.money.data.importer.AccountCatalog;
import com.fenladex.money.data.importer.ExportBatch;
import com.fenladex.money.ui.fragment.ImportMappingFragment;
import com.fenladex.money.ui.fragment.ImportResultFragment;
import com.fenladex.money.ui.fragment.ImportSourceFragment;

import java.io.File;

public final class ImportTransactionsActivity extends BaseActivity {

    /**
     * Shared entry point that callers use to build the intent and start this wizard, with or
     * without a result.
     */
    public static final Launcher launcher = new Launcher(null);

    /**
     * Holds 0, 1 or 2, matching the fragment currently shown; goForward, goBack and onBackPressed
     * all branch on it.
     */
    private int step = 0;
    /**
     * Starts at the default format until a step calls setFormatIndex.
     */
    private int formatIndex = ImportDefaults.Companion.getDefaultFormatIndex();
    private ExportBatch importResult;
    private AccountCatalog columnMapping;
    private File importFile;

    public ImportTransactionsActivity() {
        super("ImportTransactionsActivity");
    }

    public final void setImportResult(ExportBatch importResult) {
        this.importResult = importResult;
    }

    public final void setColumnMapping(AccountCatalog columnMapping) {
        this.columnMapping = columnMapping;
    }

    public final void setImportFile(File importFile) {
        this.importFile = importFile;
    }

    public final void setFormatIndex(int id) {
        formatIndex = id;
    }

    @Override
    public void onBackPressed() {
        // From the mapping step, back returns to the source step instead of leaving; at steps 0
        // and 2 the default back handling runs.
        if (step == 1) {
            goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_transactions);
        setupToolbar();
        // Only a fresh start shows step 0; after recreation the fragment the framework restores
        // stays on screen.
        if (savedInstanceState == null) {
            showFirstStep();
        }
        // Re-created after a rotation, the activity takes the wizard's step and data from the one before.
        Object[] retained = (Object[]) getLastCustomNonConfigurationInstance();
        if (retained != null) {
            step = (Integer) retained[0];
            formatIndex = (Integer) retained[1];
            importResult = (ExportBatch) retained[2];
            columnMapping = (AccountCatalog) retained[3];
            importFile = (File) retained[4];
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The index order here (step, format, result, mapping, file) must match the casts in
        // onCreate, or those casts fail.
        return new Object[]{step, formatIndex, importResult, columnMapping, importFile};
    }

    private void showFirstStep() {
        step = 0;
        replaceFragment(R.id.content_frame, ImportSourceFragment.Companion.createFragment(), "first");
    }

    private void showSecondStep() {
        step = 1;
        replaceFragment(R.id.content_frame, ImportMappingFragment.Companion.createInstance(), "second");
    }

    private void showThirdStep() {
        step = 2;
        replaceFragment(R.id.content_frame, ImportResultFragment.Companion.createInstance(), "third");
    }

    public final ExportBatch getImportResult() {
        return importResult;
    }

    public final AccountCatalog getColumnMapping() {
        return columnMapping;
    }

    public final File getImportFile() {
        return importFile;
    }

    public final int getFormatIndex() {
        return formatIndex;
    }


    public final void goForward() {
        // At step 2 nothing happens, so the result step is the last one.
        switch (step) {
            case 0:
                showSecondStep();
                break;
            case 1:
                showThirdStep();
                break;
        }
    }

    public final void goBack() {
        // At step 0 there is nothing to go back to, so the call does nothing.
        switch (step) {
            case 1:
                showFirstStep();
                break;
            case 2:
                showSecondStep();
                break;
        }
    }

    public static final class Launcher {
        private Launcher() {
        }

        public Launcher(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * The caller's fragment receives the outcome in onActivityResult under `requestCode`.
         */
        public final void startForResult(Fragment fragment, int requestCode) {
            Intrinsics.checkParameterIsNotNull(fragment, "fragment");
            fragment.startActivityForResult(new Intent(fragment.getActivity(), ImportTransactionsActivity.class),
                    requestCode);
        }

        public final void start(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            context.startActivity(new Intent(context, ImportTransactionsActivity.class));
        }
    }
}
