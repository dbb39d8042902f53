package com.vmware.vapi.internal.util;

/**
 * Argument checks.
 */
public final class Validate {

    private Validate() {
    }

    /**
     * @throws IllegalArgumentException when the value is null
     */
    public static void notNull(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("The value must not be null");
        }
    }
}
