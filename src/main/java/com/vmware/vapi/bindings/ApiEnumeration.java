package com.vmware.vapi.bindings;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An open enumeration binding: its class lists the known constants, and it can hold other names.
 *
 * @param <T> the enumeration class
 */
public abstract class ApiEnumeration<T extends ApiEnumeration<T>> implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;

    protected ApiEnumeration(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass()
                && name.equals(((ApiEnumeration<?>) obj).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    /**
     * @return the constants by name
     */
    protected static <T extends ApiEnumeration<T>> Map<String, T> buildNameMap(T[] values) {
        Map<String, T> map = new HashMap<String, T>();
        for (T value : values) {
            map.put(value.name(), value);
        }
        return map;
    }
}
