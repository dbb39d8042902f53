package com.vmware.vapi.std.introspection;

import com.vmware.vapi.bindings.server.InvocationContext;

import java.util.Set;

/**
 * Synchronous implementation of the service introspection service.
 */
public interface ServiceSyncProvider {

    /**
     * @return the ids of the provider's services
     */
    Set<String> list(InvocationContext invocationContext);

    /**
     * @return the ids of the service's operations
     */
    Set<String> get(String id, InvocationContext invocationContext);
}
