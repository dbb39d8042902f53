/*
 * Lists the services of the provider named in the invocation context, and the operations of one of
 * them. Both answers are new LinkedHashSets copied from the provider's key sets, in their
 * iteration order, so a caller can change them without touching the provider. The static service
 * lookup is shared with OperationImpl, which counts on it to throw NotFound for an unknown id.
 */
package com.vmware.vapi.std.introspection.impl;

import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.bindings.server.InvocationContext;
import com.vmware.vapi.internal.bindings.ApiInterfaceSkeleton;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.introspection.ServiceProvider;
import com.vmware.vapi.std.introspection.ServiceSyncProvider;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Answers with the services of the provider that dispatched the call.
 */
public final class ServiceImpl implements ServiceProvider, ServiceSyncProvider {

    @Override
    public void list(AsyncContext<Set<String>> asyncContext) {
        // Runs the synchronous list on the context's InvocationContext and passes the set on to
        // setResult.
        asyncContext.setResult(list(asyncContext.getInvocationContext()));
    }

    @Override
    public Set<String> list(InvocationContext invocationContext) {
        return new LinkedHashSet<String>(invocationContext.getProvider().getInterfaces().keySet());
    }

    @Override
    public void get(String id, AsyncContext<Set<String>> asyncContext) {
        // A NotFound from service is thrown from here before setResult runs.
        asyncContext.setResult(get(id, asyncContext.getInvocationContext()));
    }

    @Override
    public Set<String> get(String id, InvocationContext invocationContext) {
        return new LinkedHashSet<String>(service(invocationContext, id).getMethods().keySet());
    }

    /**
     * @throws NotFound when the provider has no such service
     */
    static ApiInterfaceSkeleton service(InvocationContext invocationContext, String id) {
        ApiInterfaceSkeleton service = invocationContext.getProvider().getInterfaces().get(id);
        if (service == null) {
            // The message carries the id as given; for example, "no.such.service" gives "Unknown
            // service no.such.service", as ApiClientTest expects.
            throw new NotFound(Collections.singletonList("Unknown service " + id));
        }
        return service;
    }
}
