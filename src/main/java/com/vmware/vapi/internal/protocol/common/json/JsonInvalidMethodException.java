package com.vmware.vapi.internal.protocol.common.json;

/**
 * A request for a method that does not exist.
 */
public class JsonInvalidMethodException extends JsonInvalidRequest {
    private static final long serialVersionUID = 1L;

    public JsonInvalidMethodException(String id, String method, String message) {
        super(message, id, -32601);
    }
}
