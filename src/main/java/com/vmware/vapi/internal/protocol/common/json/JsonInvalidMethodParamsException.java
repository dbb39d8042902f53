package com.vmware.vapi.internal.protocol.common.json;

/**
 * A request whose params are missing or invalid.
 */
public class JsonInvalidMethodParamsException extends JsonInvalidRequest {
    private static final long serialVersionUID = 1L;

    public JsonInvalidMethodParamsException(String id, String message) {
        super(message, id, -32602);
    }
}
