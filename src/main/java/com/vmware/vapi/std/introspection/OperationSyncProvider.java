package com.vmware.vapi.std.introspection;

import com.vmware.vapi.bindings.server.InvocationContext;

import java.util.Set;

/**
 * Synchronous implementation of the operation introspection service.
 */
public interface OperationSyncProvider {

    /**
     * @return the ids of the service's operations
     */
    Set<String> list(String serviceId, InvocationContext invocationContext);

    /**
     * @return the description of the operation
     */
    OperationTypes.Info get(String serviceId, String operationId,
            InvocationContext invocationContext);
}
