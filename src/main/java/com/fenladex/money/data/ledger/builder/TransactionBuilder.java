/*
 * Fills the shared fields of AbstractFilterBuilder and passes itself to a TransactionManager:
 * observe and fetch go to the add calls, observeRecent and fetchRecent to the update calls. copy
 * makes a second builder bound to the same manager, with its own tag list.
 */
package com.fenladex.money.data.ledger.builder;

import com.fenladex.money.data.dao.Transaction;
import com.fenladex.money.data.repository.TransactionManager;

/**
 * A fluent pattern builder to simplify transaction creation step
 */
public final class TransactionBuilder extends AbstractFilterBuilder<TransactionBuilder> {
    private final TransactionManager transactionService;

    public TransactionBuilder(TransactionManager parent) {
        transactionService = parent;
    }

    public rx.Observable<Transaction> observe() {
        return transactionService.addAsync(this);
    }

    public Transaction fetch() {
        return transactionService.addTransaction(this);
    }

    public rx.Observable<Transaction> observeRecent() {
        return transactionService.updateAsync(this);
    }

    public Transaction fetchRecent() {
        return transactionService.updateTransaction(this);
    }

    /**
     * Create a copy of this Builder
     */
    public TransactionBuilder copy() {
        // The copy keeps the same TransactionManager, so its terminal methods reach the same
        // repository as this builder's.
        TransactionBuilder b = new TransactionBuilder(transactionService);
        b.setName(getRawName());
        // Uses the protected setters because setEntityId takes a Long, so a null entity ID carries
        // over as null, which withEntityId(long) could not express.
        b.setEntityId(getRawEntityId());
        b.setType(getRawType());
        // Date and CurrencyRate are assigned by reference, so the copy and this builder share
        // those objects.
        b.setDate(getRawDate());
        b.setSourceAccountId(getRawSourceAccountId());
        b.setAmount(getRawAmount());
        b.setCategoryId(getRawCategoryId());
        b.setSubcategoryId(getRawSubcategoryId());
        b.setDestAccountId(getRawDestAccountId());
        b.setDestAmount(getRawDestAmount());
        b.setComment(getRawComment());
        b.setCurrencyRate(getRawCurrencyRate());
        b.setRef(getRawRef());
        b.setGlobalId(getRawGlobalId());
        b.setSynced(getRawSynced());
        b.setStatus(getRawStatus());
        // Tag names are added into the copy's own list, so adding tags to either builder later
        // leaves the other's list unchanged.
        b.getRawTagNames().addAll(getRawTagNames());
        return b;
    }
}
