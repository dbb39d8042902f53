package com.vmware.vapi.bindings.server;

/**
 * Completes a call to an asynchronous service implementation.
 *
 * @param <T> Java type of the operation's output
 */
public interface AsyncContext<T> {

    void setResult(T result);

    /**
     * Ends the call in an error: a binding error as itself, any other as an internal server error.
     */
    void setError(RuntimeException error);

    InvocationContext getInvocationContext();
}
