package com.vmware.vapi.internal.protocol.common.json;

import org.codehaus.jackson.JsonParseException;

/**
 * JSON that is no valid tagged data value.
 */
public class JsonInvalidDataValueException extends JsonParseException {
    private static final long serialVersionUID = 1L;

    public JsonInvalidDataValueException(String message) {
        super(message, null);
    }
}
