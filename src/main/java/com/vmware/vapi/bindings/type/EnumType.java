package com.vmware.vapi.bindings.type;

import com.vmware.vapi.bindings.ApiEnumeration;

/**
 * An enumeration binding and the StringValue of its name.
 */
public final class EnumType implements Type {
    private final Class<? extends ApiEnumeration<?>> bindingClass;

    public EnumType(Class<? extends ApiEnumeration<?>> bindingClass) {
        this.bindingClass = bindingClass;
    }

    public Class<? extends ApiEnumeration<?>> getBindingClass() {
        return bindingClass;
    }
}
