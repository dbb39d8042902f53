/*
 * Represents the absence of data as one shared value reached through getInstance; equality rests
 * only on the class, so every VoidValue equals every other and all hash to 0.
 */
package com.vmware.vapi.data;

/**
 * The value of no data.
 */
public final class VoidValue implements DataValue {
    private static final long serialVersionUID = 1L;
    private static final VoidValue INSTANCE = new VoidValue();

    private VoidValue() {
    }

    public static VoidValue getInstance() {
        return INSTANCE;
    }

    @Override
    public DataType getType() {
        return DataType.VOID;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof VoidValue;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public String toString() {
        return "void";
    }
}
