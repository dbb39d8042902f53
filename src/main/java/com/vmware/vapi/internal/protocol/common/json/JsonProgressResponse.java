package com.vmware.vapi.internal.protocol.common.json;

import com.vmware.vapi.data.DataValue;

/**
 * A response that reports progress before the final one.
 */
public final class JsonProgressResponse extends JsonBaseResponse {
    private final DataValue progress;

    public JsonProgressResponse(String id, DataValue progress) {
        super(id);
        this.progress = progress;
    }

    public DataValue getProgress() {
        return progress;
    }
}
