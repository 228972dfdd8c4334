/*
 * Checked exception for sync failures, carrying only a detail message.
 */
package com.fenladex.money.sync;

public class SyncException extends Exception {

    public SyncException(String detailMessage) {
        super(detailMessage);
    }
}
