/*
 * An optional is unset when its inner value is null. Both constructors allow null, so new
 * OptionalValue() and new OptionalValue(null) give the same unset state. Two unset values are
 * equal and both hash to 0.
 */
package com.vmware.vapi.data;

/**
 * A value that may be set or unset.
 */
public final class OptionalValue implements DataValue {
    private static final long serialVersionUID = 1L;
    private final DataValue value;

    /**
     * Creates an unset optional value.
     */
    public OptionalValue() {
        this(null);
    }

    public OptionalValue(DataValue value) {
        this.value = value;
    }

    public boolean isSet() {
        return value != null;
    }

    /**
     * @return the value, or null when unset
     */
    public DataValue getValue() {
        return value;
    }

    @Override
    public DataType getType() {
        return DataType.OPTIONAL;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof OptionalValue)) {
            return false;
        }
        DataValue other = ((OptionalValue) obj).value;
        // An unset value equals only another unset value; a set value compares by its inner
        // value's equals.
        return value == null ? other == null : value.equals(other);
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
        // Prints unset, or the inner text wrapped in optional(...); for example, a StringValue of
        // a gives optional("a").
        return value == null ? "unset" : "optional(" + value + ")";
    }
}
