/*
 * Holds a JSON-RPC error's code, message and optional data text, all set once in the constructor
 * and never changed.
 */
package com.vmware.vapi.internal.protocol.common.json;

/**
 * A JSON-RPC error object.
 */
public final class JsonError {
    /**
     * A JSON-RPC code such as -32600, which JsonInvalidRequest uses for an invalid request.
     */
    private final int code;
    private final String message;
    private final String data;

    /**
     * @param data additional text, may be null
     */
    public JsonError(int code, String message, String data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }
}
