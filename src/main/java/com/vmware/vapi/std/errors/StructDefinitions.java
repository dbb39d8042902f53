package com.vmware.vapi.std.errors;

import com.vmware.vapi.bindings.type.ListType;
import com.vmware.vapi.bindings.type.StringType;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;

import java.util.Collections;

/**
 * Type definitions of the standard errors.
 */
public final class StructDefinitions {

    /** The error of something that does not exist; its binding is {@link NotFound}. */
    public static final StructType notFound = new StructType(
            "com.vmware.vapi.std.errors.not_found",
            Collections.<String, Type>singletonMap("messages", new ListType(new StringType())),
            NotFound.class);

    private StructDefinitions() {
    }
}
