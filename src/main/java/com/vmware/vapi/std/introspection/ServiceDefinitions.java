package com.vmware.vapi.std.introspection;

import com.vmware.vapi.bindings.type.SetType;
import com.vmware.vapi.bindings.type.StringType;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;

import java.util.Collections;

/**
 * Type definitions of the service introspection service.
 */
public final class ServiceDefinitions {

    /** list takes no input. */
    public static final StructType __listInput = new StructType("operation-input",
            Collections.<String, Type>emptyMap(), null);

    /** list gives the ids of the provider's services. */
    public static final Type __listOutput = new SetType(new StringType());

    /** get takes the service's id. */
    public static final StructType __getInput = new StructType("operation-input",
            Collections.<String, Type>singletonMap("id", new StringType()), null);

    /** get gives the ids of the service's operations. */
    public static final Type __getOutput = new SetType(new StringType());

    private ServiceDefinitions() {
    }
}
