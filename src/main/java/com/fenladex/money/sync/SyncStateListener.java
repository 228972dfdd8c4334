package com.fenladex.money.sync;

/**
 * Represents a listener to monitor sync state.
 */
public interface SyncStateListener {

    /**
     * Fired when sync process is started.
     */
    void onStarted();

    /**
     * Fired when sync process is stopped.
     */
    void onStopped();

    /**
     * Fired when progress changes
     * @param current how much is done
     * @param total total amount to sync.
     */
    void onProgress(int current, int total);
}
