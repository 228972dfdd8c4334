/*
 * Keeps tags in step with the transactions and patterns that carry them, and totals transaction
 * amounts per tag. Renaming finds or inserts the target tag, swaps the old tag's links for links
 * to it in each transaction and then each pattern, and finally deletes tags with the old name;
 * removal deletes the links and then the tags. Each changed transaction or pattern goes through
 * saveTransaction or savePattern, which marks it unsynced when it has a global id and reloads its
 * tag list. getTagAmounts sums one transaction type's main-currency amounts over the current range
 * per tag and adds entries for unused tags.
 */
package com.fenladex.money.data.repository;

import android.util.Pair;

import com.fenladex.money.data.DataManager;
import com.fenladex.money.data.dao.DaoSession;
import com.fenladex.money.data.dao.ITagContainer;
import com.fenladex.money.data.dao.PatternTag;
import com.fenladex.money.data.dao.Tag;
import com.fenladex.money.data.dao.TagAmount;
import com.fenladex.money.data.dao.TagDao;
import com.fenladex.money.data.dao.Transaction;
import com.fenladex.money.data.dao.TransactionPattern;
import com.fenladex.money.data.dao.TransactionTag;
import com.fenladex.money.data.filter.TransactionTypeFilter;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class TagManager extends BackupBase {

    public TagManager(DataManager dataManager) {
        super(dataManager);
    }

    /**
     * Creates the entry for a tag id the first time it is seen and then adds the amount to
     * whatever the entry holds; an entry holding 10 that receives 5 ends at 15. Only the
     * TAG_WITHOUT_TAG entry gets its type set here.
     */
    private void accumulateAmount(long tagId,
                                  String name,
                                  double amountInMainCurrency,
                                  Map<Long, TagAmount> amounts) {
        TagAmount tagAmount = amounts.get(tagId);
        if (tagAmount == null) {
            tagAmount = new TagAmount(tagId, name);
            if (tagId == TagRepository.TAG_WITHOUT_TAG) tagAmount.setType(TagRepository.TAG_WITHOUT_TAG);
            amounts.put(tagId, tagAmount);
        }
        double accumulateAmount = tagAmount.getAmount();
        tagAmount.setAmount(accumulateAmount + amountInMainCurrency);
    }

    /**
     * Returns every tag, most recently updated first.
     */
    public List<Tag> getUpdatedTags() {
        return getDataManager().getDaoSession().getTagDao().queryBuilder()
                .orderDesc(TagDao.Properties.Updated).list();
    }

    /**
     * @param tagId        the tag that replaces the old one
     * @param tagName      new tag name
     * @param oldTagName   old tag name
     */
    private void replaceTagInTransactions(Tag tagId,
                                          String oldTagName,
                                          String tagName) {
        DaoSession session = getDataManager().getDaoSession();
        List<Transaction> transactions = session.getTransactionDao().loadAll();
        ArrayList<TransactionTag> deleteList = new ArrayList<>();
        for (Transaction t : transactions) {
            // filterTagsByName clears deleteList on each call, so the one list is reused for every
            // transaction and for both lookups below.
            filterTagsByName(t.getTags(), deleteList, oldTagName);
            if (!deleteList.isEmpty()) {
                for (TransactionTag transactionTag : deleteList) {
                    session.delete(transactionTag);
                }
                // now check we didn't have this tag already
                filterTagsByName(t.getTags(), deleteList, tagName);
                // A link to the target is inserted only when the transaction has none with the new
                // name, so one that already carried both names ends with a single link.
                if (deleteList.isEmpty()) {
                    // no this tag yet, so add a new one
                    TransactionTag tt = new TransactionTag();
                    tt.setTagId(tagId.getId());
                    tt.setTransactionId(t.getId());
                    session.insert(tt);
                }
                // Only transactions that had the old tag are saved, so untouched ones keep their
                // synced flag.
                saveTransaction(t);
            }
        }
    }

    private <T extends ITagContainer> void filterTagsByName(List<T> tags, List<T> deleteList,
                                                            String tagName) {
        // collects into deleteList the tags named @tagName
        deleteList.clear();
        for (T tag : tags) {
            // Names are compared exactly with String.equals, so tagName must not be null and the
            // match is case-sensitive.
            if (tagName.equals(tag.getTag().getName())) {
                deleteList.add(tag);
            }
        }
    }

    /**
     * Follows the same steps as replaceTagInTransactions, applied to patterns and their PatternTag
     * links.
     */
    private void replaceTagInPatterns(Tag tagId,
                                      String oldTagName,
                                      String tagName) {
        DaoSession session = getDataManager().getDaoSession();
        List<TransactionPattern> patterns = session.getTransactionPatternDao().loadAll();
        ArrayList<PatternTag> deleteList = new ArrayList<>();
        for (TransactionPattern p : patterns) {
            filterTagsByName(p.getTags(), deleteList, oldTagName);
            if (!deleteList.isEmpty()) {
                for (PatternTag patternTag : deleteList) {
                    session.delete(patternTag);
                }
                // now check we didn't have this tag already
                filterTagsByName(p.getTags(), deleteList, tagName);
                if (deleteList.isEmpty()) {
                    // no this tag yet, so add a new one
                    PatternTag t = new PatternTag();
                    t.setTagId(tagId.getId());
                    t.setPatternId(p.getId());
                    session.insert(t);
                }
                savePattern(p);
            }
        }
    }

    /**
     * Removes links to tags with this name from each pattern without adding any replacement;
     * patterns without such a link are left unsaved.
     */
    private void removeTagFromPatterns(String tagName) {
        DaoSession session = getDataManager().getDaoSession();
        List<TransactionPattern> patterns = session.getTransactionPatternDao().loadAll();
        ArrayList<PatternTag> deleteList = new ArrayList<>();
        for (TransactionPattern p : patterns) {
            filterTagsByName(p.getTags(), deleteList, tagName);
            if (!deleteList.isEmpty()) {
                for (PatternTag patternTag : deleteList) {
                    session.delete(patternTag);
                }
                savePattern(p);
            }
        }
    }

    private void savePattern(TransactionPattern pattern) {
        // A pattern without a global id is not updated here; only its tag list is reloaded.
        if (pattern.getGlobalId() != null) {
            // this pattern has a global id, mark it as not synced
            pattern.setSynced(false);
            getDataManager().getDaoSession().update(pattern);
        }
        // Clearing and then rereading the cached tag list makes it reflect the links just deleted
        // or inserted.
        pattern.resetTags();
        pattern.getTags();
    }

    private void removeTagFromTransactions(String tagName) {
        DaoSession session = getDataManager().getDaoSession();
        List<Transaction> transactions = session.getTransactionDao().loadAll();
        ArrayList<TransactionTag> deleteList = new ArrayList<>();
        for (Transaction t : transactions) {
            filterTagsByName(t.getTags(), deleteList, tagName);
            if (!deleteList.isEmpty()) {
                for (TransactionTag transactionTag : deleteList) {
                    session.delete(transactionTag);
                }
                saveTransaction(t);
            }
        }
    }

    private void saveTransaction(Transaction t) {
        if (t.getGlobalId() != null) {
            // This transaction has a global id, mark it as not synced
            t.setSynced(false);
            getDataManager().getDaoSession().update(t);
        }
        t.resetTags();
        t.getTags();
    }

    /**
     * Deletes every tag row whose name equals tagName exactly, so duplicate rows with that name
     * all go.
     */
    private void deleteTag(String tagName) {
        DaoSession session = getDataManager().getDaoSession();
        List<Tag> tags = session.getTagDao().queryBuilder()
                .where(TagDao.Properties.Name.eq(tagName))
                .list();
        for (Tag tag : tags) {
            session.delete(tag);
        }
    }
    
    public List<TagAmount> getTagAmounts(int transactionType) {
        // first find the current period
        Pair<Date, Date> current = getApp().getDataSession().currentRange();
        // Asks for main-currency amounts in the current range for the given type; those are the
        // values summed below.
        List<Transaction> transactions = getDataManager().getTransactionManager()
                .newQueryBuilder()
                .withFromDate(current.first)
                .withToDate(current.second)
                .withFilter(new TransactionTypeFilter(transactionType))
                .withMainCurrencyAmounts(true)
                .fetch();
        // LinkedHashMap keeps first-seen order, so tags met in transactions come first and unused
        // tags follow in loadAll order.
        Map<Long, TagAmount> amounts = new LinkedHashMap<>();
        for(Transaction t : transactions) {
            List<TransactionTag> transTags = t.getTags();
            // An untagged transaction counts once under TAG_WITHOUT_TAG with a null name; a tagged
            // one adds its full amount to each of its tags, so an amount of 20 with tags A and B
            // adds 20 to both, and the per-tag totals can exceed the overall total.
            if (transTags.isEmpty()) {
                accumulateAmount(TagRepository.TAG_WITHOUT_TAG, null, 
                        t.getAmountInMainCurrency(), amounts);
            } else {
                for(TransactionTag tag : transTags) {
                    accumulateAmount(tag.getTagId(), tag.getTag().getName(), 
                            t.getAmountInMainCurrency(), amounts);
                }
            }
        }
        // now add other tags absent from transactions
        List<Tag> tags = getDataManager().getDaoSession().getTagDao().loadAll();
        for(Tag tag : tags) {
            // Tags with no transaction in the range get an entry without any amount added, so
            // every stored tag appears in the result.
            if (!amounts.containsKey(tag.getId())) {
                TagAmount t = new TagAmount(tag.getId(), tag.getName());
                amounts.put(tag.getId(), t);
            }
        }
        return new ArrayList<TagAmount>(amounts.values());
    }

    /**
     * Links go before the tag rows, and none of these three steps run inside runInTx.
     */
    public void removeTag(String tagName) {
        removeTagFromTransactions(tagName);
        removeTagFromPatterns(tagName);
        deleteTag(tagName);
    }
    
    public void renameTag(final String oldName, final String newName) {
        final DaoSession session = getDataManager().getDaoSession();
        // Looks up the new name first; if a tag already has it, the first match becomes the target
        // and the old name's links merge into it.
        List<Tag> tags = session.getTagDao().queryBuilder()
                .where(TagDao.Properties.Name.eq(newName))
                .list();
        final Tag targetTag;
        if (tags.isEmpty()) {
            // no newTag tag yet, so create a new one
            targetTag = new Tag();
            targetTag.setName(newName);
            targetTag.setUpdated(new Date());
            // The new tag is inserted before any link is created, so it has an id to put into the
            // new links.
            session.insert(targetTag);
        } else {
            targetTag = tags.get(0);
        }
        // first replace new tag in transactions
        session.runInTx(new Runnable() {
            @Override
            public void run() {
                // Transactions and patterns are changed in two separate runInTx blocks, so the
                // pattern pass runs as its own transaction after the transaction pass has
                // completed.
                replaceTagInTransactions(targetTag, oldName, newName);
            }
        });
        // now replace tag in patterns
        session.runInTx(new Runnable() {
            @Override
            public void run() {
                replaceTagInPatterns(targetTag, oldName, newName);
            }
        });
        // now delete old tag
        deleteTag(oldName);
    }
}
