/*
 * An IdResolver that maps every type to the id of one held category and reports that same id as
 * the default. When the category has no id yet, resolveId throws a NullPointerException while
 * getDefaultId returns null.
 */
package com.fenladex.money.data.importer;

import com.fenladex.money.data.dao.Category;

import kotlin.jvm.internal.Intrinsics;

public final class SingleCategoryStrategy extends IdResolver {
   private Category category;

   @Override
   public long resolveId(int type) {
      Long id = this.category.getId();
      if (id == null) {
         Intrinsics.throwNpe();
      }

      return id.longValue();
   }

   @Override
   public Long getDefaultId() {
      return this.category.getId();
   }

   public final void setCategory(Category category) {
      Intrinsics.checkParameterIsNotNull(category, "<set-?>");
      this.category = category;
   }

   public SingleCategoryStrategy(Category category) {
      super();
      Intrinsics.checkParameterIsNotNull(category, "category");
      this.category = category;
   }
}
