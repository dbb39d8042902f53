package com.vmware.vapi.core;

/**
 * Definition details of an operation.
 */
public final class MethodDefinition {

    private MethodDefinition() {
    }

    /**
     * Whether an operation runs as a task.
     */
    public enum TaskSupport {
        NONE
    }
}
