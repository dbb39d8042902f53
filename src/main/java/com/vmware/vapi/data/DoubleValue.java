/*
 * Wraps one double. Equality uses Double.compare, so NaN equals NaN while 0.0 and -0.0 differ.
 * This matches Double.hashCode, so equal values hash alike.
 */
package com.vmware.vapi.data;

/**
 * A floating point value.
 */
public final class DoubleValue implements DataValue {
    private static final long serialVersionUID = 1L;
    private final double value;

    public DoubleValue(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }

    @Override
    public DataType getType() {
        return DataType.DOUBLE;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DoubleValue
                && Double.compare(((DoubleValue) obj).value, value) == 0;
    }

    @Override
    public int hashCode() {
        return Double.valueOf(value).hashCode();
    }

    @Override
    public String toString() {
        // Follows String.valueOf; for example, ten billion prints as 1.0E10.
        return String.valueOf(value);
    }
}
