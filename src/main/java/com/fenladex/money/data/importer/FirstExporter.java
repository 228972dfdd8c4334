package com.fenladex.money.data.importer;

import android.content.Context;

import com.fenladex.money.R;
import com.fenladex.money.data.dao.Transaction;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import au.com.bytecode.opencsv.CSVWriter;
import kotlin.jvm.internal.Intrinsics;

/**
 * Export format 0: the expense CSV that CsvExpenseImporter reads back. After a header row each
 * expense, income or transfer is one row in the column order of CsvRow. The type column holds the
 * localized expense_csv_type, income_csv_type or transfer_csv_type, dates use the device's short
 * date format, and amounts are positive plain numbers such as "1234.5". The file is UTF-8.
 */
public final class FirstExporter extends ContextAwareSource {
   private static final String[] HEADER = new String[]{"Type", "Date", "Account", "Currency", "Amount", "Note",
           "Category", "Subcategory", "Transfer account", "Transfer currency", "Transfer amount"};

   private final ArrayList<Transaction> transactions = new ArrayList<>();
   private final DateFormat dateFormat;

   /**
    * Amounts are written in their accounts' currencies, so the main currency is not used.
    */
   @Override
   public void begin(final String mainCurrency) {
      Intrinsics.checkParameterIsNotNull(mainCurrency, "mainCurrency");
      this.transactions.clear();
   }

   @Override
   public void add(final Transaction t) {
      Intrinsics.checkParameterIsNotNull(t, "t");
      this.transactions.add(t);
   }

   /**
    * Writes "expenses_yyyy_MM_dd.csv" in the folder, or "expenses_yyyy_MM_dd(n).csv" when that
    * name is taken, and returns its path. Types other than 0, 1 and 2 are left out.
    */
   @Override
   public String export(final File exportFolder) throws IOException {
      Intrinsics.checkParameterIsNotNull(exportFolder, "exportFolder");
      String baseName = "expenses_" + (new SimpleDateFormat("yyyy_MM_dd")).format(new Date());
      File file = new File(exportFolder, baseName + ".csv");
      int index = 0;
      while (file.exists()) {
         file = new File(exportFolder, baseName + '(' + index + ").csv");
         index++;
      }

      CSVWriter writer = new CSVWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
      try {
         writer.writeNext(HEADER);
         for (Transaction t : this.transactions) {
            if (t.getType() == 0) {
               writer.writeNext(this.entryRow(t, R.string.expense_csv_type));
            } else if (t.getType() == 1) {
               writer.writeNext(this.entryRow(t, R.string.income_csv_type));
            } else if (t.getType() == 2) {
               writer.writeNext(this.transferRow(t));
            }
         }
         if (writer.checkError()) {
            throw new IOException("Could not write " + file.getPath());
         }
         writer.close();
      } finally {
         IOUtils.closeQuietly(writer);
      }

      return file.getPath();
   }

   // An expense or income: the transfer columns stay empty.
   private final String[] entryRow(final Transaction t, final int typeId) {
      String[] row = this.commonRow(t, this.getContext().getString(typeId));
      row[6] = t.getCategory().getName();
      if (t.getSubcategory() != null) {
         row[7] = t.getSubcategory().getName();
      }
      return row;
   }

   // A transfer: the category columns stay empty.
   private final String[] transferRow(final Transaction t) {
      String[] row = this.commonRow(t, this.getContext().getString(R.string.transfer_csv_type));
      row[8] = t.getDestAccount().getName();
      row[9] = t.getDestAccount().getCurrencyCode();
      row[10] = formatAmount(t.getDestAmount());
      return row;
   }

   private final String[] commonRow(final Transaction t, final String type) {
      String[] row = new String[HEADER.length];
      for (int i = 0; i < row.length; i++) {
         row[i] = "";
      }
      row[0] = type;
      row[1] = this.dateFormat.format(t.getDate());
      row[2] = t.getSourceAccount().getName();
      row[3] = t.getSourceAccount().getCurrencyCode();
      row[4] = formatAmount(t.getAmount());
      if (t.getComment() != null) {
         row[5] = t.getComment();
      }
      return row;
   }

   // "1234.5" rather than "1.2345E3", so String.toDouble reads it back.
   private static String formatAmount(final double amount) {
      return BigDecimal.valueOf(amount).toPlainString();
   }

   public FirstExporter(final Context context) {
      super(context);
      Intrinsics.checkParameterIsNotNull(context, "context");
      DateFormat format = android.text.format.DateFormat.getDateFormat(context);
      Intrinsics.checkExpressionValueIsNotNull(format, "DateFormat.getDateFormat(context)");
      this.dateFormat = format;
   }
}
