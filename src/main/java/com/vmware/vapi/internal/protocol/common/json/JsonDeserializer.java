package com.vmware.vapi.internal.protocol.common.json;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonParseException;

/**
 * Reads JSON-RPC requests and responses.
 */
public interface JsonDeserializer {

    /**
     * Reads a request.
     */
    JsonBaseRequest requestDeserialize(String jsonRequest)
            throws JsonInvalidMethodParamsException, JsonInvalidRequest,
            JsonInvalidDataValueException, JsonInvalidMethodException, JsonParseException,
            IOException;

    /**
     * Reads a response; a malformed response and a JSON-RPC error end in a CoreException.
     */
    JsonBaseResponse responseDeserialize(InputStream jsonResponse,
            JsonConstants.RequestType responseType);
}
