/*
 * Holds the id that every response carries; subclasses add the result or progress payload.
 */
package com.vmware.vapi.internal.protocol.common.json;

/**
 * A JSON-RPC response.
 */
public abstract class JsonBaseResponse {
    private final String id;

    protected JsonBaseResponse(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
