/*
 * A transaction writer used in order: begin, then add for each transaction, then export to a
 * folder, which returns a String.
 */
package com.fenladex.money.data.importer;

import com.fenladex.money.data.dao.Transaction;

import java.io.File;
import java.io.IOException;

public interface Exporter {
   void begin(String mainCurrency);

   void add(Transaction t);

   String export(File exportFolder) throws IOException;
}
