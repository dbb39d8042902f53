/*
 * Callers get the two shared instances TRUE and FALSE, since the constructor is private.
 */
package com.vmware.vapi.data;

/**
 * A boolean value.
 */
public final class BooleanValue implements DataValue {
    private static final long serialVersionUID = 1L;
    public static final BooleanValue TRUE = new BooleanValue(true);
    public static final BooleanValue FALSE = new BooleanValue(false);

    private final boolean value;

    private BooleanValue(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    @Override
    public DataType getType() {
        return DataType.BOOLEAN;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the wrapped field rather than object identity, so a copy made by
        // deserialization still equals TRUE or FALSE.
        return obj instanceof BooleanValue && ((BooleanValue) obj).value == value;
    }

    @Override
    public int hashCode() {
        // Uses Boolean's hash, so the hash code depends only on the flag.
        return Boolean.valueOf(value).hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
