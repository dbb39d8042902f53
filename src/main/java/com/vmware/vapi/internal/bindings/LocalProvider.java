/*
 * Serves calls in this process: the constructor indexes each given service skeleton by its
 * identifier, and invoke finds the service by id, wraps the execution context together with this
 * provider in an InvocationContext, and hands the call to the skeleton, which then finds the
 * operation by name.
 */
package com.vmware.vapi.internal.bindings;

import com.vmware.vapi.bindings.server.InvocationContext;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A provider that serves services in this process, dispatching each call by its service id.
 */
public final class LocalProvider implements ApiProvider {
    private final String identifier;
    private final Map<String, ApiInterfaceSkeleton> interfaces =
            new LinkedHashMap<String, ApiInterfaceSkeleton>();

    public LocalProvider(String identifier, ApiInterfaceSkeleton... interfaces) {
        this.identifier = identifier;
        for (ApiInterfaceSkeleton iface : interfaces) {
            // When two services share an identifier, the later one wins but stays at the position
            // the first one took in the order.
            this.interfaces.put(iface.getIdentifier(), iface);
        }
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * @return the services by id, in the order they were given
     */
    public Map<String, ApiInterfaceSkeleton> getInterfaces() {
        return Collections.unmodifiableMap(interfaces);
    }

    @Override
    public void invoke(String serviceId, String operationId, DataValue input, ExecutionContext ctx,
            AsyncHandle<MethodResult> asyncHandle) {
        ApiInterfaceSkeleton iface = interfaces.get(serviceId);
        if (iface == null) {
            // An unknown service id completes the handle with a not_found error instead of
            // throwing, so the caller learns of it through the handle like any other failed call.
            asyncHandle.setResult(MethodResult.newErrorResult(ApiMethodSkeleton.newError(
                    ApiMethodSkeleton.NOT_FOUND, "Unknown service " + serviceId)));
        } else {
            iface.invoke(operationId, new InvocationContext(ctx, this), input, asyncHandle);
        }
    }
}
