/*
 * Public entry point for transaction work, wrapping each AbstractTransactionManager operation in
 * an Observable. Each async method defines a task class whose invoke casts its argument to a
 * Subscriber and runs the operation synchronously inside subscribe, then passes the task to
 * createObservable. The write tasks call notifyDataChanged after the change; the read tasks do
 * not. toBuilder and newBuilder create TransactionBuilder instances bound to this manager, and
 * these feed addAsync and updateAsync.
 */
package com.fenladex.money.data.repository;

import com.fenladex.money.data.DataManager;
import com.fenladex.money.data.dao.Transaction;
import com.fenladex.money.data.dao.TransactionTag;
import com.fenladex.money.data.model.TransactionQuery;
import com.fenladex.money.data.ledger.builder.TransactionBuilder;
import com.fenladex.money.data.ledger.builder.TransactionQueryBuilder;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import rx.Observable;
import rx.Subscriber;

public final class TransactionManager extends AbstractTransactionManager {

    public TransactionManager(DataManager dataManager) {
        super(dataManager);
    }

    // Default-argument entry point: bit 2 of defaultsMask selects the default for viaMicrocashIntegration
    public static Observable<Unit> deleteTransaction(TransactionManager manager, long transactionId, boolean viaMicrocashIntegration, int defaultsMask, Object marker) {
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: deleteTransaction");
        } else {
            if ((defaultsMask & 2) != 0) {
                viaMicrocashIntegration = true;
            }

            return manager.deleteTransaction(transactionId, viaMicrocashIntegration);
        }
    }

    /**
     * Copies every stored field, the entity id and the tag names into a fresh builder.
     * updateTransaction loads the row by the entity id, so a builder from here edits the same row.
     * The type is copied, but updateTransaction does not apply it.
     */
    public final TransactionBuilder toBuilder(Transaction t) {
        TransactionBuilder result = (new TransactionBuilder(this)).withEntityId(t.getId().longValue()).withType(t.getType());
        result = result.withDate(t.getDate()).withComment(t.getComment()).withSourceAccountId(t.getSourceAccountId()).withAmount(t.getAmount()).withCategoryId(t.getCategoryId()).withSubcategoryId(t.getSubcategoryId()).withDestAccountId(t.getDestAccountId()).withDestAmount(t.getDestAmount()).withRef(t.getRef()).withStatus(t.getStatus()).withGlobalId(t.getGlobalId()).withSynced(t.getSynced());

        for (TransactionTag tag : t.getTags()) {
            String name = tag.getTag().getName();
            result.addTagName(name);
        }

        return result;
    }

    public final Observable<Transaction> addAsync(final TransactionBuilder builder) {
        // Each task class extends Lambda with arity 1, matching Function1, so createObservable can
        // invoke it with a subscriber.
        final class AddTransactionTask extends Lambda implements Function1 {
            AddTransactionTask() {
                super(1);
            }

            @Override
            public Object invoke(Object subscriber) {
                this.subscribe((Subscriber)subscriber);
                return Unit.INSTANCE;
            }

            /**
             * Emits one value with onNext once the insert, the preference update and the change
             * notification are done.
             */
            public final void subscribe(Subscriber<? super Transaction> s) {
                Transaction transaction = addTransaction(builder);
                // Runs after the insert, so the preferences are only updated once the row exists.
                saveLastAccountAndCategory(builder.getSourceAccountId(), builder.getCategoryId());
                getDataManager().notifyDataChanged();
                s.onNext(transaction);
            }
        }

        return createObservable(new AddTransactionTask());
    }


    public final Observable<Transaction> createFromPatternAsync(final long id, final double amount) {
        final class CreateFromPatternTask extends Lambda implements Function1 {
            CreateFromPatternTask() {
                super(1);
            }

            @Override
            public Object invoke(Object subscriber) {
                this.subscribe((Subscriber)subscriber);
                return Unit.INSTANCE;
            }

            /**
             * Unlike addAsync, this task does not save the last account and category.
             */
            public final void subscribe(Subscriber<? super Transaction> s) {
                Transaction transaction = createFromPattern(id, amount);
                getDataManager().notifyDataChanged();
                s.onNext(transaction);
            }
        }

        return createObservable(new CreateFromPatternTask());
    }


    public final TransactionQueryBuilder newQueryBuilder() {
        return new TransactionQueryBuilder(this);
    }

    public final Observable<List<Transaction>> listTransactionsAsync(final TransactionQueryBuilder builder) {
        final class ListTransactionsTask extends Lambda implements Function1 {
            ListTransactionsTask() {
                super(1);
            }

            @Override
            public Object invoke(Object subscriber) {
                this.subscribe((Subscriber)subscriber);
                return Unit.INSTANCE;
            }

            /**
             * Read-only: the list is emitted without notifying data change listeners.
             */
            public final void subscribe(Subscriber<? super List<Transaction>> s) {
                s.onNext(listTransactions(builder));
            }
        }

        return createObservable(new ListTransactionsTask());
    }

    public final Observable<Transaction> copyAsync(final long id) {
        final class CopyTransactionTask extends Lambda implements Function1 {
            CopyTransactionTask() {
                super(1);
            }

            @Override
            public Object invoke(Object subscriber) {
                this.subscribe((Subscriber)subscriber);
                return Unit.INSTANCE;
            }

            /**
             * Listeners are notified only after the copy and its tag links have been inserted.
             */
            public final void subscribe(Subscriber<? super Transaction> s) {
                Transaction transaction = copyTransaction(id);
                getDataManager().notifyDataChanged();
                s.onNext(transaction);
            }
        }

        return createObservable(new CopyTransactionTask());
    }


    public final Observable<TransactionQuery> searchAsync(final TransactionQuery transactionSearch) {
        final class SearchTransactionsTask extends Lambda implements Function1 {
            SearchTransactionsTask() {
                super(1);
            }

            @Override
            public Object invoke(Object subscriber) {
                this.subscribe((Subscriber)subscriber);
                return Unit.INSTANCE;
            }

            /**
             * The same TransactionQuery object is emitted with its results, hasMore and offset
             * updated, so passing it in again loads the next page.
             */
            public final void subscribe(Subscriber<? super TransactionQuery> s) {
                s.onNext(search(transactionSearch));
            }
        }

        return createObservable(new SearchTransactionsTask());
    }

    public final Observable<Unit> generateRandomAsync() {
        final class GenerateRandomTransactionsTask extends Lambda implements Function1 {
            GenerateRandomTransactionsTask() {
                super(1);
            }

            @Override
            public Object invoke(Object subscriber) {
                this.subscribe((Subscriber)subscriber);
                return Unit.INSTANCE;
            }

            /**
             * No value is emitted; subscribers only see the change through notifyDataChanged.
             */
            public final void subscribe(Subscriber<? super Unit> s) {
                generateRandomTransactions();
                getDataManager().notifyDataChanged();
            }
        }

        return createObservable(new GenerateRandomTransactionsTask());
    }

    public final Observable<Transaction> getAsync(final long id) {
        final class GetTransactionTask extends Lambda implements Function1 {
            GetTransactionTask() {
                super(1);
            }

            @Override
            public Object invoke(Object subscriber) {
                this.subscribe((Subscriber)subscriber);
                return Unit.INSTANCE;
            }

            /**
             * Emits whatever the DAO load returns for this id.
             */
            public final void subscribe(Subscriber<? super Transaction> s) {
                s.onNext(getTransaction(id));
            }
        }

        return createObservable(new GetTransactionTask());
    }


    /**
     * Deletes the row, its tag links and its notes, and leaves a Trash row when the row had a
     * global id. Listeners are notified only when viaMicrocashIntegration is true, and no value is
     * emitted.
     */
    public final Observable<Unit> deleteTransaction(final long transactionId, final boolean viaMicrocashIntegration) {
        final class DeleteTransactionTask extends Lambda implements Function1 {
            DeleteTransactionTask() {
                super(1);
            }

            @Override
            public Object invoke(Object subscriber) {
                this.subscribe((Subscriber)subscriber);
                return Unit.INSTANCE;
            }

            public final void subscribe(Subscriber<? super Unit> s) {
                deleteTransaction(transactionId);
                if (viaMicrocashIntegration) {
                    getDataManager().notifyDataChanged();
                }

            }
        }

        return createObservable(new DeleteTransactionTask());
    }

    public final Observable<Transaction> updateAsync(final TransactionBuilder builder) {
        final class UpdateTransactionTask extends Lambda implements Function1 {
            UpdateTransactionTask() {
                super(1);
            }

            @Override
            public Object invoke(Object subscriber) {
                this.subscribe((Subscriber)subscriber);
                return Unit.INSTANCE;
            }

            /**
             * The builder must carry an entity id, as one from toBuilder does, because
             * updateTransaction loads the row by it.
             */
            public final void subscribe(Subscriber<? super Transaction> s) {
                Transaction transaction = updateTransaction(builder);
                getDataManager().notifyDataChanged();
                s.onNext(transaction);
            }
        }

        return createObservable(new UpdateTransactionTask());
    }

    /**
     * Returns a builder bound to this manager with no fields set. Unlike toBuilder, it sets no
     * entity id, so it suits addAsync rather than updateAsync.
     */
    public final TransactionBuilder newBuilder() {
        return new TransactionBuilder(this);
    }
}
