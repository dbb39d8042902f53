package com.vmware.vapi.core;

import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ErrorValue;

/**
 * The outcome of an operation: its output, or the error it ended in.
 */
public final class MethodResult {
    private final DataValue output;
    private final ErrorValue error;

    private MethodResult(DataValue output, ErrorValue error) {
        this.output = output;
        this.error = error;
    }

    public static MethodResult newResult(DataValue output) {
        return new MethodResult(output, null);
    }

    public static MethodResult newErrorResult(ErrorValue error) {
        return new MethodResult(null, error);
    }

    /**
     * @return the output, or null when the operation ended in an error
     */
    public DataValue getOutput() {
        return output;
    }

    /**
     * @return the error, or null when the operation succeeded
     */
    public ErrorValue getError() {
        return error;
    }
}
