/*
 * Orders category references by name using String.compareTo, which makes the order case-sensitive
 * and based on character codes; one shared instance serves every sort.
 */
package com.fenladex.money.data.importer;

import java.util.Comparator;

final class CategoryNameComparator implements Comparator {
   public static final CategoryNameComparator INSTANCE;

   public final int compareCategories(CategoryRef a, CategoryRef b) {
      return a.getName().compareTo(b.getName());
   }

   @Override
   public int compare(Object first, Object second) {
      return this.compareCategories((CategoryRef)first, (CategoryRef)second);
   }

   static {
      CategoryNameComparator comparator = new CategoryNameComparator();
      INSTANCE = comparator;
   }
}
