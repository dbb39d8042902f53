package com.vmware.vapi.bindings.type;

/**
 * A Java List and a ListValue.
 */
public class ListType implements Type {
    private final Type elementType;

    public ListType(Type elementType) {
        this.elementType = elementType;
    }

    public Type getElementType() {
        return elementType;
    }
}
