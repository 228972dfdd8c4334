package com.fenladex.money.sync;

/**
 * Simple interface to report errors.
 */
public interface ErrorListener {

    /**
     * Reports an error.
     * @param message error message.
     */
    public void onError(String message);
}
