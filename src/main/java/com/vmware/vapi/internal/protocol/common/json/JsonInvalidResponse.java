package com.vmware.vapi.internal.protocol.common.json;

/**
 * A response that is not a valid JSON-RPC response, or a JSON-RPC error.
 */
public class JsonInvalidResponse extends Exception {
    private static final long serialVersionUID = 1L;

    public JsonInvalidResponse(String message) {
        super(message);
    }

    /**
     * @param code the JSON-RPC error code, already part of the message
     * @param data the JSON-RPC error data, added to the message when present
     */
    public JsonInvalidResponse(String message, String code, String data) {
        super(data == null ? message : message + " and data:" + data);
    }
}
