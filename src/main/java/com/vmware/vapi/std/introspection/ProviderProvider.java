package com.vmware.vapi.std.introspection;

import com.vmware.vapi.bindings.server.AsyncContext;

/**
 * Asynchronous implementation of the provider introspection service.
 */
public interface ProviderProvider {

    /**
     * Completes the context with the provider's identifier.
     */
    void get(AsyncContext<String> asyncContext);
}
