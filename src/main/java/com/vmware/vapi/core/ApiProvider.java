package com.vmware.vapi.core;

import com.vmware.vapi.data.DataValue;

/**
 * Something that invokes operations of services: a server-side provider or a client protocol.
 */
public interface ApiProvider {

    void invoke(String serviceId,
                String operationId,
                DataValue input,
                ExecutionContext ctx,
                AsyncHandle<MethodResult> asyncHandle);
}
