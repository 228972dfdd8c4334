package com.fenladex.money.sync;

import com.dropbox.core.v2.files.DownloadErrorException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.RetryException;
import com.fasterxml.jackson.databind.deser.UnresolvedForwardReference;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;

/**
 * Represents a sync step to execute.
 */
public abstract class SyncTask<T> {

    /**
     * Set only when a run fails. A later successful run does not clear it.
     */
    public String errorMessage;

    public boolean failed;

    protected abstract T doExecute() throws SyncException, com.dropbox.core.BadResponseException, com.dropbox.core.v2.files.DeleteErrorException, DownloadErrorException, NetworkIOException, RetryException,
            UnresolvedForwardReference, InvalidFormatException, InterruptedException;

    /**
     * Executes the task and catches any exception thrown by it.
     * @return task result or null in case of failure.
     */
    public T runSafely() {
        // Reset on every run so it reflects only the latest call.
        failed = false;
        T result = null;
        try {
            result = doExecute();
        } catch (Exception ex) {
            ex.printStackTrace();
            failed = true;
            errorMessage = ex.getMessage();
        }
        // Null on failure, but doExecute may also return null, so check failed instead.
        return result;
    }
}
