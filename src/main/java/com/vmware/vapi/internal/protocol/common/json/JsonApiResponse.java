/*
 * Carries the final MethodResult of an invoke together with the response id inherited from the
 * base class.
 */
package com.vmware.vapi.internal.protocol.common.json;

import com.vmware.vapi.core.MethodResult;

/**
 * The final response to an invoke request.
 */
public final class JsonApiResponse extends JsonBaseResponse {
    private final MethodResult result;

    public JsonApiResponse(String id, MethodResult result) {
        super(id);
        this.result = result;
    }

    public MethodResult getResult() {
        return result;
    }
}
