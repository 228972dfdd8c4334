/*
 * Stores user notifications as Note rows whose ref string ties each one to its source:
 * "budget_<id>", "debt_<id>", "transaction_<id>" or "sync_error". The notify methods build a
 * localized description and pass it with the ref to addNote. deleteNotesByRef removes every note
 * for one source, which notifyTransactionWaiting uses to replace an older note.
 */
package com.fenladex.money.data.repository;

import com.fenladex.money.R;
import com.fenladex.money.data.DataManager;
import com.fenladex.money.data.dao.BudgetPlan;
import com.fenladex.money.data.dao.DaoSession;
import com.fenladex.money.data.dao.Debt;
import com.fenladex.money.data.dao.Note;
import com.fenladex.money.data.dao.NoteDao;
import com.fenladex.money.data.dao.Transaction;

import java.util.List;

public abstract class NotificationManager extends BackupBase {
    public NotificationManager(DataManager dataManager) {
        super(dataManager);
    }

    public final List<Note> getAllNotes() {
        return getDataManager().getDaoSession().getNoteDao().loadAll();
    }

    public final void deleteNote(long noteId) {
        getDataManager().getDaoSession().getNoteDao().deleteByKey(noteId);
    }

    /**
     * Each call adds another note; earlier notes for the same budget are left in place.
     */
    public final void notifyBudgetOver(BudgetPlan budgetPlan) {
        addNote(getApp().getString(R.string.budget_is_over_pattern, budgetPlan.getName()), String.format("budget_%d", budgetPlan.getId()));
    }

    public final void notifyDebtOver(Debt debt, boolean almost) {
        // almost picks between the two message strings for a debt that is nearly due or already
        // due.
        addNote(getApp().getString(almost ? R.string.debt_is_almost_over : R.string.debt_is_over, debt.getName()),
                String.format("debt_%d", debt.getId()));
    }

    /**
     * Replaces the transaction's earlier waiting note, if any, so each waiting transaction has one.
     */
    public final void notifyTransactionWaiting(Transaction transaction) {
        String ref = transactionRef(transaction);
        deleteNotesByRef(ref);
        addNote(getApp().getString(R.string.transaction_waiting_for_confirmation), ref);
    }

    public final void deleteNotesByRef(String ref) {
        final DaoSession session = getDataManager().getDaoSession();

        List<Note> list = session.getNoteDao().queryBuilder()
                .where(NoteDao.Properties.Ref.eq(ref)).list();
        for (Note note : list) {
            session.delete(note);
        }
    }

    public final void addNote(String description, String ref) {
        DaoSession session = getDataManager().getDaoSession();
        Note note = new Note();
        // A null description is replaced with a fixed English message.
        note.setDescription(description != null ? description : "Something went wrong");
        note.setRef(ref);
        session.insert(note);
    }

    public final String transactionRef(Transaction transaction) {
        // Uses the same format that notifyTransactionWaiting stores, so this ref also finds that
        // note for deleteNotesByRef.
        return String.format("transaction_%d", transaction.getId());
    }

    public final void notifySyncError(String errorMessage) {
        // All sync errors share one ref, so deleteNotesByRef with "sync_error" clears them
        // together.
        addNote(errorMessage, "sync_error");
    }
}
