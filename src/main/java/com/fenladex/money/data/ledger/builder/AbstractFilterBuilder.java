package com.fenladex.money.data.ledger.builder;

import com.fenladex.money.data.dao.CurrencyRate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Abstract builder
 */
public abstract class AbstractFilterBuilder<T> {

    /**
     * T must be the concrete subclass. The with* methods cast this to T unchecked, so a subclass
     * declared with another T fails at the caller's assignment.
     */
    private Long entityId;
    private String name;
    private Date date;
    /**
     * sourceAccountId, amount, status and type are primitives and read 0 until set, so an unset value
     * cannot be told apart from zero. The boxed fields stay null until set.
     */
    private long sourceAccountId;
    private double amount;
    private Long categoryId;
    private Long subcategoryId;
    private Long destAccountId;
    private Double destAmount;
    private String comment;
    private CurrencyRate currencyRate;
    private String ref;
    private Long globalId;
    private Boolean synced;
    /**
     * This list is final and only ever appended to. Both tag-name getters return this same live
     * list, not a copy.
     */
    private final List<String> tagNames = new ArrayList<String>();

    private int status;
    private int type;

    protected Long getRawEntityId() {
        return entityId;
    }

    protected String getRawName() {
        return name;
    }

    protected Date getRawDate() {
        return date;
    }

    protected long getRawSourceAccountId() {
        return sourceAccountId;
    }

    protected double getRawAmount() {
        return amount;
    }

    protected Long getRawCategoryId() {
        return categoryId;
    }

    protected Long getRawSubcategoryId() {
        return subcategoryId;
    }

    protected Long getRawDestAccountId() {
        return destAccountId;
    }

    protected Double getRawDestAmount() {
        return destAmount;
    }

    protected String getRawComment() {
        return comment;
    }

    /**
     * This is the only getter for currencyRate; there is no public one.
     */
    protected CurrencyRate getRawCurrencyRate() {
        return currencyRate;
    }

    protected String getRawRef() {
        return ref;
    }

    protected int getRawStatus() {
        return status;
    }

    protected int getRawType() {
        return type;
    }

    protected Long getRawGlobalId() {
        return globalId;
    }

    protected Boolean getRawSynced() {
        return synced;
    }

    /**
     * Returns the live list. TransactionBuilder.copy appends to the copy's list through this
     * getter.
     */
    protected List<String> getRawTagNames() {
        return tagNames;
    }

    public Long getEntityId() {
        return entityId;
    }

    protected void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public String getName() {
        return name;
    }

    protected void setName(String name) {
        this.name = name;
    }

    public Date getDate() {
        return date;
    }

    protected void setDate(Date date) {
        this.date = date;
    }

    public long getSourceAccountId() {
        return sourceAccountId;
    }

    protected void setSourceAccountId(long sourceAccountId) {
        this.sourceAccountId = sourceAccountId;
    }

    public double getAmount() {
        return amount;
    }

    protected void setAmount(double amount) {
        this.amount = amount;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    protected void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    public Long getSubcategoryId() {
        return subcategoryId;
    }

    protected void setSubcategoryId(Long subcategoryId) {
        this.subcategoryId = subcategoryId;
    }

    public Long getDestAccountId() {
        return destAccountId;
    }

    protected void setDestAccountId(Long destAccountId) {
        this.destAccountId = destAccountId;
    }

    public Double getDestAmount() {
        return destAmount;
    }

    protected void setDestAmount(Double destAmount) {
        this.destAmount = destAmount;
    }

    public String getComment() {
        return comment;
    }

    protected void setComment(String comment) {
        this.comment = comment;
    }

    protected void setCurrencyRate(CurrencyRate currencyRate) {
        this.currencyRate = currencyRate;
    }

    public String getRef() {
        return ref;
    }

    protected void setRef(String ref) {
        this.ref = ref;
    }

    public int getStatus() {
        return status;
    }

    protected void setStatus(int status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    protected void setType(int type) {
        this.type = type;
    }

    public Long getGlobalId() {
        return globalId;
    }

    protected void setGlobalId(Long globalId) {
        this.globalId = globalId;
    }

    public Boolean getSynced() {
        return synced;
    }

    protected void setSynced(Boolean synced) {
        this.synced = synced;
    }

    /**
     * Sets transaction name
     *
     * @param name transaction name
     */
    public T withName(String name) {
        this.name = name;
        return (T) this;
    }

    /**
     * Sets entity ID
     *
     * @param entityId Entity ID
     */
    public T withEntityId(long entityId) {
        // The long is boxed, so entityId is null only if this was never called.
        this.entityId = entityId;
        return (T) this;
    }

    /**
     * Sets transaction date
     *
     * @param d date
     */
    public T withDate(Date d) {
        this.date = d;
        return (T) this;
    }

    /**
     * Sets source account ID
     *
     * @param sourceAccountId source account ID
     */
    public T withSourceAccountId(long sourceAccountId) {
        this.sourceAccountId = sourceAccountId;
        return (T) this;
    }

    /**
     * Adds tag name
     *
     * @param t tag
     */
    public T addTagName(String t) {
        // Duplicates and null are kept, in the order added.
        tagNames.add(t);
        return (T) this;
    }

    /**
     * Sets amount
     *
     * @param amount transaction amount
     */
    public T withAmount(double amount) {
        this.amount = amount;
        return (T) this;
    }

    /**
     * Sets category ID
     *
     * @param categoryId category Id
     */
    public T withCategoryId(Long categoryId) {
        this.categoryId = categoryId;
        return (T) this;
    }

    /**
     * Sets subcategory ID
     *
     * @param subcategoryId subcategory Id
     */
    public T withSubcategoryId(Long subcategoryId) {
        this.subcategoryId = subcategoryId;
        return (T) this;
    }

    /**
     * Sets destination account ID
     *
     * @param destAccountId destination account Id
     */
    public T withDestAccountId(Long destAccountId) {
        this.destAccountId = destAccountId;
        return (T) this;
    }

    /**
     * Sets destination amount
     *
     * @param destAmount destination amount
     */
    public T withDestAmount(Double destAmount) {
        this.destAmount = destAmount;
        return (T) this;
    }

    /**
     * Sets transaction comment
     *
     * @param comment comment
     */
    public T withComment(String comment) {
        this.comment = comment;
        return (T) this;
    }

    /**
     * Sets currency rate
     *
     * @param currencyRate currency rate
     */
    public T withCurrencyRate(CurrencyRate currencyRate) {
        this.currencyRate = currencyRate;
        return (T) this;
    }

    /**
     * Sets ref field
     *
     * @param ref ref
     */
    public T withRef(String ref) {
        this.ref = ref;
        return (T) this;
    }

    /**
     * Sets status
     *
     * @param status status
     */
    public T withStatus(int status) {
        this.status = status;
        return (T) this;
    }

    /**
     * Sets transaction type
     *
     * @param type transaction type
     */
    public T withType(int type) {
        this.type = type;
        return (T) this;
    }

    /**
     * Sets transaction global ID
     *
     * @param globalId global ID
     */
    public T withGlobalId(Long globalId) {
        this.globalId = globalId;
        return (T) this;
    }

    /**
     * Sets transaction synced state
     *
     * @param synced transaction synced
     */
    public T withSynced(Boolean synced) {
        this.synced = synced;
        return (T) this;
    }

    public List<String> getTagNames() {
        return tagNames;
    }
}
