package com.vmware.vapi.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A named structure of fields, kept in insertion order.
 */
public class StructValue implements DataValue {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final Map<String, DataValue> fields = new LinkedHashMap<String, DataValue>();

    public StructValue(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setField(String field, DataValue value) {
        fields.put(field, value);
    }

    /**
     * @return the field's value, or null when the structure has no such field
     */
    public DataValue getField(String field) {
        return fields.get(field);
    }

    public Map<String, DataValue> getFields() {
        return fields;
    }

    public Set<String> getFieldNames() {
        return fields.keySet();
    }

    /**
     * @return a new value of the same kind and name holding the same field values
     */
    public StructValue copy() {
        StructValue copy = getType() == DataType.ERROR ? new ErrorValue(name) : new StructValue(name);
        copy.fields.putAll(fields);
        return copy;
    }

    @Override
    public DataType getType() {
        return DataType.STRUCTURE;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof StructValue)) {
            return false;
        }
        StructValue other = (StructValue) obj;
        return getType() == other.getType() && name.equals(other.name)
                && fields.equals(other.fields);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + fields.hashCode();
    }

    @Override
    public String toString() {
        return name + fields;
    }
}
