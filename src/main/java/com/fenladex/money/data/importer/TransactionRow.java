/*
 * Parses one import line into twelve string fields, and for expense and income rows fills in a
 * missing category. readFrom is the only method that sets the fields. The companion exposes the
 * type strings that the type column is compared against.
 */
package com.fenladex.money.data.importer;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * One parsed import line of twelve columns. Their order differs from CsvExportRow: date, time, type,
 * account, comment, currency, amount, category, subcategory, tags, direction, amount in main
 * currency.
 */
public final class TransactionRow {
   public static final TransactionRow.TransactionRowCompanion Companion = new TransactionRow.TransactionRowCompanion(null);
   private static String EXPENSE;
   private static String INCOME;
   private static String TRANSFER;
   private String date;
   private String time;
   private String type;
   private String account;
   private String comment;
   private String currency;
   private String amount;
   private String category;
   private String subcategory;
   private String tags;
   private String direction;
   private String amountInMainCurrency;

   public final String getDate() {
      return this.date;
   }

   public final String getTime() {
      return this.time;
   }

   public final String getType() {
      return this.type;
   }

   public final String getAccount() {
      return this.account;
   }

   public final String getComment() {
      return this.comment;
   }

   public final String getCurrency() {
      return this.currency;
   }

   public final String getAmount() {
      return this.amount;
   }

   public final String getCategory() {
      return this.category;
   }

   public final String getSubcategory() {
      return this.subcategory;
   }

   public final String getTags() {
      return this.tags;
   }

   public final String getDirection() {
      return this.direction;
   }

   public final String getAmountInMainCurrency() {
      return this.amountInMainCurrency;
   }

   /**
    * The array needs at least twelve elements, or this throws ArrayIndexOutOfBoundsException;
    * later elements are ignored. Each call overwrites all twelve fields.
    */
   public final void readFrom(String[] line) {
      Intrinsics.checkParameterIsNotNull(line, "line");
      this.date = line[0];
      this.time = line[1];
      this.type = line[2];
      this.account = line[3];
      this.comment = line[4];
      this.currency = line[5];
      this.amount = line[6];
      this.category = line[7];
      this.subcategory = line[8];
      this.tags = line[9];
      this.direction = line[10];
      this.amountInMainCurrency = line[11];
      // Expenses and incomes without a category fall back to the comment, or to "EMPTY".
      if (Intrinsics.areEqual(this.type, Companion.getExpenseType()) || Intrinsics.areEqual(this.type, Companion.getIncomeType())) {
         // The type must match exactly, including case. A transfer row, or a type such as
         // "expense", keeps its category as read even when blank.
         CharSequence categoryText = this.category;
         boolean blank;
         if (categoryText == null || StringsKt.isBlank(categoryText)) {
            blank = true;
         } else {
            blank = false;
         }

         // A category of "  " counts as blank. With comment "Lunch" the category becomes "Lunch",
         // and with a blank comment it becomes "EMPTY".
         if (blank) {
            CharSequence commentText = this.comment;
            String resolvedCategory;
            if (commentText != null && !StringsKt.isBlank(commentText)) {
               blank = false;
            } else {
               blank = true;
            }

            if (blank) {
               resolvedCategory = "EMPTY";
            } else {
               resolvedCategory = this.comment;
            }

            // The comment is left as it is, so its text can appear in both the comment and
            // category fields.
            this.category = resolvedCategory;
         }
      }

   }

   public static final String access$getEXPENSE$cp() {
      return EXPENSE;
   }

   public static final String access$getINCOME$cp() {
      return INCOME;
   }

   public static final String access$getTRANSFER$cp() {
      return TRANSFER;
   }

   static {
      // These must equal the type column's text exactly for the category fallback to apply.
      EXPENSE = "Expense";
      INCOME = "Income";
      TRANSFER = "Transfer";
   }

   public static final class TransactionRowCompanion {
      public final String getExpenseType() {
         return TransactionRow.access$getEXPENSE$cp();
      }

      public final String getIncomeType() {
         return TransactionRow.access$getINCOME$cp();
      }

      public final String getTransferType() {
         return TransactionRow.access$getTRANSFER$cp();
      }

      private TransactionRowCompanion() {
      }

      public TransactionRowCompanion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
