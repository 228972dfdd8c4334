/*
 * Adds a TransactionPatternRepository to the shared transaction fields of AbstractFilterBuilder,
 * and its four terminal methods pass this builder to that repository: observe and fetch to the
 * create calls, observeRecent and fetchRecent to the update calls, each pair offered as an rx
 * Observable or a direct result.
 */
package com.fenladex.money.data.ledger.builder;

import com.fenladex.money.data.dao.TransactionPattern;
import com.fenladex.money.data.repository.TransactionPatternRepository;

/**
 * A fluent pattern builder to simplify transaction creation step
 */
public final class PatternBuilder extends AbstractFilterBuilder<PatternBuilder> {
    private final TransactionPatternRepository patternService;

    public PatternBuilder(TransactionPatternRepository parent) {
        patternService = parent;
    }

    public rx.Observable<TransactionPattern> observe() {
        return patternService.observeCreatedPattern(this);
    }

    public TransactionPattern fetch() {
        return patternService.createPattern(this);
    }

    public rx.Observable<TransactionPattern> observeRecent() {
        return patternService.observeUpdatedPattern(this);
    }

    public TransactionPattern fetchRecent() {
        return patternService.updatePattern(this);
    }
}
