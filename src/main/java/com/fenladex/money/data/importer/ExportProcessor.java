/*
 * A two-step contract over a file: prepare reads the file into an AccountCatalog, and process
 * takes that catalog and produces an ExportBatch. Both steps report progress through a callback
 * that takes two integers.
 */
package com.fenladex.money.data.importer;

import com.fenladex.money.data.DataManager;

import java.io.File;
import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public interface ExportProcessor {
   AccountCatalog prepare(File file, Function2<? super Integer, ? super Integer, Unit> progress, DataManager dataManager) throws IOException;

   ExportBatch process(AccountCatalog catalog, File file, Function2<? super Integer, ? super Integer, Unit> progress, DataManager dataManager) throws IOException;
}
