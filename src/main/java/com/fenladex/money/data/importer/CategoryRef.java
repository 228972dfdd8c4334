/*
 * Represents one import category of a given type. It looks up its id through an IdResolver on
 * first request and keeps the result for later calls. It also holds a map of subcategory
 * references for callers to fill.
 */
package com.fenladex.money.data.importer;

import android.support.v4.util.ArrayMap;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class CategoryRef {
   private Long resolvedId;
   /**
    * Starts empty in the constructor and is filled only through the returned map.
    */
   private Map<String, SubcategoryRef> cache;
   private int type;
   private String name;
   private IdResolver strategy;

   public final Map<String, SubcategoryRef> getCache() {
      return this.cache;
   }

   public final Long getResolvedId() {
      if (this.resolvedId == null) {
         // Later calls return the stored id without asking the strategy.
         this.resolvedId = this.strategy.resolveId(this.type);
      }

      return this.resolvedId;
   }

   public final Long getDefaultId() {
      // Unlike getResolvedId, this asks the strategy on every call and stores nothing.
      return this.strategy.getDefaultId();
   }

   public final int getType() {
      return this.type;
   }

   public final String getName() {
      return this.name;
   }

   public final IdResolver getStrategy() {
      return this.strategy;
   }

   public final void setStrategy(IdResolver strategy) {
      Intrinsics.checkParameterIsNotNull(strategy, "<set-?>");
      this.strategy = strategy;
   }

   public CategoryRef(int type, String name, IdResolver strategy) {
      super();
      Intrinsics.checkParameterIsNotNull(name, "name");
      Intrinsics.checkParameterIsNotNull(strategy, "strategy");
      this.type = type;
      this.name = name;
      this.strategy = strategy;
      this.cache = (Map<String, SubcategoryRef>)(new ArrayMap<String, SubcategoryRef>());
   }
}
