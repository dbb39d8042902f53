package com.vmware.vapi.dsig.json;

import com.vmware.vapi.Message;

/**
 * A failure to handle the signed security context of a message.
 */
public class SignatureException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public SignatureException(Message message, Throwable cause) {
        super(message.getDefaultMessage(), cause);
    }
}
