package com.vmware.vapi;

/**
 * An unchecked failure of the runtime, described by a message.
 */
public class CoreException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CoreException(Message message, Throwable cause) {
        super(message.getDefaultMessage(), cause);
    }
}
