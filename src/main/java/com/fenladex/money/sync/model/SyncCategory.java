/*
 * Plain sync record for a category, built on SyncObject's identifiers.
 */
package com.fenladex.money.sync.model;

public class SyncCategory extends SyncObject {

    public int type;
    public String name;
    public String icon;
    public boolean deleted;
}
