/*
 * Resolves every name and parent id to the id of one fixed subcategory. When that subcategory is
 * null it returns -1, which SubcategoryRef turns into a null id.
 */
package com.fenladex.money.data.importer;

import com.fenladex.money.data.dao.Subcategory;

import kotlin.jvm.internal.Intrinsics;

public final class SubcategoryIdResolver extends NameIdLookup {
   private final Subcategory subcategory;

   @Override
   public long resolveId(String name, long parentId) {
      Intrinsics.checkParameterIsNotNull(name, "name");
      return this.subcategory == null ? -1L : this.subcategory.getId();
   }

   public SubcategoryIdResolver(Subcategory subcategory) {
      this.subcategory = subcategory;
   }
}
