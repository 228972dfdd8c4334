/*
 * Orders account references by name using String.compareTo, which makes the order case-sensitive
 * and based on character codes; one shared instance serves every sort.
 */
package com.fenladex.money.data.importer;

import java.util.Comparator;

final class AccountNameComparator implements Comparator {
   public static final AccountNameComparator INSTANCE;

   public final int compareAccounts(AccountRef a, AccountRef b) {
      return a.getName().compareTo(b.getName());
   }

   @Override
   public int compare(Object first, Object second) {
      return this.compareAccounts((AccountRef)first, (AccountRef)second);
   }

   static {
      AccountNameComparator comparator = new AccountNameComparator();
      INSTANCE = comparator;
   }
}
