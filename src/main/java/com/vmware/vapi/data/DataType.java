package com.vmware.vapi.data;

/**
 * The kinds of data values.
 */
public enum DataType {
    VOID, BOOLEAN, INTEGER, DOUBLE, STRING, BLOB, SECRET, OPTIONAL, LIST, STRUCTURE, ERROR;

    /**
     * @return the tag text of this kind on the wire
     */
    public String getValue() {
        return name();
    }
}
