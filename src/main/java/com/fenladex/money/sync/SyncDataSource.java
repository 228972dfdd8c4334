/*
 * Declares the local storage side of sync as calls with no logic of their own. Each of the eight
 * synced entity types (accounts, budgets, categories, subcategories, transactions, debts, debt
 * notes, patterns) gets the same six operations: a no-argument has-changes test, a list getter,
 * and delete, insert, insert-with-local-id and update, each taking a long id plus the model
 * object. Beside these sit lock and change-log queries keyed by an int type, a batch applyChanges
 * and a Runnable-based runInTransaction.
 */
package com.fenladex.money.sync;

import com.fenladex.money.sync.changes.ChangeItem;
import com.fenladex.money.sync.changes.ChangesList;
import com.fenladex.money.sync.model.SyncAccount;
import com.fenladex.money.sync.model.SyncBudget;
import com.fenladex.money.sync.model.SyncCategory;
import com.fenladex.money.sync.model.SyncDebt;
import com.fenladex.money.sync.model.SyncDebtNote;
import com.fenladex.money.sync.model.SyncPattern;
import com.fenladex.money.sync.model.SyncSubcategory;
import com.fenladex.money.sync.model.SyncTransaction;

import java.util.List;

/**
 * Local data operations used during sync.
 */
public interface SyncDataSource {
  /**
   * hasLock and putLock take the same argument pair, a string lock id and an int type, in the same
   * order.
   */
  boolean hasLock(String lockId, int type);

  void putLock(String lockId, int type);

  /**
   * Argument order here is type first, then the entity's long id; delete, insert and update
   * instead put the id first and the model second.
   */
  boolean isChangeLogged(int type, long id);

  boolean hasAccountChanges();

  void deleteAccount(long id, SyncAccount account);

  List<SyncAccount> getAccounts();

  boolean hasBudgetChanges();

  void deleteBudget(long id, SyncBudget budget);

  void insertBudget(long id, SyncBudget budget);

  /**
   * localId is a boxed Long, so null can be passed. The same holds for every insert*WithLocalId
   * method.
   */
  void insertBudgetWithLocalId(long id, SyncBudget budget, Long localId);

  /**
   * Unlike the other getters, this takes the batch's ChangesList: a new plan that another plan
   * points to gets its global id reserved from it.
   */
  List<SyncBudget> getBudgets(ChangesList changes);

  boolean hasCategoryChanges();

  void deleteCategory(long id, SyncCategory category);

  void insertCategory(long id, SyncCategory category);

  void insertCategoryWithLocalId(long id, SyncCategory category, Long localId);

  List<SyncCategory> getCategories();

  boolean hasSubcategoryChanges();

  void deleteSubcategory(long id, SyncSubcategory subcategory);

  void insertSubcategory(long id, SyncSubcategory subcategory);

  void insertSubcategoryWithLocalId(long id, SyncSubcategory subcategory, Long localId);

  List<SyncSubcategory> getSubcategories();

  boolean hasTransactionChanges();

  void deleteTransaction(long id, SyncTransaction transaction);

  void insertTransaction(long id, SyncTransaction transaction);

  void insertTransactionWithLocalId(long id, SyncTransaction transaction, Long localId);

  List<SyncTransaction> getTransactions();

  boolean hasDebtChanges();

  void deleteDebt(long id, SyncDebt debt);

  void insertDebt(long id, SyncDebt debt);

  void insertDebtWithLocalId(long id, SyncDebt debt, Long localId);

  List<SyncDebt> getDebts();

  boolean hasDebtNoteChanges();

  void deleteDebtNote(long id, SyncDebtNote note);

  void insertDebtNote(long id, SyncDebtNote note);

  void insertDebtNoteWithLocalId(long id, SyncDebtNote note, Long localId);

  List<SyncDebtNote> getDebtNotes();

  boolean hasPatternChanges();

  void deletePattern(long id, SyncPattern pattern);

  void insertPattern(long id, SyncPattern pattern);

  void insertPatternWithLocalId(long id, SyncPattern pattern, Long localId);

  List<SyncPattern> getPatterns();

  void updateAccount(long id, SyncAccount account);

  void updateBudget(long id, SyncBudget budget);

  void updateCategory(long id, SyncCategory category);

  void updateSubcategory(long id, SyncSubcategory subcategory);

  void updateTransaction(long id, SyncTransaction transaction);

  void updateDebt(long id, SyncDebt debt);

  void updateDebtNote(long id, SyncDebtNote note);

  void updatePattern(long id, SyncPattern pattern);

  void insertAccount(long id, SyncAccount account);

  void insertAccountWithLocalId(long id, SyncAccount account, Long localId);

  /**
   * Takes the change items as one List, so a batch is handed over in a single call in list order.
   */
  void applyChanges(List<ChangeItem> items);

  /**
   * The work is a Runnable, so it returns nothing and cannot throw checked exceptions; any result
   * must be captured through the caller's own variables.
   */
  void runInTransaction(Runnable action);
}
