/*
 * Pairs an account name and optional qualifier with an AccountProvider, and asks the provider for
 * the real Account only when the account or its id is first needed. A non-null result is stored
 * and reused by later calls.
 */
package com.fenladex.money.data.importer;

import com.fenladex.money.data.dao.Account;

import kotlin.jvm.internal.Intrinsics;

public final class AccountRef {
   private Account account;
   private String name;
   private String qualifier;
   private AccountProvider strategy;

   // Resolves the account through the strategy once, on first use.
   private final void resolveAccount() {
      if (this.account == null) {
         // The provider receives the qualifier, not the name.
         this.account = this.strategy.resolveAccount(this.qualifier);
      }

   }

   public final String getDisplayName() {
      // Uses the same format as the catalog's account key: "Cash" with qualifier "USD" gives "Cash
      // - USD".
      return this.qualifier != null ? this.name + " - " + this.qualifier : this.name;
   }

   public final Account getAccount() {
      this.resolveAccount();
      Account resolved = this.account;
      // If the provider returned null, this throws a NullPointerException. A null result is not
      // stored, so the next call asks the provider again.
      if (resolved == null) {
         Intrinsics.throwNpe();
      }

      return resolved;
   }

   public final Long getAccountId() {
      this.resolveAccount();
      Account resolved = this.account;
      if (resolved == null) {
         Intrinsics.throwNpe();
      }

      return resolved.getId();
   }

   public final String getName() {
      return this.name;
   }

   public final String getQualifier() {
      return this.qualifier;
   }

   public final AccountProvider getStrategy() {
      return this.strategy;
   }

   /**
    * A new strategy is only consulted while no account has been resolved yet.
    */
   public final void setStrategy(AccountProvider strategy) {
      Intrinsics.checkParameterIsNotNull(strategy, "<set-?>");
      this.strategy = strategy;
   }

   public AccountRef(String name, String qualifier, AccountProvider strategy) {
      super();
      Intrinsics.checkParameterIsNotNull(name, "name");
      Intrinsics.checkParameterIsNotNull(strategy, "strategy");
      this.name = name;
      this.qualifier = qualifier;
      this.strategy = strategy;
   }
}
