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
  boolean hasLock(String lockId, int type);

  void putLock(String lockId, int type);

  boolean isChangeLogged(int type, long id);

  boolean hasAccountChanges();

  void deleteAccount(long id, SyncAccount account);

  List<SyncAccount> getAccounts();

  boolean hasBudgetChanges();

  void deleteBudget(long id, SyncBudget budget);

  void insertBudget(long id, SyncBudget budget);

  /**
   * serverId is a boxed Long, so null can be passed. The same holds for every insert*WithServerId
   * method.
   */
  void insertBudgetWithServerId(long id, SyncBudget budget, Long serverId);

  /**
   * Unlike the other getters, budgets are read relative to a ChangesList instead of returned as a
   * full list.
   */
  List<SyncBudget> getBudgetsChangedSince(ChangesList changes);

  boolean hasCategoryChanges();

  void deleteCategory(long id, SyncCategory category);

  void insertCategory(long id, SyncCategory category);

  void insertCategoryWithServerId(long id, SyncCategory category, Long serverId);

  List<SyncCategory> getCategories();

  boolean hasSubcategoryChanges();

  void deleteSubcategory(long id, SyncSubcategory subcategory);

  void insertSubcategory(long id, SyncSubcategory subcategory);

  void insertSubcategoryWithServerId(long id, SyncSubcategory subcategory, Long serverId);

  List<SyncSubcategory> getSubcategories();

  boolean hasTransactionChanges();

  void deleteTransaction(long id, SyncTransaction transaction);

  void insertTransaction(long id, SyncTransaction transaction);

  void insertTransactionWithServerId(long id, SyncTransaction transaction, Long serverId);

  List<SyncTransaction> getTransactions();

  boolean hasDebtChanges();

  void deleteDebt(long id, SyncDebt debt);

  void insertDebt(long id, SyncDebt debt);

  void insertDebtWithServerId(long id, SyncDebt debt, Long serverId);

  List<SyncDebt> getDebts();

  boolean hasDebtNoteChanges();

  void deleteDebtNote(long id, SyncDebtNote note);

  void insertDebtNote(long id, SyncDebtNote note);

  void insertDebtNoteWithServerId(long id, SyncDebtNote note, Long serverId);

  List<SyncDebtNote> getDebtNotes();

  boolean hasPatternChanges();

  void deletePattern(long id, SyncPattern pattern);

  void insertPattern(long id, SyncPattern pattern);

  void insertPatternWithServerId(long id, SyncPattern pattern, Long serverId);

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

  void insertAccountWithServerId(long id, SyncAccount account, Long serverId);

  void applyChanges(List<ChangeItem> items);

  /**
   * The action is a Runnable, so it can neither return a value nor throw checked exceptions.
   */
  void runInTransaction(Runnable action);
}
