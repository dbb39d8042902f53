package com.vmware.vapi.bindings.type;

/**
 * Text: a Java String and a StringValue.
 */
public final class StringType implements Type {
}
