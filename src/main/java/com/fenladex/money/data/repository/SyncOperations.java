package com.fenladex.money.data.repository;

import android.support.annotation.NonNull;

import com.fenladex.money.data.DataManager;
import com.fenladex.money.data.dao.Account;
import com.fenladex.money.data.dao.BudgetPlan;
import com.fenladex.money.data.dao.Category;
import com.fenladex.money.data.dao.DaoSession;
import com.fenladex.money.data.dao.Debt;
import com.fenladex.money.data.dao.ISyncObject;
import com.fenladex.money.data.dao.Subcategory;
import com.fenladex.money.data.dao.Transaction;
import com.fenladex.money.data.dao.TransactionPattern;
import com.fenladex.money.sync.SyncManager;
import com.fenladex.money.sync.dropbox.DropboxClient;
import com.fenladex.money.sync.dropbox.DropboxSession;

import java.io.IOException;
import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Sync maintenance: resetting sync state, reporting sync status and errors, and the Dropbox
 * session check.
 */
public abstract class SyncOperations extends BackupBase {

    public SyncOperations(@NonNull DataManager dataManager) {
        super(dataManager);
    }

    /**
     * Resets sync flags for loaded objects
     *
     * @param trackedObjects collection of objects for which sync flags must be reset;
     */
    private void clearSyncFlags(@NonNull List<? extends ISyncObject> trackedObjects, DaoSession daoSession) {
        // Each object is updated on its own; resetSyncState calls this inside one transaction.
        for (ISyncObject obj : trackedObjects) {
            obj.setGlobalId(null);
            obj.setSynced(null);
            daoSession.update(obj);
        }
    }

    private void clearSyncLog() {
        getDataManager().getDaoSession().getSyncLogDao().deleteAll();
    }

    private void clearTrash() {
        getDataManager().getDaoSession().getTrashDao().deleteAll();
    }

    /**
     * Returns error summary. This is Simple HTML value.
     *
     * @return sync error messages joined with <code>&lt;br&gt;</code>
     */
    public String getErrorSummary() throws IOException {
        // The list is joined with "<br>", with no prefix or suffix, and -1 sets no limit, so "..."
        // never appears. An empty error list gives "".
        return CollectionsKt.joinToString(getApp().getSyncManager().getErrors(), "<br>", "", "", -1, "...", null);
    }

    /**
     * Checks with a client for the given access token whether the sync folder
     * (DropboxSession.getFolderPath()) exists in Dropbox.
     */
    public boolean hasSyncFolder(@NonNull String accessToken) throws com.dropbox.core.BadResponseException, com.dropbox.core.NetworkIOException, com.dropbox.core.RetryException {
        DropboxClient client = new DropboxClient(accessToken);
        // This returns true only when the client reports that the sync folder exists.
        return client.exists(DropboxSession.Companion.getFolderPath());
    }

    /**
     * Resets sync flags for all tracked objects and clears trash and sync log
     */
    public void resetSyncState() {
        getPreferences().resetSyncSettings();
        // The trash and sync log are cleared outside the transaction below, so they stay deleted
        // even if the flag reset fails.
        clearTrash();
        clearSyncLog();
        final DaoSession daoSession = getDataManager().getDaoSession();
        // All flag resets commit together, or none of them do.
        daoSession.runInTx(new Runnable() {
            @Override
            public void run() {
                List<Account> accounts = daoSession.getAccountDao().loadAll();
                clearSyncFlags(accounts, daoSession);
                List<Category> categories = daoSession.getCategoryDao().loadAll();
                clearSyncFlags(categories, daoSession);
                List<Subcategory> subcategories = daoSession.getSubcategoryDao().loadAll();
                clearSyncFlags(subcategories, daoSession);
                List<Debt> debts = daoSession.getDebtDao().loadAll();
                clearSyncFlags(debts, daoSession);
                List<Transaction> transactions = daoSession.getTransactionDao().loadAll();
                clearSyncFlags(transactions, daoSession);
                List<TransactionPattern> patterns = daoSession.getTransactionPatternDao().loadAll();
                clearSyncFlags(patterns, daoSession);
                List<BudgetPlan> budgetPlans = daoSession.getBudgetPlanDao().loadAll();
                clearSyncFlags(budgetPlans, daoSession);
            }
        });
    }

    public void lookForChanges() {
        getApp().getSyncManager().lookForChanges(getDataManager());
    }

    public int getSyncStatus() {
        SyncManager syncManager = getApp().getSyncManager();
        Boolean enabled = syncManager.isSyncEnabled();
        // A null value counts as not enabled. Enabled takes precedence over dirty.
        if (enabled != null && enabled) {
            return SyncRepository.SyncStatusCode.getOk();
        }
        if (syncManager.isDirty()) {
            return SyncRepository.SyncStatusCode.getPending();
        }
        return SyncRepository.SyncStatusCode.getNone();
    }
}
