/*
 * Supplies the account an import should use for a currency code.
 */
package com.fenladex.money.data.importer;

import com.fenladex.money.data.dao.Account;

public abstract class AccountProvider {
    public abstract Account resolveAccount(String currency);
}
