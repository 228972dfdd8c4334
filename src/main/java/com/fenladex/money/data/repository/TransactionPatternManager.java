/*
 * Stores transaction patterns, which hold a transaction's type, accounts, amounts, category and
 * comment, and links them to tags through PatternTag rows. Patterns are created from a saved
 * transaction or from a PatternBuilder. In each case the pattern is inserted first so its id
 * exists before the tag links that point to it. updatePattern rewrites the fields and reconciles
 * the links against the builder's tag names. deletePattern removes the links, leaves a Trash row
 * when the pattern has a global id, then deletes the pattern.
 */
package com.fenladex.money.data.repository;

import com.fenladex.money.data.DataManager;
import com.fenladex.money.data.dao.DaoSession;
import com.fenladex.money.data.dao.PatternTag;
import com.fenladex.money.data.dao.Tag;
import com.fenladex.money.data.dao.TagDao;
import com.fenladex.money.data.dao.Transaction;
import com.fenladex.money.data.dao.TransactionPattern;
import com.fenladex.money.data.dao.TransactionPatternDao;
import com.fenladex.money.data.dao.TransactionTag;
import com.fenladex.money.data.dao.Trash;
import com.fenladex.money.data.ledger.builder.PatternBuilder;

import java.util.Date;
import java.util.List;

public abstract class TransactionPatternManager extends BackupBase {
    public TransactionPatternManager(DataManager dataManager) {
        super(dataManager);
    }

    public final TransactionPattern getPattern(long id) {
        return getDataManager().getDaoSession().getTransactionPatternDao().load(id);
    }

    // Links the pattern to the tag with this name, creating the tag if needed
    private void attachTag(TransactionPattern pattern, String tagName) {
        DaoSession session = getDataManager().getDaoSession();

        // Tags are matched by exact name; an existing tag gets its updated time refreshed and a
        // missing one is inserted.
        List<Tag> list = session.getTagDao().queryBuilder().
                where(TagDao.Properties.Name.eq(tagName)).limit(1).list();
        Tag tag;
        if (list.isEmpty()) {
            tag = new Tag();
            tag.setName(tagName);
            tag.setUpdated(new Date());
            session.insert(tag);
        } else {
            tag = list.get(0);
            tag.setUpdated(new Date());
            session.update(tag);
        }

        // The pattern must already be inserted, since the link stores its id; a name passed twice
        // yields two links.
        PatternTag patternTag = new PatternTag();
        patternTag.setTag(tag);
        patternTag.setPatternId(pattern.getId());
        session.insert(patternTag);
    }

    /**
     * The new pattern gets no global id, and its tag links reuse the transaction's tag ids
     * directly, so tag timestamps are not touched.
     */
    public final TransactionPattern createPatternFromTransaction(long transactionId, String name) {
        final DaoSession session = getDataManager().getDaoSession();

        Transaction transaction = session.getTransactionDao().load(transactionId);
        TransactionPattern pattern = new TransactionPattern();
        pattern.setName(name);
        pattern.setType(transaction.getType());
        pattern.setComment(transaction.getComment());
        pattern.setSourceAccountId(transaction.getSourceAccountId());
        pattern.setAmount(transaction.getAmount());
        pattern.setCategoryId(transaction.getCategoryId());
        pattern.setSubcategoryId(transaction.getSubcategoryId());
        pattern.setDestAccountId(transaction.getDestAccountId());
        pattern.setDestAmount(transaction.getDestAmount());
        session.insert(pattern);

        for (TransactionTag transactionTag : transaction.getTags()) {
            PatternTag patternTag = new PatternTag();
            patternTag.setTagId(transactionTag.getTagId());
            patternTag.setPatternId(pattern.getId());
            session.insert(patternTag);
        }

        return pattern;
    }

    /**
     * Type is not copied, so updatePattern keeps the stored type and createPattern sets it
     * separately.
     */
    private void copyBuilderFields(PatternBuilder builder, TransactionPattern pattern) {
        pattern.setGlobalId(builder.getGlobalId());
        pattern.setSynced(builder.getSynced());
        pattern.setName(builder.getName());
        pattern.setSourceAccountId(builder.getSourceAccountId());
        pattern.setAmount(builder.getAmount());
        pattern.setCategoryId(builder.getCategoryId());
        pattern.setSubcategoryId(builder.getSubcategoryId());
        pattern.setDestAccountId(builder.getDestAccountId());
        pattern.setDestAmount(builder.getDestAmount());
        pattern.setComment(builder.getComment());
    }

    public final TransactionPattern createPattern(PatternBuilder builder) {
        TransactionPattern pattern = new TransactionPattern();
        pattern.setType(builder.getType());
        copyBuilderFields(builder, pattern);

        // Inserted before tags are attached so pattern.getId() is set.
        getDataManager().getDaoSession().insert(pattern);
        attachTags(pattern, builder.getTagNames());
        return pattern;
    }

    public final List<TransactionPattern> getAllPatterns() {
        return getDataManager().getDaoSession().getTransactionPatternDao().queryBuilder().orderAsc(TransactionPatternDao.Properties.Name).list();
    }

    protected final void attachTags(TransactionPattern pattern, List<String> tagNames) {
        for (String tagName : tagNames) {
            attachTag(pattern, tagName);
        }
    }

    public final TransactionPattern updatePattern(PatternBuilder builder) {
        DaoSession session = getDataManager().getDaoSession();

        TransactionPattern pattern = session.getTransactionPatternDao().load(builder.getEntityId());
        // Keeps the stored global id when the builder has none and marks the pattern as not
        // synced.
        if (builder.getGlobalId() == null && pattern.getGlobalId() != null) {
            builder.withGlobalId(pattern.getGlobalId()).withSynced(false);
        }

        copyBuilderFields(builder, pattern);
        getDataManager().getDaoSession().update(pattern);

        // Names that already have a link are removed from the builder's list, so only new names
        // remain for attachTags. The list is changed in place. Example: links {food, work} and
        // names {food, home} delete the work link, keep food and attach home.
        for (PatternTag tag : pattern.getTags()) {
            String tagName = tag.getTag().getName();
            if (builder.getTagNames().contains(tagName)) {
                builder.getTagNames().remove(tagName);
            } else {
                session.delete(tag);
            }
        }

        attachTags(pattern, builder.getTagNames());
        // Clears the cached tag list and reloads it so the returned pattern shows the current
        // links.
        pattern.resetTags();
        pattern.getTags();
        return pattern;
    }

    public final void deletePattern(long patternId) {
        DaoSession session = getDataManager().getDaoSession();
        TransactionPattern pattern = session.getTransactionPatternDao().load(patternId);
        // Links are removed first so none is left pointing at the deleted pattern.
        for (PatternTag tag : pattern.getTags()) {
            session.delete(tag);
        }

        if (pattern.getGlobalId() != null) {
            Trash trash = new Trash();
            // Type 5 is the Trash type this code uses for patterns.
            trash.setType(5);
            trash.setGlobalId(pattern.getGlobalId());
            session.insert(trash);
        }

        session.delete(pattern);
    }

}
