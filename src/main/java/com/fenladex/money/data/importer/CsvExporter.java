/*
 * Turns queued transactions into one CSV file. begin records the main currency and empties the
 * queue, add appends to it, and export opens a file with an unused name, writes a localized header
 * and then every queued transaction. Every row goes through one reused CsvExportRow and one reused
 * column array: fields are set one by one, and flushRow writes them and clears the row. Expenses
 * get negated amounts, incomes keep their sign, and transfers are split by writeTransfer; types
 * other than 0, 1 and 2 produce no row. Dates and times use fixed patterns, and amounts use the
 * default-locale number format.
 */
package com.fenladex.money.data.importer;

import android.content.Context;

import com.fenladex.money.R;
import com.fenladex.money.data.dao.Transaction;
import com.fenladex.money.data.dao.TransactionTag;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import au.com.bytecode.opencsv.CSVWriter;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Collects transactions between begin and export, then writes a CSV file. The file has one header
 * row, one row per expense or income, and two rows per transfer. Column order is the one in
 * CsvExportRow.writeTo.
 */
public final class CsvExporter extends ContextAwareSource {
   public static final CsvExporter.CsvExporterCompanion Companion = new CsvExporter.CsvExporterCompanion(null);
   private static int COLUMN_COUNT;
   /**
    * Only begin empties this list, so a second export without begin writes the same transactions
    * again.
    */
   private final ArrayList<Transaction> transactions = new ArrayList<>();
   /**
    * Reused for every row. Its length must equal the eleven slots CsvExportRow.writeTo fills, or
    * writeTo throws an index error.
    */
   private final String[] columns = new String[Companion.getColumnCount()];
   private final CsvExportRow row = new CsvExportRow();
   /**
    * Null until begin runs; writeHeader puts it into the main-currency column label, so begin must
    * come before export.
    */
   private String mainCurrency;
   /**
    * SimpleDateFormat is not thread-safe, so one exporter must not format from two threads at
    * once.
    */
   private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
   private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
   /**
    * Uses the default locale, so separators vary: 1234.5 is written as "1,234.5" in a US locale.
    * By default this format keeps at most three fraction digits.
    */
   private final NumberFormat numberFormat;
   private CSVWriter writer;

   // Picks a file name that does not exist yet in the folder and opens the writer on it.
   private final String createOutputFile(final File folder) throws IOException {
      // The name is "transactions_" followed by the current year, month and day, with underscores
      // between them.
      String baseName = "transactions_" + (new SimpleDateFormat("yyyy_MM_dd")).format(new Date());
      File newFile = new File(folder, baseName + ".csv");
      int index = 0;

      // Tries "(0)", then "(1)" and so on until a name is free. The second file of a day therefore
      // ends in "(0).csv", not "(1).csv".
      while (newFile.exists()) {
         newFile = new File(folder, baseName + '(' + index + ").csv");
         index++;
      }

      // The writer is opened here, so flushRow and export depend on this call coming first.
      this.writer = new CSVWriter(new FileWriter(newFile));
      String path = newFile.getPath();
      Intrinsics.checkExpressionValueIsNotNull(path, "newFile.path");
      return path;
   }

   // A transfer is written as two rows: outgoing from the source account, incoming to the destination account.
   private final void writeTransfer(final Transaction t) {
      this.row.setDate(this.dateFormat.format(t.getDate()));
      this.row.setTime(this.timeFormat.format(t.getDate()));
      this.row.setAccount(t.getSourceAccount().getName());
      CsvExportRow currentRow = this.row;
      NumberFormat format = this.numberFormat;
      double amount = t.getAmount();
      // The outgoing side is negated: an amount of 50 is written as "-50".
      currentRow.setAmount(format.format(-amount));
      this.row.setCurrency(t.getSourceAccount().getCurrencyCode());
      currentRow = this.row;
      format = this.numberFormat;
      amount = t.getAmountInMainCurrency();
      // The outgoing row gets the negated main-currency amount and the incoming row gets the same
      // value positive, so the two rows sum to zero in that column.
      currentRow.setAmountInMainCurrency(format.format(-amount));
      this.fillTags(t);
      CsvExportRow commentRow = this.row;
      CharSequence comment = t.getComment();
      boolean blank;
      if (comment != null && !StringsKt.isBlank(comment)) {
         blank = false;
      } else {
         blank = true;
      }

      if (!blank) {
         commentRow.setComment(t.getComment());
      }

      this.row.markOutgoing();
      this.flushRow();
      // flushRow cleared the row, so date, time, tags and comment must be set again for the
      // incoming row. Category and subcategory stay empty on both transfer rows.
      this.row.setDate(this.dateFormat.format(t.getDate()));
      this.row.setTime(this.timeFormat.format(t.getDate()));
      this.row.setAccount(t.getDestAccount().getName());
      currentRow = this.row;
      format = this.numberFormat;
      double destAmount = t.getDestAmount();
      // The incoming row takes the destination amount, not getAmount, and keeps its sign.
      currentRow.setAmount(format.format(destAmount));
      this.row.setCurrency(t.getDestAccount().getCurrencyCode());
      currentRow = this.row;
      format = this.numberFormat;
      amount = t.getAmountInMainCurrency();
      currentRow.setAmountInMainCurrency(format.format(amount));
      this.fillTags(t);
      commentRow = this.row;
      comment = t.getComment();
      if (comment != null && !StringsKt.isBlank(comment)) {
         blank = false;
      } else {
         blank = true;
      }

      if (!blank) {
         commentRow.setComment(t.getComment());
      }

      this.row.markIncoming();
      this.flushRow();
   }

   private final void writeAll() {
      Iterator iterator = this.transactions.iterator();

      while(iterator.hasNext()) {
         Transaction t = (Transaction)iterator.next();
         // Type 0 is written as an expense, 1 as an income and 2 as a transfer. Any other type is
         // skipped without an error.
         if (t.getType() == 0) {
            Intrinsics.checkExpressionValueIsNotNull(t, "t");
            this.writeExpense(t);
         } else if (t.getType() == 1) {
            Intrinsics.checkExpressionValueIsNotNull(t, "t");
            this.writeIncome(t);
         } else if (t.getType() == 2) {
            Intrinsics.checkExpressionValueIsNotNull(t, "t");
            this.writeTransfer(t);
         }
      }

   }

   private final void writeIncome(final Transaction t) {
      // fillRow leaves the direction empty, so only transfer rows carry a value in that column.
      this.fillRow(t);
      CsvExportRow currentRow = this.row;
      NumberFormat format = this.numberFormat;
      double amount = t.getAmount();
      currentRow.setAmount(format.format(amount));
      currentRow = this.row;
      format = this.numberFormat;
      amount = t.getAmountInMainCurrency();
      currentRow.setAmountInMainCurrency(format.format(amount));
      this.flushRow();
   }

   private final void writeExpense(final Transaction t) {
      this.fillRow(t);
      CsvExportRow currentRow = this.row;
      NumberFormat format = this.numberFormat;
      double amount = t.getAmount();
      // An expense of 12.5 is written as "-12.5", and so is its main-currency amount.
      currentRow.setAmount(format.format(-amount));
      currentRow = this.row;
      format = this.numberFormat;
      amount = t.getAmountInMainCurrency();
      currentRow.setAmountInMainCurrency(format.format(-amount));
      this.flushRow();
   }

   private final void writeHeader() {
      // Fills the same row object as the data rows, so each label lands in the column its data
      // uses.
      CsvExportRow header = this.row;
      String label = this.getContext().getString(R.string.date_label);
      header.setDate(label);
      header = this.row;
      label = this.getContext().getString(R.string.time_label);
      header.setTime(label);
      header = this.row;
      label = this.getContext().getString(R.string.account_label);
      header.setAccount(label);
      header = this.row;
      label = this.getContext().getString(R.string.amount_label);
      header.setAmount(label);
      header = this.row;
      label = this.getContext().getString(R.string.currency_label);
      header.setCurrency(label);
      header = this.row;
      // The main-currency column label is formatted with the currency passed to begin.
      label = this.getContext().getString(R.string.amount_pattern, new Object[]{this.mainCurrency});
      header.setAmountInMainCurrency(label);
      header = this.row;
      label = this.getContext().getString(R.string.category_label);
      header.setCategory(label);
      header = this.row;
      label = this.getContext().getString(R.string.subcategory_label);
      header.setSubcategory(label);
      header = this.row;
      label = this.getContext().getString(R.string.tags);
      header.setTags(label);
      header = this.row;
      label = this.getContext().getString(R.string.comment_label);
      header.setComment(label);
      header = this.row;
      label = this.getContext().getString(R.string.direction_label);
      header.setDirection(label);
      this.flushRow();
   }

   private final void flushRow() {
      this.row.writeTo(this.columns);
      CSVWriter currentWriter = this.writer;
      // The writer is null until createOutputFile has run, and then this throws a
      // NullPointerException.
      if (currentWriter == null) {
         Intrinsics.throwNpe();
      }

      currentWriter.writeNext(this.columns);
      // Clearing after each write keeps one transaction's fields from appearing in the next row.
      this.row.clear();
   }

   private final void fillRow(final Transaction t) {
      this.row.setDate(this.dateFormat.format(t.getDate()));
      this.row.setTime(this.timeFormat.format(t.getDate()));
      this.row.setAccount(t.getSourceAccount().getName());
      this.row.setCurrency(t.getSourceAccount().getCurrencyCode());
      this.row.setCategory(t.getCategory().getName());
      // Without a subcategory the cell stays empty, because the last clear left it as "".
      if (t.getSubcategory() != null) {
         this.row.setSubcategory(t.getSubcategory().getName());
      }

      this.fillTags(t);
      CsvExportRow commentRow = this.row;
      CharSequence comment = t.getComment();
      boolean blank;
      if (comment != null && !StringsKt.isBlank(comment)) {
         blank = false;
      } else {
         blank = true;
      }

      if (!blank) {
         commentRow.setComment(t.getComment());
      }

   }

   // Tag names are joined with ':'.
   private final void fillTags(final Transaction t) {
      // Tags "food" and "work" give "food:work". With no tags the cell stays empty.
      if (!t.getTags().isEmpty()) {
         StringBuilder tv = new StringBuilder();
         Iterator tagIterator = t.getTags().iterator();

         while(tagIterator.hasNext()) {
            TransactionTag tt = (TransactionTag)tagIterator.next();
            // Adds the separator before every tag except the first.
            if (tv.length() > 0) {
               tv.append(':');
            }

            tv.append(tt.getTag().getName());
         }

         this.row.setTags(tv.toString());
      }

   }

   @Override
   public void begin(final String mainCurrency) {
      Intrinsics.checkParameterIsNotNull(mainCurrency, "mainCurrency");
      this.mainCurrency = mainCurrency;
      this.transactions.clear();
   }

   @Override
   public void add(final Transaction t) {
      Intrinsics.checkParameterIsNotNull(t, "t");
      this.transactions.add(t);
   }

   @Override
   public String export(final File exportFolder) throws IOException {
      Intrinsics.checkParameterIsNotNull(exportFolder, "exportFolder");

      String result;
      try {
         String path = this.createOutputFile(exportFolder);
         this.writeHeader();
         this.writeAll();
         // Write failures are reported through checkError rather than thrown, so this check turns
         // them into an IOException that names the file.
         if (this.writer.checkError()) {
            throw new IOException("Could not write " + path);
         }
         this.writer.close();
         result = path;
      } finally {
         // Closes the writer when an exception skips the close above. Errors from this close are
         // ignored.
         IOUtils.closeQuietly(this.writer);
      }

      return result;
   }

   public CsvExporter(final Context context) {
      super(context);
      Intrinsics.checkParameterIsNotNull(context, "context");
      NumberFormat numberInstance = NumberFormat.getNumberInstance();
      Intrinsics.checkExpressionValueIsNotNull(numberInstance, "NumberFormat.getNumberInstance()");
      this.numberFormat = numberInstance;
   }

   public static final int access$getCOLUMN_COUNT$cp() {
      return COLUMN_COUNT;
   }

   static {
      // Must match the number of slots CsvExportRow reads and writes.
      COLUMN_COUNT = 11;
   }

   public static final class CsvExporterCompanion {
      /**
       * Sets the length of the reused column array.
       */
      public final int getColumnCount() {
         return CsvExporter.access$getCOLUMN_COUNT$cp();
      }

      private CsvExporterCompanion() {
      }

      public CsvExporterCompanion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
