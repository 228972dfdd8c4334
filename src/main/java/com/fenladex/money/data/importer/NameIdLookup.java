/*
 * Maps a name and a long type to an id.
 */
package com.fenladex.money.data.importer;

public abstract class NameIdLookup {
    public abstract long resolveId(String name, long type);
}
