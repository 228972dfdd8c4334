package com.fenladex.money.sync;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashSet;

/**
 * Class which represents current sync state.
 */
public final class SyncStatus {

    public static final Companion Companion = new Companion();

    /**
     * Idle state
     */
    private static final int STATE_IDLE = 0;

    /**
     * Running state
     */
    private static int STATE_ACTIVE = 1;

    /**
     * State listeners
     */
    private final HashSet<SyncStateListener> listeners = new HashSet<SyncStateListener>();

    /**
     * Current state.
     */
    private int state = Companion.getStateIdle();

    public final boolean isActive() {
        return state == Companion.getStateActive();
    }

    /**
     * Set new sync state.
     * @param newState the state to set.
     */
    public final void setState(int newState) {
        int oldState = this.state;
        this.state = newState;
        // Listeners hear only real transitions. Setting the same state twice sends no second
        // onStarted or onStopped.
        if (oldState != newState) {
            dispatchState(newState);
        }
    }

    public final void notifyProgress(int done, int total) {
        // Progress goes to every listener regardless of the current state. Adding or removing a
        // listener from inside a callback throws ConcurrentModificationException.
        for (SyncStateListener listener : listeners) {
            listener.onProgress(done, total);
        }
    }

    /**
     * Add listener to the set.
     * @param listener the listener to add.
     */
    public final void addListener(SyncStateListener listener) {
        Intrinsics.checkParameterIsNotNull(listener, "listener");
        // Being a HashSet, a listener added twice is kept once, and notification order is
        // unspecified.
        this.listeners.add(listener);
    }

    /**
     * Remove listener from the set
     * @param listener the listener to remove.
     */
    public final void removeListener(SyncStateListener listener) {
        Intrinsics.checkParameterIsNotNull(listener, "listener");
        this.listeners.remove(listener);
    }

    private void dispatchState(int newState) {
        // States other than active and idle update the field but notify nobody.
        if (newState == Companion.getStateActive()) {
            notifyActive();
        } else if (newState == Companion.getStateIdle()) {
            notifyIdle();
        }
    }

    private void notifyActive() {
        for (SyncStateListener listener : listeners) {
            listener.onStarted();
        }
    }

    private void notifyIdle() {
        for (SyncStateListener listener : listeners) {
            listener.onStopped();
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public final int getStateIdle() {
            return STATE_IDLE;
        }

        public final int getStateActive() {
            return STATE_ACTIVE;
        }
    }
}
