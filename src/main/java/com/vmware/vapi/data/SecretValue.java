package com.vmware.vapi.data;

import java.util.Arrays;

/**
 * A secret text value, such as a password. Its text is never shown by toString.
 */
public final class SecretValue implements DataValue {
    private static final long serialVersionUID = 1L;
    private final char[] value;

    public SecretValue(char[] value) {
        this.value = value;
    }

    public char[] getValue() {
        return value;
    }

    @Override
    public DataType getType() {
        return DataType.SECRET;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SecretValue && Arrays.equals(((SecretValue) obj).value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        return "<secret>";
    }
}
