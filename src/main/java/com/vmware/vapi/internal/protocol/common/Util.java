package com.vmware.vapi.internal.protocol.common;

import com.vmware.vapi.internal.core.abort.AbortHandle;
import com.vmware.vapi.internal.protocol.client.rpc.CorrelatingClient.ResponseCallback;

import java.util.concurrent.CancellationException;

import org.apache.http.client.methods.HttpPost;

/**
 * Helpers of the protocol transports.
 */
public final class Util {

    private Util() {
    }

    /**
     * @param abortHandle may be null: never aborted
     * @return true, after reporting a failure to the callback, when the request was aborted
     */
    public static boolean checkRequestAborted(AbortHandle abortHandle, ResponseCallback cb) {
        if (abortHandle != null && abortHandle.isAborted()) {
            cb.failed(new CancellationException("The request was aborted"));
            return true;
        }
        return false;
    }

    /**
     * Makes an abort of the handle abort the POST.
     */
    public static void registerAbortListener(ResponseCallback cb, final HttpPost post,
            AbortHandle abortHandle) {
        if (abortHandle != null) {
            abortHandle.addAbortListener(new AbortHandle.AbortListener() {
                @Override
                public void onAbort() {
                    post.abort();
                }
            });
        }
    }
}
