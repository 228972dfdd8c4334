/*
 * Looks up a subcategory id lazily from the subcategory's name and its parent category's id,
 * through a NameIdLookup, and keeps the result for later calls.
 */
package com.fenladex.money.data.importer;

import kotlin.jvm.internal.Intrinsics;

public final class SubcategoryRef {
   private Long id;
   /**
    * Kept apart from id so that a null result is also remembered, and the strategy is asked at
    * most once.
    */
   private boolean resolved;
   private CategoryRef parent;
   private String name;
   private NameIdLookup strategy;

   // Resolves the id once; a negative id from the strategy means there is none.
   public final Long getId() {
      if (!this.resolved) {
         // This resolves the parent category first; if the parent has no id, this throws a
         // NullPointerException.
         Long parentId = this.parent.getResolvedId();
         if (parentId == null) {
            Intrinsics.throwNpe();
         }

         long resolvedId = this.strategy.resolveId(this.name, parentId.longValue());
         // A result of -1 becomes null, and 0 or any positive id is kept.
         this.id = resolvedId < 0L ? null : Long.valueOf(resolvedId);
         this.resolved = true;
      }

      return this.id;
   }

   public SubcategoryRef(CategoryRef parent, String name, NameIdLookup strategy) {
      super();
      Intrinsics.checkParameterIsNotNull(parent, "parent");
      Intrinsics.checkParameterIsNotNull(name, "name");
      Intrinsics.checkParameterIsNotNull(strategy, "strategy");
      this.parent = parent;
      this.name = name;
      this.strategy = strategy;
   }
}
