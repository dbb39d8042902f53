/*
 * Holds the request id common to every request; subclasses add method and params.
 */
package com.vmware.vapi.internal.protocol.common.json;

/**
 * A JSON-RPC request.
 */
public abstract class JsonBaseRequest {
    private final String id;

    protected JsonBaseRequest(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
