package com.vmware.vapi.internal.protocol.common.json;

import com.vmware.vapi.Message;
import com.vmware.vapi.MessageFactory;
import com.vmware.vapi.dsig.json.SignatureException;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.Validate;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

/**
 * The JsonSecurityContextSerializer handles the serialization
 * of the security context.  The issue with the serialization
 * of the security context is that the order of the Json object
 * attributes is important for properly calculating the signature, but there is
 * no way to guarantee a certain order, when de-serializing into an object and
 * then re-serializing back to Json. Therefore the serialized security context
 * is inserted directly into the serialized request.
 */
public final class JsonSecurityContextSerializer {

    /**
     * The default offset to be added to the current time when generating the
     * expires attribute within the security context.
     */
    public final static int TS_DEF_OFFSET = 10;
    /** Message used to report signature serialization errors */
    private static final Message SERIALIZATION_ERROR = MessageFactory
            .getMessage("vapi.signature.serialization");

    /** The name of the security ctx json element */
    private static final String SEC_CTX_NAME = "securityCtx";

    /** Used as a place holder to insert the security ctx element */
    private static final Pattern EXEC_CTX_REGEXP = Pattern
            .compile("\"ctx\"\\s*:\\s*\\{");

    /** Json object delimiter */
    private static final String JSON_OBJ_DELIM = ":";

    /** Json string delimiter */
    private static final String QUOT = "\"";

    /**
     * This plain mapper has no vAPI module. It is used both to parse requests and to write
     * security context maps.
     */
    private static final ObjectMapper jsonMapper = new ObjectMapper();

    // ////////////////////////////////////////////////////////////////////////
    // // INTERFACE METHODS //////////////////////////////////////////////////

    /**
     * Serializes the security context and adds it into the request
     *
     * The security context is serialized to Json and inserted as text into
     * the request, so that the rest of the message is not
     * serialized/de-serialized again, which could reorder its elements. A
     * simple pattern match locates the execution context in the message and
     * the security context is placed at the beginning of it.
     *
     * @param ctx
     *            map of security tokens
     * @param request
     *            Complete Json message as string
     * @return Updated message with added security context
     */
    public String serializeSecurityContext(final Map<String, Object> ctx,
            final String request) {

        // Only the map is turned into JSON here. Its text is spliced into the request, so the rest
        // of the request keeps its exact byte order, which the signature depends on.
        return serializeSecurityContext(toJsonString(ctx), request);
    }

    /**
     * Removes the signature attribute from the security context attribute
     *
     * @param request
     *            Json message as string
     * @return Message without any signature.
     */
    public String removeSignature(final String request) {
        Validate.notNull(request);

        // Parsing and re-serializing rebuilds the whole message. Attribute order in the result
        // follows the parsed tree, not the input text.
        final JsonNode requestTree = parseToTree(request);

        // extract the security context sub tree
        final JsonNode secCtx = requestTree
                .findPath(JsonSecurityContextSerializer.SEC_CTX_NAME);
        // remove the signature from it
        ((ObjectNode) secCtx).remove("signature");

        return toJsonString(requestTree);
    }

    // ////////////////////////////////////////////////////////////////////////
    // // SERIALIZATION METHODS /////////////////////////////////////////

    private String serializeSecurityContext(final String ctx,
            final String request) {
        // The request must contain "ctx" followed by a colon and an opening brace. Only the first
        // such match is used.
        Validate.notNull(ctx);
        Validate.notNull(request);

        // For example, ctx {"a":1} inserted into {"params":{"ctx":{"appCtx":{}}}} gives
        // {"params":{"ctx":{"securityCtx":{"a":1},"appCtx":{}}}}.
        final StringBuilder result = new StringBuilder();

        // find in the request string the position where to insert the
        // security context
        int pos = findEndPosition(request, EXEC_CTX_REGEXP);

        // String representation of security context
        final StringBuilder secCtx = new StringBuilder();
        // This builds "securityCtx":<ctx>. The name is a fixed constant, so it needs no escaping.
        quote(secCtx, SEC_CTX_NAME).append(JSON_OBJ_DELIM);
        secCtx.append(ctx);

        // compose the result; the security context is always followed by a
        // comma
        result.append(request.substring(0, pos)).append(secCtx.toString())
        .append(",").append(request.substring(pos));

        return result.toString();
    }

    /**
     * Parses the message into Json tree structure
     *
     * @param message
     *            Json message to be parsed
     * @return {@link JsonNode} representing the root of the Json message tree
     */
    private static JsonNode parseToTree(final String message) {
        // A null message gives a null tree rather than an exception.
        if (message == null) {
            return null;
        }

        try {
            return jsonMapper.readTree(message);
        } catch (final JsonProcessingException e) {
            // Parse failures are reported as SignatureException carrying the serialization
            // message.
            throw new SignatureException(SERIALIZATION_ERROR, e);
        } catch (final IOException e) {
            throw new SignatureException(SERIALIZATION_ERROR, e);
        }

    }

    // ////////////////////////////////////////////////////////////////////////
    // // AUXILIARY-HELPER METHODS //////////////////////////////////////

    /**
     * Appends the passed string to the builder enclosed in quotes.
     */
    private StringBuilder quote(final StringBuilder builder, final String str) {
        assert (builder != null);
        assert (str != null);

        // str is not escaped, so it must be a plain name with no quotes or backslashes.
        return builder.append(QUOT).append(str).append(QUOT);
    }

    /**
     * Returns properly formatted Json serialization of the passed object
     *
     * @param ctx
     *            Object to serialize
     * @return JSON string
     */
    public String toJsonString(final Object ctx) {
        try {
            return jsonMapper.writeValueAsString(ctx);
        } catch (final JsonGenerationException e) {
            throw new SignatureException(SERIALIZATION_ERROR, e);
        } catch (final JsonMappingException e) {
            throw new SignatureException(SERIALIZATION_ERROR, e);
        } catch (final IOException e) {
            throw new SignatureException(SERIALIZATION_ERROR, e);
        }
    }

    /**
     * Returns the position in the message where the pattern/substring ends.
     *
     * @param request
     *            request message
     * @param regexp
     *            Pattern to match in the request
     * @return End position (-1 if pattern not found)
     */
    private int findEndPosition(final String request, final Pattern regexp) {
        assert (request != null);
        assert (regexp != null);

        // The pattern allows any whitespace around the colon. find stops at the first occurrence
        // in the request.
        final Matcher m = regexp.matcher(request);
        if (m.find()) {
            // end() is the index just after the opening brace, where the new attribute goes.
            return m.end();
        }

        return -1;
    }

}
