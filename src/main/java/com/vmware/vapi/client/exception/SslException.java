package com.vmware.vapi.client.exception;

/**
 * A failure to set up TLS for a client.
 */
public class SslException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public SslException(Throwable cause) {
        super(cause);
    }

    public SslException(String message, Throwable cause) {
        super(message, cause);
    }
}
