package com.vmware.vapi.std.introspection;

import com.vmware.vapi.bindings.type.StringType;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;

import java.util.Collections;

/**
 * Type definitions of the provider introspection service.
 */
public final class ProviderDefinitions {

    /** get takes no input. */
    public static final StructType __getInput = new StructType("operation-input",
            Collections.<String, Type>emptyMap(), null);

    /** get gives the provider's identifier. */
    public static final Type __getOutput = new StringType();

    private ProviderDefinitions() {
    }
}
