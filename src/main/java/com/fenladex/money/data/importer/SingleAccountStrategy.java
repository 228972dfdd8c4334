/*
 * An AccountProvider that ignores the requested name and always returns the one account it holds,
 * so every AccountRef using it resolves to that account. setAccount affects later lookups only; an
 * AccountRef that has already resolved keeps the account it got.
 */
package com.fenladex.money.data.importer;

import com.fenladex.money.data.dao.Account;

import kotlin.jvm.internal.Intrinsics;

public final class SingleAccountStrategy extends AccountProvider {
   private Account account;

   @Override
   public Account resolveAccount(String name) {
      return this.account;
   }

   public final Account getAccount() {
      return this.account;
   }

   public final void setAccount(Account account) {
      Intrinsics.checkParameterIsNotNull(account, "<set-?>");
      this.account = account;
   }

   public SingleAccountStrategy(Account account) {
      super();
      Intrinsics.checkParameterIsNotNull(account, "account");
      this.account = account;
   }
}
