/*
 * Keeps debts and their notes in the local database and derives each debt's balance from the
 * transactions whose ref is "debt_<id>". closeDebt and addPayment write such transactions through
 * the transaction builder. updateTotals, run by loadDebt, getActiveDebts, getAllDebts and
 * closeDebt, sums them back into the debt's amount and currency. closeDebt, updateTill and
 * updateNote mark a record that has a global id as not synced, and deleting such a note or debt
 * leaves a Trash row with that id. Debts are created and edited from a DebtBuilder whose fields
 * applyBuilder copies onto the entity.
 */
package com.fenladex.money.data.repository;

import android.text.TextUtils;

import com.fenladex.money.R;
import com.fenladex.money.data.DataManager;
import com.fenladex.money.data.dao.Account;
import com.fenladex.money.data.dao.Category;
import com.fenladex.money.data.dao.CategoryDao;
import com.fenladex.money.data.dao.CurrencyRate;
import com.fenladex.money.data.dao.DaoSession;
import com.fenladex.money.data.dao.Debt;
import com.fenladex.money.data.dao.DebtDao;
import com.fenladex.money.data.dao.DebtNote;
import com.fenladex.money.data.dao.Transaction;
import com.fenladex.money.data.dao.Trash;
import com.fenladex.money.data.ledger.builder.DebtBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class DebtManager extends BackupBase {
    public DebtManager(DataManager dataManager) {
        super(dataManager);
    }

    // Sums the debt's transactions; falls back to the main currency when they use another currency
    private void updateTotals(Debt debt) {
        // amount sums in the debt account's currency and global in the main currency; both are
        // kept so the choice between them can be made after the loop.
        double amount = 0;
        double global = 0;
        boolean mixedCurrency = false;
        String currencyCode = debt.getAccount().getCurrencyCode();
        // Uses the same "debt_<id>" string that closeDebt and addPayment write as ref, so those
        // transactions are counted here.
        List<Transaction> transactions = getDataManager().getTransactionManager().newQueryBuilder().withRef(String.format("debt_%d", debt.getId())).withMainCurrencyAmounts(true).fetch();
        for (Transaction transaction : transactions) {
            // Once any transaction's source account differs in currency from the debt's account,
            // the flag stays set for the rest of the loop.
            if (!mixedCurrency) {
                mixedCurrency = !TextUtils.equals(currencyCode, transaction.getSourceAccount().getCurrencyCode());
            }
            // Type 0 raises the balance and type 1 lowers it; other types are ignored. Example: in
            // a USD account, a type 0 of 100 and a type 1 of 30 give 70 USD.
            if (transaction.getType() == 0) {
                amount += transaction.getAmount();
                global += transaction.getAmountInMainCurrency();
            } else if (transaction.getType() == 1) {
                amount -= transaction.getAmount();
                global -= transaction.getAmountInMainCurrency();
            }
        }

        // With any foreign-currency transaction the main-currency sum is used; with no
        // transactions the debt shows 0 in the main currency.
        if (mixedCurrency || transactions.isEmpty()) {
            debt.setCurrencyCode(getPreferences().getMainCurrencyCode());
            debt.setAmount(global);
        } else {
            debt.setCurrencyCode(currencyCode);
            debt.setAmount(amount);
        }
    }

    private void applyBuilder(Debt debt, DebtBuilder builder) {
        debt.setName(builder.getName());
        debt.setPhone(builder.getPhone());
        debt.setContactId(builder.getContactId());
        debt.setAccountId(builder.getAccountId());
        debt.setTill(builder.getTillDate());
        debt.setStart(builder.getStartDate());
        // A missing closed flag counts as open.
        debt.setFinished(builder.getClosed() != null ? builder.getClosed().booleanValue() : false);
        debt.setGlobalId(builder.getGlobalId());
        debt.setSynced(builder.getSynced());
    }

    /**
     * Type 1 selects category type 1 and every other value selects type 0; the category name comes
     * from the debts_title string resource.
     */
    public final long findDebtCategory(int type, boolean create) {
        int catType = 0;
        if (type == 1) {
            catType = 1;
        }

        String name = getApp().getResources().getString(R.string.debts_title);
        return findCategory(catType, name, "finance_006.png", create);
    }

    /**
     * Returns the id of the category with this type and name. When there is none, it is created
     * with the icon if create is set; otherwise -1 is returned.
     */
    private long findCategory(int type, String name, String icon, boolean create) {
        List<Category> found = getDataManager().getDaoSession().getCategoryDao().queryBuilder()
                .where(CategoryDao.Properties.Type.eq(type), CategoryDao.Properties.Name.eq(name))
                .limit(1).list();
        if (!found.isEmpty()) {
            return found.get(0).getId();
        }
        if (!create) {
            return -1;
        }
        return getDataManager().getCategoryRepository().insertCategory(type, name, icon, null, null).getId();
    }

    public final Debt closeDebt(long debtId) {
        DaoSession session = getDataManager().getDaoSession();
        Debt debt = session.getDebtDao().load(debtId);

        // The balance is recomputed first because the settling transaction is based on it and the
        // stored amount may be stale.
        updateTotals(debt);
        double amount = debt.getAmount();

        if (amount != 0) {
            Account targetAccount = session.getAccountDao().load(debt.getAccountId());
            // The balance may be in the main currency (see updateTotals), so it is converted to
            // the account currency when a rate exists; without a rate it is used unconverted.
            if (!TextUtils.equals(debt.getCurrencyCode(), targetAccount.getCurrencyCode())) {
                CurrencyRate rate = getDataManager().getCurrencyRateRepository().findRate(debt.getCurrencyCode(), targetAccount.getCurrencyCode());
                if (rate != null) {
                    amount = rate.convertTo(amount, targetAccount.getCurrencyCode());
                }
            }

            // Settles the remaining balance with a transaction
            long category = findDebtCategory(amount < 0 ? 0 : 1, false);
            // The type is chosen to cancel the balance in updateTotals: a balance of 70 gets a
            // type 1 transaction of 70, a balance of -40 a type 0 of 40.
            getDataManager().getTransactionManager().newBuilder()
                    .withType(amount < 0 ? 0 : 1)
                    .withAmount(Math.abs(amount))
                    .withCategoryId(category)
                    .withSourceAccountId(targetAccount.getId())
                    .withDate(new Date())
                    .addTagName(debt.getName())
                    .withRef(String.format("debt_%d", debtId))
                    .fetch();
        }

        debt.setFinished(true);
        // Only debts with a global id are flagged for sync; local-only debts keep their synced
        // value.
        if (debt.getGlobalId() != null) {
            debt.setSynced(false);
        }
        session.update(debt);
        return debt;
    }

    public final Debt addPayment(long debtId, double amount) {
        DaoSession session = getDataManager().getDaoSession();
        Debt debt = session.getDebtDao().load(debtId);

        if (amount != 0) {
            Account targetAccount = session.getAccountDao().load(debt.getAccountId());
            // A positive payment becomes type 1, which lowers the balance in updateTotals; a
            // negative one becomes type 0 with its absolute value. Zero writes nothing.
            int type = amount > 0 ? 1 : 0;
            long category = findDebtCategory(type, false);
            getDataManager().getTransactionManager().newBuilder()
                    .withType(type == 0 ? 0 : 1)
                    .withAmount(Math.abs(amount))
                    .withCategoryId(category)
                    .withSourceAccountId(targetAccount.getId())
                    .withDate(new Date())
                    .addTagName(debt.getName())
                    .withRef(String.format("debt_%d", debtId))
                    .fetch();
        }

        // The returned debt's amount is not recomputed here; loadDebt does that.
        return debt;
    }

    public final Debt updateTill(long debtId, Date till) {
        DaoSession session = getDataManager().getDaoSession();
        Debt debt = session.getDebtDao().load(debtId);
        debt.setTill(till);
        if (debt.getGlobalId() != null) {
            debt.setSynced(false);
        }

        session.update(debt);
        return debt;
    }

    public final Debt updateDebt(DebtBuilder builder) {
        DaoSession session = getDataManager().getDaoSession();
        Debt debt = session.getDebtDao().load(builder.getDebtId());

        // Keeps the stored global id when the builder has none and marks the debt as not synced.
        if (builder.getGlobalId() == null && debt.getGlobalId() != null) {
            builder.withGlobalId(debt.getGlobalId()).withSynced(false);
        }
        // The edit screen sets no closed flag, so an edited debt stays as finished as it was.
        if (builder.getClosed() == null) {
            builder.withClosed(debt.getFinished());
        }

        applyBuilder(debt, builder);
        session.update(debt);
        // Reads the account relation so it is loaded on the returned debt.
        debt.getAccount();
        return debt;
    }

    public final DebtNote updateNote(long noteId, String text) {
        DaoSession session = getDataManager().getDaoSession();
        DebtNote note = session.getDebtNoteDao().load(noteId);
        // Returns null without changes when no note has this id.
        if (note != null) {
            note.setText(text);
            if (note.getGlobalId() != null) {
                note.setSynced(false);
            }
            session.update(note);
        }

        return note;
    }

    public final DebtNote addNote(long debtId, String text, boolean update) {
        DaoSession session = getDataManager().getDaoSession();
        DebtNote note = new DebtNote();
        note.setDate(new Date());
        note.setDebtId(debtId);
        note.setText(text);
        // The note is inserted even when no debt has this id.
        session.insert(note);

        Debt debt = session.getDebtDao().load(debtId);
        if (update && debt != null) {
            // Drops the debt's cached note list and reads it again so it includes the new note.
            debt.resetNotes();
            debt.getNotes();
        }
        return note;
    }

    /**
     * Unfinished debts ordered by due date, each with its balance recomputed, which runs one
     * transaction query per debt.
     */
    public final List<Debt> getActiveDebts() {
        List<Debt> list = getDataManager().getDaoSession().getDebtDao().queryBuilder().
                where(DebtDao.Properties.Finished.eq(false)).
                orderAsc(DebtDao.Properties.Till).list();
        for (Debt debt : list) {
            updateTotals(debt);
        }
        return list;
    }

    /**
     * Matches the exact name and filters out finished debts in memory; balances are not
     * recomputed.
     */
    public final List<Debt> findDebtsByName(String name) {
        List<Debt> list = getDataManager().getDaoSession().getDebtDao().queryBuilder().where(DebtDao.Properties.Name.eq(name)).list();
        List<Debt> result = new ArrayList<>();
        for (Debt debt : list) {
            if (!debt.getFinished()) {
                result.add(debt);
            }
        }
        return result;
    }

    public final void deleteNote(long noteId, boolean update) {
        DaoSession session = getDataManager().getDaoSession();
        DebtNote debtNote = session.getDebtNoteDao().load(noteId);

        if (debtNote != null) {
            // Type 7 is the Trash type this code uses for debt notes.
            if (debtNote.getGlobalId() != null) {
                Trash trash = new Trash();
                trash.setType(7);
                trash.setGlobalId(debtNote.getGlobalId());
                session.insert(trash);
            }
            session.delete(debtNote);
            // The deleted note's debt id is still read from the entity, so the debt's cached notes
            // can be refreshed.
            Debt debt = session.getDebtDao().load(debtNote.getDebtId());
            if (update && debt != null) {
                debt.resetNotes();
                debt.getNotes();
            }
        }
    }

    public final Debt loadDebt(long id) {
        Debt debt = getDataManager().getDaoSession().getDebtDao().load(id);
        updateTotals(debt);
        return debt;
    }

    /**
     * Amount and currency are left unset here; they are filled when loadDebt or a list method runs
     * updateTotals.
     */
    public final Debt createDebt(DebtBuilder builder) {
        Debt debt = new Debt();
        applyBuilder(debt, builder);
        getDataManager().getDaoSession().insert(debt);

        return debt;
    }

    public final void deleteDebt(long debtId, boolean deleteTransactions) {
        DaoSession session = getDataManager().getDaoSession();

        List<Transaction> transactions = getDataManager().getTransactionManager().newQueryBuilder()
                .withRef(String.format("debt_%d", debtId))
                .fetch();
        for (Transaction transaction : transactions) {
            // Linked transactions are either deleted or kept with their ref cleared, so they no
            // longer count toward any debt.
            if (deleteTransactions) {
                getDataManager().getTransactionManager().deleteTransaction(transaction.getId());
            } else {
                transaction.setRef(null);
                session.update(transaction);
            }
        }

        Debt debt = session.getDebtDao().load(debtId);
        List<DebtNote> notes = debt.getNotes();
        for (DebtNote note : notes) {
            // update is off because the debt itself is deleted next.
            deleteNote(note.getId(), false);
        }

        if (debt.getGlobalId() != null) {
            Trash trash = new Trash();
            // Type 3 is the Trash type this code uses for debts.
            trash.setType(3);
            trash.setGlobalId(debt.getGlobalId());
            session.insert(trash);
        }

        session.getDebtDao().delete(debt);

        getDataManager().notifyDataChanged();
    }

    /**
     * Includes finished debts, ordered by due date, with balances recomputed.
     */
    public final List<Debt> getAllDebts() {
        List<Debt> list = getDataManager().getDaoSession().getDebtDao().queryBuilder().
                orderAsc(DebtDao.Properties.Till).list();

        for (Debt debt : list) {
            updateTotals(debt);
        }
        return list;
    }
}
