/*
 * Value object that names the service and operation to invoke, together with the execution context
 * and input; JsonApiRequest carries it as its params. Every field is stored as given, with no
 * checks, and exposed only through getters.
 */
package com.vmware.vapi.internal.protocol.common.json;

import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.data.DataValue;

/**
 * The params of an invoke request: which operation of which service, with what context and input.
 */
public final class JsonInvokeRequestParams2 implements JsonInvokeParams {
    private final String serviceId;
    private final String operationId;
    private final ExecutionContext ctx;
    private final DataValue input;

    public JsonInvokeRequestParams2(String serviceId, String operationId, ExecutionContext ctx,
            DataValue input) {
        this.serviceId = serviceId;
        this.operationId = operationId;
        this.ctx = ctx;
        this.input = input;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getOperationId() {
        return operationId;
    }

    public ExecutionContext getCtx() {
        return ctx;
    }

    public DataValue getInput() {
        return input;
    }
}
