package com.vmware.vapi.std.introspection;

import com.vmware.vapi.bindings.server.AsyncContext;

import java.util.Set;

/**
 * Asynchronous implementation of the operation introspection service.
 */
public interface OperationProvider {

    /**
     * Completes the context with the ids of the service's operations.
     */
    void list(String serviceId, AsyncContext<Set<String>> asyncContext);

    /**
     * Completes the context with the description of the operation.
     */
    void get(String serviceId, String operationId,
            AsyncContext<OperationTypes.Info> asyncContext);
}
