/*
 * Pairs a request id with invoke params; the method name is not stored but always taken from
 * JsonConstants as "invoke".
 */
package com.vmware.vapi.internal.protocol.common.json;

/**
 * A JSON-RPC request to invoke an operation.
 */
public final class JsonApiRequest extends JsonBaseRequest {
    private final JsonInvokeParams params;

    public JsonApiRequest(String id, JsonInvokeParams params) {
        super(id);
        this.params = params;
    }

    public String getMethod() {
        return JsonConstants.RequestType.invoke.toString();
    }

    public JsonInvokeParams getParams() {
        return params;
    }
}
