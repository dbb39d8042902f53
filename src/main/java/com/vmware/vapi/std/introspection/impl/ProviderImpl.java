/*
 * Answers with the identifier of the provider named in the invocation context; the async get
 * computes the same value synchronously and hands it to the context.
 */
package com.vmware.vapi.std.introspection.impl;

import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.bindings.server.InvocationContext;
import com.vmware.vapi.std.introspection.ProviderProvider;
import com.vmware.vapi.std.introspection.ProviderSyncProvider;

/**
 * Answers with the identifier of the provider that dispatched the call.
 */
public final class ProviderImpl implements ProviderProvider, ProviderSyncProvider {

    @Override
    public void get(AsyncContext<String> asyncContext) {
        asyncContext.setResult(get(asyncContext.getInvocationContext()));
    }

    @Override
    public String get(InvocationContext invocationContext) {
        return invocationContext.getProvider().getIdentifier();
    }
}
