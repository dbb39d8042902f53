package com.vmware.vapi.core;

/**
 * Receives the outcome of an asynchronous call.
 *
 * @param <T> type of the result
 */
public abstract class AsyncHandle<T> {

    /**
     * Completes the call with its result.
     */
    public abstract void setResult(T result);

    /**
     * Completes a call that failed outside the service, in the transport or the protocol.
     */
    public abstract void setError(RuntimeException error);
}
