package com.vmware.vapi.internal.protocol.client.rpc;

import com.vmware.vapi.internal.core.abort.AbortHandle;

import java.io.InputStream;

/**
 * Sends requests and hands the frames of each response to the callback of its request.
 */
public interface CorrelatingClient {

    /**
     * @param length the request's length, -1 when unknown
     * @param abortHandle aborts the request; may be null
     */
    void send(InputStream request, int length, AbortHandle abortHandle, ResponseCallback cb);

    void close();

    /**
     * Receives the frames of a response, or its failure.
     */
    interface ResponseCallback {

        void received(InputStream frame);

        void failed(RuntimeException error);
    }
}
