/*
 * Holds a 64-bit long, so any Java int or long fits without loss. equals compares the numbers and
 * hashCode follows Long.hashCode, so equal values hash alike.
 */
package com.vmware.vapi.data;

/**
 * An integer value.
 */
public final class IntegerValue implements DataValue {
    private static final long serialVersionUID = 1L;
    private final long value;

    public IntegerValue(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    @Override
    public DataType getType() {
        return DataType.INTEGER;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof IntegerValue && ((IntegerValue) obj).value == value;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(value).hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
