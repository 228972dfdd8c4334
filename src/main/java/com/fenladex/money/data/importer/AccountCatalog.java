/*
 * Keeps the account and category references found during an import, each stored under a string
 * key. An account's key is built from its name and optional qualifier, and a category's key from
 * its name and its expense or income flag. The put and get methods build keys with the same two
 * helpers, so a lookup finds a ref only when it passes the same name and the same qualifier or
 * flag used to store it. The four counters are plain values that callers set and read; nothing
 * here ties them to the map contents. The sorted views are new lists ordered by name through the
 * shared comparators.
 */
package com.fenladex.money.data.importer;

import android.support.v4.util.ArrayMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AccountCatalog {
   public static final AccountCatalog.AccountCatalogCompanion Companion = new AccountCatalog.AccountCatalogCompanion(null);
   private static final Comparator<AccountRef> ACCOUNT_ORDER;
   private static final Comparator<CategoryRef> CATEGORY_ORDER;
   /**
    * A later putAccount with the same key replaces the earlier ref.
    */
   private final ArrayMap<String, AccountRef> accountsByKey;
   /**
    * Because the key carries the expense or income flag, an expense category and an income
    * category can share a name without replacing each other.
    */
   private final ArrayMap<String, CategoryRef> categoriesByKey;
   /**
    * Only setAccountCount changes this, and likewise for the other three counters; they are not
    * counted from the maps.
    */
   private int accountCount;
   private int categoryCount;
   private int lineCount;
   private int badLineCount;

   private final String accountKey(String accountName, String qualifier) {
      // For example, name "Cash" with qualifier "USD" gives "Cash - USD", and a null qualifier
      // gives just "Cash".
      return qualifier != null ? accountName + " - " + qualifier : accountName;
   }

   // Expense and income categories with the same name are kept apart by a '-' or '+' suffix.
   private final String categoryKey(String categoryName, boolean expense) {
      // For example, "Food" as an expense gives "Food-" and as an income gives "Food+".
      return categoryName + (expense ? '-' : '+');
   }

   public final int getAccountCount() {
      return this.accountCount;
   }

   /**
    * Matches on name alone and ignores the qualifier. If several refs share the name, the first
    * one in the map's iteration order is returned. Returns null when nothing matches. The scan is
    * linear in the number of stored accounts.
    */
   public final AccountRef findAccountByName(String accountName) {
      Intrinsics.checkParameterIsNotNull(accountName, "accountName");
      Iterator<AccountRef> iterator = this.accountsByKey.values().iterator();

      AccountRef found;
      do {
         if (!iterator.hasNext()) {
            found = null;
            break;
         }

         found = iterator.next();
      } while(!Intrinsics.areEqual(found.getName(), accountName));

      return found;
   }

   /**
    * The qualifier must be the one given to putAccount; a null qualifier looks up the bare-name
    * key.
    */
   public final AccountRef getAccount(String accountName, String qualifier) {
      Intrinsics.checkParameterIsNotNull(accountName, "accountName");
      String key = this.accountKey(accountName, qualifier);
      return this.accountsByKey.get(key);
   }

   public final CategoryRef getCategory(String categoryName, boolean expense) {
      Intrinsics.checkParameterIsNotNull(categoryName, "categoryName");
      String key = this.categoryKey(categoryName, expense);
      return this.categoriesByKey.get(key);
   }

   public final void setAccountCount(int accountCount) {
      this.accountCount = accountCount;
   }

   public final void putAccount(String accountName, String qualifier, AccountRef account) {
      Intrinsics.checkParameterIsNotNull(accountName, "accountName");
      Intrinsics.checkParameterIsNotNull(account, "account");
      this.accountsByKey.put(this.accountKey(accountName, qualifier), account);
   }

   public final void putCategory(String categoryName, boolean expense, CategoryRef category) {
      Intrinsics.checkParameterIsNotNull(categoryName, "categoryName");
      Intrinsics.checkParameterIsNotNull(category, "category");
      this.categoriesByKey.put(this.categoryKey(categoryName, expense), category);
   }

   public final int getCategoryCount() {
      return this.categoryCount;
   }

   public final void setCategoryCount(int categoryCount) {
      this.categoryCount = categoryCount;
   }

   public final int getLineCount() {
      return this.lineCount;
   }

   public final void setLineCount(int lineCount) {
      this.lineCount = lineCount;
   }

   public final int getBadLineCount() {
      return this.badLineCount;
   }

   public final void setBadLineCount(int badLineCount) {
      this.badLineCount = badLineCount;
   }

   public final List<AccountRef> getSortedAccounts() {
      // Copies the values into a new list, so callers can sort or change it without touching the
      // map. Collections.sort is stable, so refs with equal names keep their iteration order.
      List<AccountRef> accounts = new ArrayList<AccountRef>(this.accountsByKey.values());
      Collections.sort(accounts, AccountCatalog.AccountCatalogCompanion.accountOrderOf(Companion));
      return accounts;
   }

   /**
    * Builds a new list of the categories whose type equals the argument, sorted by name. Returns
    * an empty list when none match.
    */
   public final List<CategoryRef> getCategoriesOfType(int type) {
      ArrayMap<String, CategoryRef> categories = this.categoriesByKey;

      Collection<CategoryRef> matching = new ArrayList<CategoryRef>();
      Iterator<CategoryRef> iterator = categories.values().iterator();

      while(iterator.hasNext()) {
         CategoryRef category = iterator.next();
         if (category.getType() == type) {
            matching.add(category);
         }
      }

      List<CategoryRef> result = (List<CategoryRef>)matching;
      Collections.sort(result, AccountCatalog.AccountCatalogCompanion.categoryOrderOf(Companion));
      return result;
   }

   public AccountCatalog() {
      this.accountsByKey = new ArrayMap<>();
      this.categoriesByKey = new ArrayMap<>();
   }

   public static final Comparator access$getACCOUNT_ORDER$cp() {
      return ACCOUNT_ORDER;
   }

   public static final Comparator access$getCATEGORY_ORDER$cp() {
      return CATEGORY_ORDER;
   }

   static {
      // Both comparators order refs by name with String.compareTo.
      ACCOUNT_ORDER = AccountNameComparator.INSTANCE;
      CATEGORY_ORDER = CategoryNameComparator.INSTANCE;
   }

   public static final class AccountCatalogCompanion {
      private final Comparator<AccountRef> getAccountOrder() {
         return AccountCatalog.access$getACCOUNT_ORDER$cp();
      }

      private final Comparator<CategoryRef> getCategoryOrder() {
         return AccountCatalog.access$getCATEGORY_ORDER$cp();
      }

      private AccountCatalogCompanion() {
      }

      public AccountCatalogCompanion(DefaultConstructorMarker marker) {
         this();
      }

      public static final Comparator accountOrderOf(AccountCatalog.AccountCatalogCompanion companion) {
         return companion.getAccountOrder();
      }

      public static final Comparator categoryOrderOf(AccountCatalog.AccountCatalogCompanion companion) {
         return companion.getCategoryOrder();
      }
   }
}
