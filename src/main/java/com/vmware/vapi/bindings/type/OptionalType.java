package com.vmware.vapi.bindings.type;

/**
 * A value that may be absent: null in Java, an unset OptionalValue as data.
 */
public final class OptionalType implements Type {
    private final Type elementType;

    public OptionalType(Type elementType) {
        this.elementType = elementType;
    }

    public Type getElementType() {
        return elementType;
    }
}
