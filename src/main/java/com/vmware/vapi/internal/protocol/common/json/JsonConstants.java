package com.vmware.vapi.internal.protocol.common.json;

/**
 * Constants of the JSON-RPC protocol.
 */
public final class JsonConstants {

    private JsonConstants() {
    }

    /**
     * The request methods.
     */
    public enum RequestType {
        invoke
    }
}
