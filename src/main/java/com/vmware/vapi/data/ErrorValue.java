/*
 * An error is a StructValue whose getType reports ERROR, overriding the kind StructValue gives.
 */
package com.vmware.vapi.data;

/**
 * A structure that describes an error.
 */
public final class ErrorValue extends StructValue {
    private static final long serialVersionUID = 1L;

    public ErrorValue(String name) {
        super(name);
    }

    @Override
    public DataType getType() {
        return DataType.ERROR;
    }
}
