/*
 * Holds a byte array by reference: the constructor does not copy it and getValue returns the same
 * array. Changes the caller makes to the array therefore show in this value.
 */
package com.vmware.vapi.data;

import java.util.Arrays;

/**
 * A value of raw bytes.
 */
public final class BlobValue implements DataValue {
    private static final long serialVersionUID = 1L;
    private final byte[] value;

    public BlobValue(byte[] value) {
        this.value = value;
    }

    public byte[] getValue() {
        return value;
    }

    @Override
    public DataType getType() {
        return DataType.BLOB;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares contents with Arrays.equals, so two blobs with equal bytes are equal, and
        // hashCode agrees with this.
        return obj instanceof BlobValue && Arrays.equals(((BlobValue) obj).value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        // Prints only the length; for example, three bytes print as blob[3 bytes].
        return "blob[" + value.length + " bytes]";
    }
}
