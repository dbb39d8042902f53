package com.vmware.vapi.internal.core.abort;

import java.util.ArrayList;
import java.util.List;

/**
 * Aborts a request, and tells its listeners when it is aborted.
 */
public final class AbortHandle {
    private final List<AbortListener> listeners = new ArrayList<AbortListener>();
    private boolean aborted;

    /**
     * Told when the handle is aborted.
     */
    public interface AbortListener {
        void onAbort();
    }

    public void abort() {
        List<AbortListener> toTell;
        synchronized (this) {
            if (aborted) {
                return;
            }
            aborted = true;
            toTell = new ArrayList<AbortListener>(listeners);
        }
        for (AbortListener listener : toTell) {
            listener.onAbort();
        }
    }

    public synchronized boolean isAborted() {
        return aborted;
    }

    /**
     * Adds a listener; one added after the abort is told at once.
     */
    public void addAbortListener(AbortListener listener) {
        synchronized (this) {
            if (!aborted) {
                listeners.add(listener);
                return;
            }
        }
        listener.onAbort();
    }
}
