package com.vmware.vapi.std.introspection;

import com.vmware.vapi.bindings.server.InvocationContext;

/**
 * Synchronous implementation of the provider introspection service.
 */
public interface ProviderSyncProvider {

    /**
     * @return the provider's identifier
     */
    String get(InvocationContext invocationContext);
}
