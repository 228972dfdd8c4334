/*
 * Keeps transaction rows and their dependent records consistent in the DAO session. Writes go
 * through a TransactionBuilder. addTransaction inserts a row, links tags by name, derives a debt
 * ref from those tags and reschedules the alarm for planned rows. updateTransaction does the same
 * after comparing the old and new tag names, and also clears notes. Deletion removes tag links,
 * leaves a Trash row for synced rows and drops notes. Reads share one query builder for counting
 * and listing, with an optional in-memory filter and conversion into the main currency, while
 * search pages through comments by offset.
 */
package com.fenladex.money.data.repository;

import com.fenladex.money.data.DataManager;
import com.fenladex.money.data.MoneyAppPreferences;
import com.fenladex.money.data.dao.Account;
import com.fenladex.money.data.dao.Category;
import com.fenladex.money.data.dao.CurrencyRate;
import com.fenladex.money.data.dao.DaoSession;
import com.fenladex.money.data.dao.Debt;
import com.fenladex.money.data.dao.PatternTag;
import com.fenladex.money.data.dao.Subcategory;
import com.fenladex.money.data.dao.Tag;
import com.fenladex.money.data.dao.TagDao;
import com.fenladex.money.data.dao.Transaction;
import com.fenladex.money.data.dao.TransactionDao;
import com.fenladex.money.data.dao.TransactionPattern;
import com.fenladex.money.data.dao.TransactionTag;
import com.fenladex.money.data.dao.Trash;
import com.fenladex.money.data.filter.TransactionFilter;
import com.fenladex.money.data.model.TransactionQuery;
import com.fenladex.money.data.ledger.builder.TransactionBuilder;
import com.fenladex.money.data.ledger.builder.TransactionQueryBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * Shared persistence logic for transactions. Inserts, updates, deletes, copies and queries go
 * through the DAO session, and tags, debt references, notes and the reminder alarm are kept in
 * step with each change.
 */
public abstract class AbstractTransactionManager extends BackupBase {

    public AbstractTransactionManager(DataManager dataManager) {
        super(dataManager);
    }

    /**
     * Delegates to the currency rate repository; listTransactions treats a null result as no known
     * rate and keeps the original amount.
     */
    private CurrencyRate findRate(String from, String to) {
        return getDataManager().getCurrencyRateRepository().findRate(from, to);
    }

    /**
     * Creates number sample rows of the given operation type. Each gets a random category of that
     * type, a random account, a random date within the last year and an amount in [maxAmount,
     * 2*maxAmount). Nothing is created when there are no matching categories or no accounts, or
     * when number is zero or less.
     */
    private void generateTransactions(int operationType, int number, int maxAmount, Random random) {
        List categories = getDataManager().getCategoryRepository().loadCategoriesFiltered(operationType, false);
        if (!categories.isEmpty()) {
            List accounts = getDataManager().getAccountRepository().accountsFor(false, false, false);
            if (!accounts.isEmpty()) {
                Calendar calendar = Calendar.getInstance();
                while(number >0){
                    // The calendar is reset to now on each pass, so every date is today minus 0 to
                    // 364 days, with a random hour and the current minutes and seconds.
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    calendar.add(Calendar.DAY_OF_MONTH, -random.nextInt(365));
                    calendar.set(Calendar.HOUR_OF_DAY, random.nextInt(24));
                    Category category = (Category)categories.get(random.nextInt(categories.size()));
                    Account account = (Account)accounts.get(random.nextInt(accounts.size()));
                    // nextInt(maxAmount) returns 0 to maxAmount-1, so with maxAmount 1000 the
                    // amount falls between 1000 and 1999.
                    double amount = maxAmount + random.nextInt(maxAmount);


                    // Any operation type other than 0 is stored as type 1.
                    TransactionBuilder builder = getDataManager().getTransactionManager().newBuilder().withType(operationType == 0 ? 0 : 1).withDate(calendar.getTime()).withSourceAccountId(account.getId()).withAmount(amount).withCategoryId(category.getId());
                    List<Subcategory> subcategories = category.getSubcategories();
                    if (!subcategories.isEmpty()) {
                        // One extra slot leaves the transaction without a subcategory
                        int index = random.nextInt(subcategories.size()+1);
                        // With three subcategories the index runs 0 to 3, and only 3 falls through
                        // without setting one.
                        if (index < subcategories.size()) {
                            builder.withSubcategoryId(subcategories.get(index).getId());
                        }
                    }

                    // Each row goes through builder.fetch(), the same call createFromPattern uses
                    // to produce its transaction.
                    builder.fetch();
                    --number;
                }
            }
        }

    }

    /**
     * Removes every note whose reference equals the one the note repository builds for this
     * transaction.
     */
    private void deleteTransactionNotes(Transaction transaction) {
        NoteRepository noteRepository = getDataManager().getNoteRepository();
        noteRepository.deleteNotesByRef(noteRepository.transactionRef(transaction));
    }

    /**
     * Links the transaction to the tag with exactly this name. The tag is created when none
     * exists; otherwise its updated time is refreshed. The transaction must already be inserted,
     * since its id is written into the link.
     */
    private void addTag(Transaction transaction, String tagName) {
        DaoSession daoSession = getDataManager().getDaoSession();
        Tag tag;
        // limit(1) takes the first match if several tags share the name.
        List list = daoSession.getTagDao().queryBuilder().where(TagDao.Properties.Name.eq(tagName), new de.greenrobot.dao.query.WhereCondition[0]).limit(1).list();
        if (list != null && !list.isEmpty()) {
            tag = (Tag)list.get(0);
            tag.setUpdated(new Date(System.currentTimeMillis()));
            daoSession.update(tag);
        } else {
            tag = new Tag();
            tag.setName(tagName);
            tag.setUpdated(new Date(System.currentTimeMillis()));
            daoSession.insert(tag);
        }

        // The tag is inserted or updated before the link is built, so the link can refer to its
        // generated id.
        TransactionTag tt = new TransactionTag();
        tt.setTag(tag);
        tt.setTransactionId(transaction.getId());
        daoSession.insert(tt);

    }

    /**
     * One addTag call per name, in list order; an empty list adds nothing.
     */
    private void addTags(Transaction transaction, List<String> tagList) {
        for (String tagName : tagList) {
            addTag(transaction, tagName);
        }

    }

    /**
     * Copies every editable field from the builder onto the entity, so null builder values clear
     * the stored ones. Type and id are not touched, which means updateTransaction cannot change a
     * transaction's type.
     */
    private void applyBuilder(TransactionBuilder builder, Transaction transaction) {
        transaction.setDate(builder.getDate());
        transaction.setSourceAccountId(builder.getSourceAccountId());
        transaction.setAmount(builder.getAmount());
        transaction.setCategoryId(builder.getCategoryId());
        transaction.setSubcategoryId(builder.getSubcategoryId());
        transaction.setDestAccountId(builder.getDestAccountId());
        transaction.setDestAmount(builder.getDestAmount());
        transaction.setComment(builder.getComment());
        transaction.setRef(builder.getRef());
        transaction.setStatus(builder.getStatus());
        transaction.setGlobalId(builder.getGlobalId());
        transaction.setSynced(builder.getSynced());
    }

    /**
     * Only a status of 1 (planned) reschedules the reminder alarm.
     */
    private void rescheduleIfPlanned(Transaction transaction) {
        if (transaction.getStatus() == 1) {
            getApp().getScheduler().reschedule();
        }

    }

    /**
     * Builds the criteria shared by count and listTransactions. Each non-null criterion is added,
     * and a status criterion is always added. When both are set, the excluded status wins over the
     * exact status, which is 0 unless set.
     */
    private de.greenrobot.dao.query.QueryBuilder<Transaction> buildQuery(TransactionQueryBuilder builder) {
        de.greenrobot.dao.query.QueryBuilder<Transaction> queryBuilder = getDataManager().getDaoSession().getTransactionDao().queryBuilder();
        if (builder.getAccountId() != null) {
            // Either side of a transfer matches the account
            queryBuilder.whereOr(
                    TransactionDao.Properties.SourceAccountId.eq(builder.getAccountId()),
                    TransactionDao.Properties.DestAccountId.eq(builder.getAccountId()), new de.greenrobot.dao.query.WhereCondition[0]
            );
        }

        if (builder.getCategoryId() != null) {
            queryBuilder.where(TransactionDao.Properties.CategoryId.eq(builder.getCategoryId()), new de.greenrobot.dao.query.WhereCondition[0]);
        }

        if (builder.getSubcategoryId() != null) {
            queryBuilder.where(TransactionDao.Properties.SubcategoryId.eq(builder.getSubcategoryId()), new de.greenrobot.dao.query.WhereCondition[0]);
        }

        // Both date bounds are inclusive: fromDate uses ge and toDate uses le.
        if (builder.getFromDate() != null) {
            queryBuilder.where(TransactionDao.Properties.Date.ge(builder.getFromDate()), new de.greenrobot.dao.query.WhereCondition[0]);
        }

        if (builder.getToDate() != null) {
            queryBuilder.where(TransactionDao.Properties.Date.le(builder.getToDate()), new de.greenrobot.dao.query.WhereCondition[0]);
        }

        if (builder.getRef() != null) {
            queryBuilder.where(TransactionDao.Properties.Ref.eq(builder.getRef()), new de.greenrobot.dao.query.WhereCondition[0]);
        }

        if (builder.getExcludedStatus() != null) {
            queryBuilder.where(TransactionDao.Properties.Status.notEq(builder.getExcludedStatus()), new de.greenrobot.dao.query.WhereCondition[0]);
        } else {
            queryBuilder.where(TransactionDao.Properties.Status.eq(builder.getStatus()), new de.greenrobot.dao.query.WhereCondition[0]);
        }

        // The limit is applied in SQL, before listTransactions runs its in-memory filter.
        if (builder.getLimit() != null) {
            queryBuilder.limit(builder.getLimit());
        }

        return queryBuilder;
    }

    /**
     * Sets or clears a "debt_<id>" ref from the transaction's tag names; type 2 rows are left
     * alone. With tags "food" (no debt) and "loan" (one debt, id 7), the ref becomes "debt_7".
     * When tags exist but none names exactly one debt, the ref is left as it was.
     */
    private void updateDebtRef(Transaction transaction) {
        if (transaction.getType() != 2) {
            DebtRepository debtRepository = getDataManager().getDebtRepository();
            if (!transaction.getTags().isEmpty()) {
                List<TransactionTag> tags = transaction.getTags();
                List<String> names = new ArrayList<>(tags.size());
                for (TransactionTag tag : tags) {
                    names.add(tag.getTag().getName());
                }

                List<List> debtLists = new ArrayList<>(names.size());
                for (String name : names) {
                    debtLists.add(debtRepository.findDebtsByName(name));
                }

                // Only tags that point to exactly one debt are taken into account
                List<List> singleDebtLists = new ArrayList<>();
                for (List debts : debtLists) {
                    if (debts.size() == 1) {
                        singleDebtLists.add(debts);
                    }
                }

                // firstOrNull picks the first tag, in the transaction's tag order, that maps to a
                // single debt; later matches are ignored.
                List debts = kotlin.collections.CollectionsKt.firstOrNull(singleDebtLists);
                Debt debt = debts != null ? (Debt) debts.get(0) : null;
                if (debt != null) {
                    // The ref is saved right away, because addTransaction and updateTransaction
                    // have already written the row by the time this runs.
                    transaction.setRef(String.format("debt_%d", debt.getId()));
                    DaoSession daoSession = getDataManager().getDaoSession();
                    daoSession.update(transaction);
                }
            } else if (transaction.getTags().isEmpty()) {
                String ref = transaction.getRef();
                boolean isDebtRef = ref != null && ref.startsWith("debt_");
                if (isDebtRef) {
                    transaction.setRef(null);
                    DaoSession daoSession = getDataManager().getDaoSession();
                    daoSession.update(transaction);
                }
            }

        }
    }

    /**
     * The order matters. The insert must come first because addTag reads the generated id. The
     * debt ref is set after the tags because it reads them, and the alarm is rescheduled last. The
     * type is set only here, so it is fixed from creation on.
     */
    public final Transaction addTransaction(TransactionBuilder builder) {

        Transaction transaction = new Transaction();
        transaction.setType(builder.getType());
        applyBuilder(builder, transaction);
        DaoSession daoSession = getDataManager().getDaoSession();
        daoSession.insert(transaction);
        addTags(transaction, builder.getTagNames());
        updateDebtRef(transaction);
        rescheduleIfPlanned(transaction);
        return transaction;
    }

    /**
     * Inserts 4000 rows of type 0 with amounts 1000 to 1999, then 200 rows of type 1 with amounts
     * 20000 to 39999. Each batch runs in its own DAO transaction, so the first batch stays
     * committed if the second fails.
     */
    public final void generateRandomTransactions() {
        final Random random = new Random();
        getDataManager().getDaoSession().runInTx(new Runnable()  {
            @Override
            public final void run() {
                AbstractTransactionManager.generateTransactionsFor(AbstractTransactionManager.this, 0, 4000, 1000, random);
            }
        });
        getDataManager().getDaoSession().runInTx(new Runnable()  {
            @Override
            public final void run() {
                AbstractTransactionManager.generateTransactionsFor(AbstractTransactionManager.this,1, 200, 20000, random);
            }
        });
    }

    /**
     * Tag links are deleted before the row, and the Tag rows themselves stay. The notes step runs
     * last and uses the in-memory object.
     */
    public final void deleteTransaction(long id) {
        DaoSession daoSession = getDataManager().getDaoSession();
        Transaction transaction = daoSession.getTransactionDao().load(id);
        for (TransactionTag tt : transaction.getTags()) {
            daoSession.delete(tt);
        }

        if (transaction.getGlobalId() != null) {
            // Synced transactions leave a trash record behind
            Trash trash = new Trash();
            trash.setType(4);
            trash.setGlobalId(transaction.getGlobalId());
            daoSession.insert(trash);
        }

        daoSession.delete(transaction);
        deleteTransactionNotes(transaction);
    }

    /**
     * Loads one page of rows whose comment matches getText() under SQL LIKE, newest first, into
     * the query object and advances its offset. getText() is passed as the pattern unchanged, so
     * any wildcards must already be in it.
     */
    public final TransactionQuery search(TransactionQuery transactionSearch) {
        de.greenrobot.dao.query.QueryBuilder queryBuilder = getDataManager().getDaoSession().getTransactionDao().queryBuilder();
        queryBuilder.where(TransactionDao.Properties.Comment.like(transactionSearch.getText()), new de.greenrobot.dao.query.WhereCondition[0]);
        queryBuilder.offset(transactionSearch.getOffset());
        queryBuilder.limit(transactionSearch.getPageSize());
        queryBuilder.orderDesc(new de.greenrobot.dao.Property[]{TransactionDao.Properties.Date});

        // Results are cleared first, so the list holds only the current page, not earlier ones.
        transactionSearch.getResults().clear();
        List<Transaction> results = transactionSearch.getResults();
        results.addAll(queryBuilder.list());
        // A short page means there is nothing more to load
        if (transactionSearch.getResults().size()< transactionSearch.getPageSize()) {
            transactionSearch.setHasMore(false);
        } else {
            // With a page size of 20, a full page of 20 moves the offset from 0 to 20; a page of 7
            // sets hasMore to false and leaves the offset as it was.
            transactionSearch.setHasMore(true);
            transactionSearch.setOffset(transactionSearch.getOffset() + transactionSearch.getResults().size());
        }

        return transactionSearch;
    }

    /**
     * The copy is inserted first so its id exists for the new tag links. Links reuse the same tag
     * ids, so no tag rows are created. No debt ref, note or alarm step runs here.
     */
    public final Transaction copyTransaction(long id) {
        DaoSession daoSession = getDataManager().getDaoSession();
        Transaction transaction = daoSession.getTransactionDao().load(id);
        Transaction newTransaction = transaction.copy();
        daoSession.insert(newTransaction);

        for (TransactionTag tag : transaction.getTags()) {
            TransactionTag newTag = new TransactionTag();
            newTag.setTagId(tag.getTagId());
            newTag.setTransactionId(newTransaction.getId());
            daoSession.insert(newTag);
        }

        return newTransaction;
    }

    /**
     * Builds a new transaction dated now from the stored pattern, with the amount passed in, and
     * copies the pattern's tags by name. Status is not set here, so it keeps whatever value the
     * builder starts with.
     */
    public final Transaction createFromPattern(long patternId, double amount) {
        DaoSession daoSession = getDataManager().getDaoSession();
        TransactionPattern pattern = daoSession.getTransactionPatternDao().load(patternId);
        TransactionBuilder builder = getDataManager().getTransactionManager().newBuilder().withDate(new Date(System.currentTimeMillis())).withSourceAccountId(pattern.getSourceAccountId()).withComment(pattern.getComment()).withType(pattern.getType()).withAmount(amount).withCategoryId(pattern.getCategoryId()).withSubcategoryId(pattern.getSubcategoryId()).withDestAccountId(pattern.getDestAccountId()).withDestAmount(pattern.getDestAmount());

        for (PatternTag tag : pattern.getTags()) {
            String name = tag.getTag().getName();
            builder.addTagName(name);
        }

        return builder.fetch();
    }

    /**
     * Loads the row by the builder's entity id and overwrites it from the builder. It then
     * reconciles tags, debt ref, alarm and notes, in that order.
     */
    public final Transaction updateTransaction(TransactionBuilder builder) {
        long id = builder.getEntityId();
        DaoSession daoSession = getDataManager().getDaoSession();
        Transaction transaction = daoSession.getTransactionDao().load(id);
        // A builder without a global id keeps the stored one and is marked as not synced, so an
        // edited row keeps its sync identity.
        if (builder.getGlobalId() == null && transaction.getGlobalId() != null) {
            builder.withGlobalId(transaction.getGlobalId()).withSynced(false);
        }

        applyBuilder(builder, transaction);
        daoSession.update(transaction);
        // Tags already present are kept, the others are removed; what remains in the builder is added
        for (TransactionTag it : transaction.getTags()) {
            String name = it.getTag().getName();
            // With old tags {a, b} and builder names {b, c}, link a is deleted, b is removed from
            // the builder's list and only c is added. The builder's tag list is changed in place.
            if (builder.getTagNames().contains(name)) {
                builder.getTagNames().remove(name);
            } else {
                daoSession.delete(it);
            }
        }

        List<String> tagsToAdd = builder.getTagNames();
        addTags(transaction, tagsToAdd);
        // The cached tag list is reset and reloaded so that updateDebtRef sees the links just
        // added and deleted.
        transaction.resetTags();
        transaction.getTags();
        updateDebtRef(transaction);
        rescheduleIfPlanned(transaction);
        // Status 2 keeps the transaction's notes.
        if (transaction.getStatus() != 2) {
            deleteTransactionNotes(transaction);
        }

        return transaction;
    }

    /**
     * Stores accountId as the last account and categoryId as the last category. A null categoryId
     * keeps the previous category.
     */
    protected final void saveLastAccountAndCategory(long accountId, Long categoryId) {
        MoneyAppPreferences settings = getPreferences();
        settings.setLastAccountId(accountId);
        if (categoryId != null) {
            settings.setLastCategoryId(categoryId.longValue());
        }

    }

    /**
     * Static bridge used by the Runnables in generateRandomTransactions; any exception from the
     * generator is rethrown wrapped in a RuntimeException.
     */
    public static final void generateTransactionsFor(AbstractTransactionManager manager, int type, int number, int maxAmount, Random random) {
        try {
            manager.generateTransactions(type, number, maxAmount, random);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public final Transaction getTransaction(long id) {
        return getDataManager().getDaoSession().getTransactionDao().load(id);
    }

    /**
     * Counts with the same criteria as listTransactions, including the limit. The count is taken
     * before any in-memory filter, so it can differ from the list size when a filter is set.
     */
    public final long count(TransactionQueryBuilder builder) {
        return buildQuery(builder).count();
    }

    /**
     * Runs the shared query newest first, then narrows the result in memory with the builder's
     * filter if one is set. With a limit of 50 and a filter that passes 10 of those rows, 10 rows
     * come back.
     */
    public final List<Transaction> listTransactions(TransactionQueryBuilder builder) {
        de.greenrobot.dao.query.QueryBuilder<Transaction> queryBuilder = buildQuery(builder);
        queryBuilder.orderDesc(new de.greenrobot.dao.Property[]{TransactionDao.Properties.Date});
        List<Transaction> transactions = queryBuilder.list();
        if (builder.getFilter() != null) {
            List<Transaction> list = new ArrayList<>();
            for (Transaction t : transactions) {
                TransactionFilter filter = builder.getFilter();
                if (filter.matches(t)) {
                    list.add(t);
                }
            }
            transactions = list;
        }

        if (builder.isMainCurrencyAmounts()) {
            // Converts the amounts into the main currency where a rate is known
            String mainCurrency = getPreferences().getMainCurrencyCode();

            // Every row gets an amount in the main currency. When the currencies match or no rate
            // is found, that amount is the original one. For type 2 rows with a dest amount, the
            // dest account's amount is converted the same way.
            for (Transaction result : transactions) {
                String currencyCode = result.getSourceAccount().getCurrencyCode();
                double amount = result.getAmount();
                CurrencyRate rate;

                if (!Objects.equals(currencyCode, mainCurrency)) {
                    rate = findRate(currencyCode, mainCurrency);
                    if (rate != null) {
                        amount = rate.convertTo(amount, mainCurrency);
                    }
                }

                result.setAmountInMainCurrency(amount);
                if (result.getType() == 2 && result.getDestAmount() != null) {
                    String destCurrencyCode = result.getDestAccount().getCurrencyCode();
                    double destAmount = result.getDestAmount();
                    if (!Objects.equals(destCurrencyCode, mainCurrency)) {
                        CurrencyRate destRate = findRate(destCurrencyCode, mainCurrency);
                        if (destRate != null) {
                            destAmount = destRate.convertTo(destAmount, mainCurrency);
                        }
                    }

                    result.setDestAmountInMainCurrency(destAmount);
                }
            }
        }

        return transactions;
    }
}
