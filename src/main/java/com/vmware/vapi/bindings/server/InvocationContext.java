package com.vmware.vapi.bindings.server;

import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.internal.bindings.LocalProvider;

/**
 * What a service implementation gets with each call.
 */
public final class InvocationContext {
    private final ExecutionContext executionContext;
    private final LocalProvider provider;

    public InvocationContext(ExecutionContext executionContext, LocalProvider provider) {
        this.executionContext = executionContext;
        this.provider = provider;
    }

    public ExecutionContext getExecutionContext() {
        return executionContext;
    }

    /**
     * @return the provider that dispatched the call
     */
    public LocalProvider getProvider() {
        return provider;
    }
}
