/*
 * Plain sync record for an account, inheriting the shared SyncObject identifiers.
 */
package com.fenladex.money.sync.model;

public class SyncAccount extends SyncObject {

    public int type;
    public String name;
    public String color;
    public String currencyCode;
    public boolean skipInBalance;
    public boolean deleted;

}
