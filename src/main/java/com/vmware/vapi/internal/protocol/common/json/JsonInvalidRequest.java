package com.vmware.vapi.internal.protocol.common.json;

/**
 * A request that is not a valid JSON-RPC request.
 */
public class JsonInvalidRequest extends Exception {
    private static final long serialVersionUID = 1L;
    private final String id;
    private final int code;

    public JsonInvalidRequest(String message, String id) {
        this(message, id, -32600);
    }

    protected JsonInvalidRequest(String message, String id, int code) {
        super(message);
        this.id = id;
        this.code = code;
    }

    /**
     * @return the id of the request, null when it was not read yet
     */
    public String getId() {
        return id;
    }

    /**
     * @return the JSON-RPC error code that answers this failure
     */
    public int getCode() {
        return code;
    }
}
