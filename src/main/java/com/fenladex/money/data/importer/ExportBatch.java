/*
 * Holds what ExportProcessor.process returns: a total count and a list of items that each pair a
 * label with an integer. The list is created once and handed out by getItems for callers to fill;
 * it has no setter, so it is never replaced.
 */
package com.fenladex.money.data.importer;

import java.util.ArrayList;
import java.util.List;

public final class ExportBatch {
   private int total;
   private final List<ExportItem> items = new ArrayList<ExportItem>();

   public final int getTotal() {
      return this.total;
   }

   public final void setTotal(int total) {
      this.total = total;
   }

   public final List<ExportItem> getItems() {
      return this.items;
   }

   public static final class ExportItem {
      private String label;
      private int value;

      public final String getLabel() {
         return this.label;
      }

      public final int getValue() {
         return this.value;
      }

      public ExportItem(String label, int value) {
         this.label = label;
         this.value = value;
      }
   }
}
