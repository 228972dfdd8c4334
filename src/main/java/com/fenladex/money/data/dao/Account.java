/*
 * Holds one ACCOUNT row plus two balances computed outside the database. AccountDao builds
 * instances from query rows through the ten-argument constructor and writes them back by reading
 * the getters, so the fields and the table columns must stay in the same set and order. The
 * overridden id, globalId and synced accessors are what the ISyncObject interface sees.
 */
package com.fenladex.money.data.dao;

/**
 * Account row: name, currency, colour ("#RRGGBB") and type (0 wallet, 1 savings, 2 bank account,
 * 3 card). It takes part in sync through globalId and synced. balance and balanceInMain are not
 * persisted; the account repository fills them in (null while not yet computed).
 */
public class Account implements ISyncObject {

    private Long id;
    private String name;
    private String currencyCode;
    private String color;
    /**
     * Primitive, so never null; with the no-argument constructor it starts at 0, which is a
     * wallet.
     */
    private int type;
    private boolean skipInBalance;
    private int customOrder;
    /**
     * Like the other primitive fields, this maps to a NOT NULL column and starts as false or 0
     * until it is set.
     */
    private boolean deleted;
    private Long globalId;
    /**
     * Boxed, so it has three states: null is written as SQL NULL and read back as null, not as
     * false.
     */
    private Boolean synced;
    private Double balance;
    private Double balanceInMain;

    public Account() {
    }

    /**
     * Only the key is set; every other reference field stays null and every primitive field stays
     * 0 or false.
     */
    public Account(Long id) {
        this.id = id;
    }

    /**
     * The parameters follow the column order 0 to 9 used by AccountDao; balance and balanceInMain
     * are left null.
     */
    public Account(Long id, String name, String currencyCode, String color, int type, boolean skipInBalance, int customOrder, boolean deleted, Long globalId, Boolean synced) {
        this.id = id;
        this.name = name;
        this.currencyCode = currencyCode;
        this.color = color;
        this.type = type;
        this.skipInBalance = skipInBalance;
        this.customOrder = customOrder;
        this.deleted = deleted;
        this.globalId = globalId;
        this.synced = synced;
    }

    @Override
    public Long getId() {
        return id;
    }

    /**
     * AccountDao also calls this after an insert, with the new SQLite row id.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean getSkipInBalance() {
        return skipInBalance;
    }

    public void setSkipInBalance(boolean skipInBalance) {
        this.skipInBalance = skipInBalance;
    }

    public int getCustomOrder() {
        return customOrder;
    }

    public void setCustomOrder(int customOrder) {
        this.customOrder = customOrder;
    }

    public boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public Long getGlobalId() {
        return globalId;
    }

    @Override
    public void setGlobalId(Long globalId) {
        this.globalId = globalId;
    }

    @Override
    public Boolean getSynced() {
        return synced;
    }

    @Override
    public void setSynced(Boolean synced) {
        this.synced = synced;
    }

    public Double getBalance() {
        return balance;
    }

    public void setBalance(Double balance) {
        this.balance = balance;
    }

    public Double getBalanceInMain() {
        return balanceInMain;
    }

    public void setBalanceInMain(Double balanceInMain) {
        this.balanceInMain = balanceInMain;
    }

}
