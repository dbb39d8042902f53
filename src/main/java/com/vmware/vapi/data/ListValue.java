/*
 * Keeps values in insertion order in a mutable list. getList returns that same list, so changes
 * made through it change this value. Equality and hashing follow List, element by element in
 * order, so [1, 2] and [2, 1] differ.
 */
package com.vmware.vapi.data;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of values.
 */
public final class ListValue implements DataValue {
    private static final long serialVersionUID = 1L;
    /**
     * Starts empty; no constructor takes elements, so values arrive only through add or through
     * the list that getList returns.
     */
    private final List<DataValue> list = new ArrayList<DataValue>();

    public void add(DataValue value) {
        list.add(value);
    }

    public List<DataValue> getList() {
        return list;
    }

    @Override
    public DataType getType() {
        return DataType.LIST;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ListValue && list.equals(((ListValue) obj).list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public String toString() {
        return list.toString();
    }
}
