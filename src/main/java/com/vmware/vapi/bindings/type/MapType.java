package com.vmware.vapi.bindings.type;

/**
 * A Java Map and a ListValue of structures with the fields key and value.
 */
public final class MapType implements Type {
    private final Type keyType;
    private final Type valueType;

    public MapType(Type keyType, Type valueType) {
        this.keyType = keyType;
        this.valueType = valueType;
    }

    public Type getKeyType() {
        return keyType;
    }

    public Type getValueType() {
        return valueType;
    }
}
