package com.vmware.vapi.bindings.type;

/**
 * A Java Set and a ListValue.
 */
public final class SetType extends ListType {

    public SetType(Type elementType) {
        super(elementType);
    }
}
