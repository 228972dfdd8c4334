/*
 * Resolves an id per transaction type, with an optional nullable default id.
 */
package com.fenladex.money.data.importer;

public abstract class IdResolver {
    public abstract long resolveId(int transactionType);

    public abstract Long getDefaultId();
}
