package com.vmware.vapi.internal.protocol.common.http;

import com.vmware.vapi.internal.core.abort.AbortHandle;

import java.util.concurrent.CancellationException;

/**
 * Turns a failure of the HTTP library into the unchecked exception that a caller gets.
 */
public final class ApacheHttpClientExceptionTranslator {

    private ApacheHttpClientExceptionTranslator() {
    }

    /**
     * @return an abort as such, a RuntimeException as it is, any other exception wrapped
     */
    public static RuntimeException translate(Exception ex, AbortHandle abortHandle) {
        if (abortHandle != null && abortHandle.isAborted()) {
            CancellationException aborted = new CancellationException("The request was aborted");
            aborted.initCause(ex);
            return aborted;
        }
        if (ex instanceof RuntimeException) {
            return (RuntimeException) ex;
        }
        return new RuntimeException("HTTP request failed: " + ex, ex);
    }
}
