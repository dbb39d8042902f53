/*
 * Wraps one Java String. Equality and hashing follow String, so comparison is case-sensitive.
 */
package com.vmware.vapi.data;

/**
 * A string value.
 */
public final class StringValue implements DataValue {
    private static final long serialVersionUID = 1L;
    private final String value;

    public StringValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public DataType getType() {
        return DataType.STRING;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StringValue && value.equals(((StringValue) obj).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        // Wraps the text in double quotes, so a StringValue of abc prints as "abc", also when it
        // appears inside a ListValue's text.
        return "\"" + value + "\"";
    }
}
