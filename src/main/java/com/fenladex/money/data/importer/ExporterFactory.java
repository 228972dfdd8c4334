/*
 * Creates an exporter for a numeric type through a single static instance built in the static
 * block. Type 0 gives a FirstExporter, type 1 gives a CsvExporter, and any other value throws a
 * RuntimeException.
 */
package com.fenladex.money.data.importer;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class ExporterFactory {
   public static ExporterFactory INSTANCE = null;
   private static final int TYPE_FIRST = 0;
   private static int TYPE_SECOND;

   public final Exporter create(Context context, int type) {
      Intrinsics.checkParameterIsNotNull(context, "context");
      Exporter exporter;
      if (type == TYPE_FIRST) {
         exporter = new FirstExporter(context);
      } else {
         // Only type 1 gets this far and still returns an exporter.
         if (type != TYPE_SECOND) {
            throw new RuntimeException("Not implemented yet");
         }

         exporter = new CsvExporter(context);
      }

      return exporter;
   }

   private ExporterFactory() {
      INSTANCE = this;
      TYPE_SECOND = 1;
   }

   static {
      TYPE_SECOND = 1;
      new ExporterFactory();
   }
}
