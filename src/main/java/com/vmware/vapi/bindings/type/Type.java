package com.vmware.vapi.bindings.type;

/**
 * The type of a value in the bindings: it says how a Java value and a data value convert.
 */
public interface Type {
}
