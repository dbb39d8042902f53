package com.vmware.vapi.std.introspection;

import com.vmware.vapi.bindings.server.AsyncContext;

import java.util.Set;

/**
 * Asynchronous implementation of the service introspection service.
 */
public interface ServiceProvider {

    /**
     * Completes the context with the ids of the provider's services.
     */
    void list(AsyncContext<Set<String>> asyncContext);

    /**
     * Completes the context with the ids of the service's operations.
     */
    void get(String id, AsyncContext<Set<String>> asyncContext);
}
