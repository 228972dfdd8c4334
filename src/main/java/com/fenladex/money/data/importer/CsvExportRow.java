/*
 * Holds one CSV output row as eleven string fields and copies them to or from a String array in a
 * fixed order: date, time, account, amount, currency, amount in main currency, category,
 * subcategory, tags, comment, direction. The exporter sets fields, calls writeTo, writes the array
 * and then calls clear, so each row starts with all fields empty. The direction field gets "out"
 * or "in" from markOutgoing or markIncoming, or any string passed to setDirection.
 */
package com.fenladex.money.data.importer;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class CsvExportRow {
   public static final CsvExportRow.CsvRowCompanion Companion = new CsvExportRow.CsvRowCompanion(null);
   private static String INCOMING;
   private static String OUTGOING;
   private String date;

   public final String getDate() {
      return this.date;
   }

   public final void setDate(String date) {
      this.date = date;
   }

   private String time;

   public final String getTime() {
      return this.time;
   }

   public final void setTime(String time) {
      this.time = time;
   }

   private String account;

   public final String getAccount() {
      return this.account;
   }

   public final void setAccount(String account) {
      this.account = account;
   }

   private String amount;

   public final String getAmount() {
      return this.amount;
   }

   public final void setAmount(String amount) {
      this.amount = amount;
   }

   private String currency;

   public final String getCurrency() {
      return this.currency;
   }

   public final void setCurrency(String currency) {
      this.currency = currency;
   }

   /**
    * No getter exists; this value leaves the row only through writeTo.
    */
   private String amountInMainCurrency;

   public final void setAmountInMainCurrency(String amountInMainCurrency) {
      this.amountInMainCurrency = amountInMainCurrency;
   }

   private String category;

   public final String getCategory() {
      return this.category;
   }

   public final void setCategory(String category) {
      this.category = category;
   }

   private String subcategory;

   public final String getSubcategory() {
      return this.subcategory;
   }

   public final void setSubcategory(String subcategory) {
      this.subcategory = subcategory;
   }

   private String tags;

   public final String getTags() {
      return this.tags;
   }

   public final void setTags(String tags) {
      this.tags = tags;
   }

   private String comment;

   public final String getComment() {
      return this.comment;
   }

   public final void setComment(String comment) {
      this.comment = comment;
   }

   private String direction;

   /**
    * Sets empty strings rather than null, so a field a row never sets reaches the array as an
    * empty cell. Transfer rows, for example, leave category and subcategory empty.
    */
   public final void clear() {
      this.date = "";
      this.time = "";
      this.account = "";
      this.amount = "";
      this.currency = "";
      this.amountInMainCurrency = "";
      this.category = "";
      this.subcategory = "";
      this.tags = "";
      this.comment = "";
      this.direction = "";
   }

   public final String getDirection() {
      return this.direction;
   }

   public final void setDirection(String direction) {
      this.direction = direction;
   }

   public final void markOutgoing() {
      this.direction = Companion.getOutgoing();
   }

   public final void markIncoming() {
      this.direction = Companion.getIncoming();
   }

   public CsvExportRow() {
      // Fields start as empty strings instead of null.
      this.clear();
   }

   /**
    * The array needs at least eleven elements, or this throws ArrayIndexOutOfBoundsException; any
    * elements after index 10 are ignored.
    */
   public final void readFrom(String[] line) {
      Intrinsics.checkParameterIsNotNull(line, "line");
      this.date = line[0];
      this.time = line[1];
      this.account = line[2];
      this.amount = line[3];
      this.currency = line[4];
      this.amountInMainCurrency = line[5];
      this.category = line[6];
      this.subcategory = line[7];
      this.tags = line[8];
      this.comment = line[9];
      this.direction = line[10];
   }

   /**
    * The array needs at least eleven slots. This overwrites indices 0 to 10 and leaves any later
    * slots as they were.
    */
   public final void writeTo(String[] line) {
      Intrinsics.checkParameterIsNotNull(line, "line");
      line[0] = this.date;
      line[1] = this.time;
      line[2] = this.account;
      line[3] = this.amount;
      line[4] = this.currency;
      line[5] = this.amountInMainCurrency;
      line[6] = this.category;
      line[7] = this.subcategory;
      line[8] = this.tags;
      line[9] = this.comment;
      line[10] = this.direction;
   }

   public static final String access$getINCOMING$cp() {
      return INCOMING;
   }

   public static final String access$getOUTGOING$cp() {
      return OUTGOING;
   }

   static {
      // These are the values the direction column gets for the outgoing and incoming sides of a
      // transfer.
      INCOMING = "in";
      OUTGOING = "out";
   }

   public static final class CsvRowCompanion {
      public final String getIncoming() {
         return CsvExportRow.access$getINCOMING$cp();
      }

      public final String getOutgoing() {
         return CsvExportRow.access$getOUTGOING$cp();
      }

      private CsvRowCompanion() {
      }

      public CsvRowCompanion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
