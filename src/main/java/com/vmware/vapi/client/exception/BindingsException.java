package com.vmware.vapi.client.exception;

/**
 * A failure in the bindings: a value that does not fit its type, or a misuse of a binding class.
 */
public class BindingsException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public BindingsException(String message) {
        super(message);
    }
}
