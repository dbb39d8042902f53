/*
 * Turns JSON-RPC 2.0 text into request and response objects with a streaming Jackson parser,
 * reading tokens in order without building a tree. requestDeserialize reads a request string whose
 * params give a service id, operation id, execution context and input value. responseDeserialize
 * reads a response stream whose result holds output, error or progress, or whose top-level error
 * member reports a protocol failure. Data values go through deserializeDataValue, which dispatches
 * on arrays, primitives or single-key objects named after a DataType. The data-value helpers share
 * one convention: each is called with the parser on the value or its type-name field, and returns
 * with the parser on the token just after that value.
 */
package com.vmware.vapi.internal.protocol.common.json;

import com.vmware.vapi.CoreException;
import com.vmware.vapi.MessageFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.BlobValue;
import com.vmware.vapi.data.BooleanValue;
import com.vmware.vapi.data.DataType;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.DoubleValue;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.data.IntegerValue;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.OptionalValue;
import com.vmware.vapi.data.SecretValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.data.VoidValue;
import com.vmware.vapi.internal.diagnostics.DiagnosticsKey;
import com.vmware.vapi.internal.security.SecurityUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.StopWatch;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Json message deserializer to deserialize from json to Api* messages.
 */
public class JsonMsgDeserializer2 implements JsonDeserializer {
    /**
     * Keys read inside a response's result object; only the first field of result is examined.
     */
    private static final String OUTPUT = "output";
    /**
     * Also matched against top-level response members, where it marks a JSON-RPC protocol error
     * rather than a vAPI error value.
     */
    private static final String ERROR = "error";
    private static final String PROGRESS = "progress";
    /**
     * Both requests and responses must carry exactly this jsonrpc value; anything else is rejected
     * as soon as it is read.
     */
    private static final String RPC_VERSION = "2.0";

    /**
     * Each call creates a fresh parser from this factory, so no parsing state is shared across
     * calls.
     */
    private final JsonFactory factory;
    private static final String MSG_RESPONSE_DESERIALIZER_TIME = "msgResponseDeserializerTimer2";
    private static final String MSG_REQUEST_DESERIALIZER_TIME = "msgRequestDeserializerTimer2";

    /**
     * Reported by parseJsonObject when a security context holds anything other than strings and
     * nested objects.
     */
    private static final String INVALID_TYPE_IN_SECURITY_CONTEXT_MSG =
        "Found invalid type in the security context";

    /**
     * JsonMsgDeserializer2 default constructor.
     */
    public JsonMsgDeserializer2() {
        factory = new JsonFactory();
        new DiagnosticsKey("JsonMsgDeserializer2",
                new String[]{MSG_REQUEST_DESERIALIZER_TIME, MSG_RESPONSE_DESERIALIZER_TIME});
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JsonBaseRequest requestDeserialize(final String jsonRequest)
            throws JsonInvalidMethodParamsException, JsonInvalidRequest,
            JsonInvalidDataValueException, JsonInvalidMethodException, JsonParseException,
            IOException {
        final StopWatch msgRequestDeserializerTimer = new StopWatch();
        msgRequestDeserializerTimer.start();
        try {
            String rpcVersion = null;
            String id = null;
            String jsonMethod = null;
            JsonInvokeParams jirp = null;
            // The first token is assumed to be the request's opening brace and is not checked.
            final JsonParser jp = factory.createJsonParser(jsonRequest);
            jp.nextToken(); // START_OBJECT
            JsonToken nextToken;
            // Each pass starts on a top-level field name; a null token means the input ended
            // early, and the missing-field checks after the loop then report what was never seen.
            while ((nextToken = jp.nextToken()) != JsonToken.END_OBJECT && nextToken != null) {
                JsonToken token = jp.getCurrentToken();
                if (token != JsonToken.FIELD_NAME) {
                    // id holds whatever has been parsed so far, so errors raised before the id
                    // member carry a null id.
                    throw new JsonInvalidRequest(String.format(
                            "Received unexpected json token %s", token), id);
                }
                final String jsonNode = jp.getCurrentName();
                if (jsonNode.equals("jsonrpc")) {
                    jp.nextToken();
                    rpcVersion = jp.getText();
                    if (!rpcVersion.equals(RPC_VERSION)) {
                        throw new JsonInvalidRequest(String.format(
                                "Received Invalid rpc version %s", rpcVersion), id);
                    }
                } else if (jsonNode.equals("id")) {
                    jp.nextToken();
                    // The id is kept as token text, so a numeric id such as 7 becomes the string
                    // "7".
                    id = jp.getText();
                } else if (jsonNode.equals("method")) {
                    jp.nextToken();
                    jsonMethod = jp.getText();
                    // Only the invoke request type is accepted, and its string form must match
                    // exactly.
                    if (!JsonConstants.RequestType.invoke.toString().equals(jsonMethod)) {
                        throw new JsonInvalidMethodException(id, jsonMethod, "Invalid method:"
                                + jsonMethod);
                    }
                } else if (jp.getText().equals("params")) {
                    // START_OBJECT
                    nextExpectedToken(jp, JsonToken.START_OBJECT);
                    // FIELD NAME
                    nextExpectedToken(jp, JsonToken.FIELD_NAME);
                    // Params must open with an object holding at least one field; the four values
                    // below are filled as their keys appear, in any order.
                    ExecutionContext ctx = null;
                    String serviceId = null;
                    String operationId = null;
                    DataValue dv = null;
                    // Each branch leaves the parser on the next field name or on the params
                    // closing brace, which ends this loop and lets the outer loop advance past
                    // params.
                    while ((token = jp.getCurrentToken()) != JsonToken.END_OBJECT) {
                        if (token != JsonToken.FIELD_NAME) {
                            throw new JsonInvalidRequest(String.format(
                                    "Received unexpected json token %s", token), id);
                        }
                        final String fieldName = jp.getCurrentName();
                        if ("ctx".equals(fieldName)) {
                            jp.nextToken();
                            ctx = deserializeExCtx(jp, id);
                            // deserializeExCtx stops on the context's closing brace, so this step
                            // moves to the following field.
                            jp.nextToken();

                        } else if ("serviceId".equals(fieldName)) {
                            jp.nextToken();
                            serviceId = jp.getText();
                            // Step past the scalar so the loop condition sees the next field name.
                            jp.nextToken();
                        } else if ("operationId".equals(fieldName)) {
                            jp.nextToken();
                            operationId = jp.getText();
                            jp.nextToken();
                        } else if ("input".equals(fieldName)) {
                            jp.nextToken();
                            // No extra step here: deserializeDataValue already leaves the parser
                            // on the token after the input value.
                            dv = deserializeDataValue(jp);
                        } else {
                            // Keys in params other than the four known ones are rejected rather
                            // than skipped.
                            throw new JsonInvalidRequest(String.format(
                                    "Unexpected field in '%s' value: %s",
                                    "params", fieldName), id);
                        }
                    }
                    // All four params members are required; a missing one is reported by name, for
                    // example "Missing node: ctx".
                    verifyFieldProcessed("serviceId", serviceId, id);
                    verifyFieldProcessed("operationId", operationId, id);
                    verifyFieldProcessed("ctx", ctx, id);
                    verifyFieldProcessed("input", dv, id);

                    jirp = new JsonInvokeRequestParams2(serviceId, operationId, ctx, dv);

                } else {
                    throw new JsonInvalidRequest(String.format(
                            "Received unexpected jsonNode %s", jsonNode), id);
                }
            }
            // Top-level members may come in any order, but each must appear; a repeated member
            // overwrites the earlier value.
            verifyFieldProcessed("jsonrpc", rpcVersion, id);
            verifyFieldProcessed("id", id, id);
            verifyFieldProcessed("method", jsonMethod, id);
            verifyFieldProcessed("params", jirp, id);
            return new JsonApiRequest(id, jirp);
        } finally {
            // Running in finally stops the timer whether parsing returns or throws.
            msgRequestDeserializerTimer.stop();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JsonBaseResponse responseDeserialize(final InputStream jsonResponse,
            final JsonConstants.RequestType responseType) {
        try {
            String rpcVersion = null;
            String id = null;
            DataValue output = null;
            ErrorValue error = null;
            DataValue progress = null;
            final JsonParser jp = factory.createJsonParser(jsonResponse);
            // Skips the response's opening brace without checking it.
            jp.nextToken();
            JsonToken nextToken;
            while (((nextToken = jp.nextToken()) != JsonToken.END_OBJECT) && nextToken != null) {
                JsonToken token = jp.getCurrentToken();
                if (token != JsonToken.FIELD_NAME) {
                    throw toVapiCoreException(new JsonInvalidResponse(String.format(
                            "Received unexpected json token %s",
                            token)));
                }
                final String jsonNode = jp.getCurrentName();
                if ("jsonrpc".equals(jsonNode)) {
                    jp.nextToken();
                    rpcVersion = jp.getText();
                    if (!RPC_VERSION.equals(rpcVersion)) {
                        throw toVapiCoreException(new JsonInvalidResponse(String.format(
                                "Received Invalid rpc version %s", rpcVersion)));
                    }
                } else if ("id".equals(jsonNode)) {
                    jp.nextToken();
                    id = jp.getText();
                } else if ("result".equals(jsonNode)) {
                    // Result must be an object; its first field decides the outcome.
                    nextExpectedToken(jp, JsonToken.START_OBJECT);

                    nextExpectedToken(jp, JsonToken.FIELD_NAME);

                    final String fieldName = jp.getCurrentName();
                    if (OUTPUT.equals(fieldName)) {
                        jp.nextToken();
                        // Returns with the parser on the closing token of the result object, so
                        // the outer loop moves on to the next top-level field, such as a later "id".
                        output = deserializeDataValue(jp);
                    }  else if (ERROR.equals(fieldName)) {
                        // An error result has the shape error -> {K: {Name: {fields}}}; K is not
                        // checked here, and deserializeErrorValue begins from that key.
                        nextExpectedToken(jp, JsonToken.START_OBJECT);

                        nextExpectedToken(jp, JsonToken.FIELD_NAME);
                        // deserializeErrorValue ends just past the wrapper's closing brace, which
                        // puts the parser on the result object's closing brace.
                        error = deserializeErrorValue(jp);
                    } else if (PROGRESS.equals(fieldName)) {
                        jp.nextToken();
                        // Progress responses return after the loop, before the output and error
                        // checks below.
                        progress = deserializeDataValue(jp);
                    }
                } else if (ERROR.equals(jsonNode)) {
                    // A top-level error member is a JSON-RPC protocol error; its code, message and
                    // data are collected as text, and the call always ends with an exception.
                    String jsonErrorCode = null;
                    String jsonErrorMessage = null;
                    String jsonErrorData = null;
                    // Step onto the error object's opening brace so the loop below starts at its
                    // first key.
                    jp.nextToken();
                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                        if (jp.getCurrentToken() != JsonToken.FIELD_NAME) {
                            throw toVapiCoreException(new JsonInvalidResponse(String.format(
                                    "Received unexpected json token %s",
                                    jp.getCurrentToken())));
                        }
                        if ("code".equals(jp.getCurrentName())) {
                            jp.nextToken();
                            jsonErrorCode = jp.getText();
                        } else if ("message".equals(jp.getCurrentName())) {
                            jp.nextToken();
                            jsonErrorMessage = jp.getText();
                        } else if ("data".equals(jp.getCurrentName())) {
                            jp.nextToken();
                            jsonErrorData = jp.getText();
                        }
                    }
                    final String errorMessage = "Recieved JSON-RPC 2.0 error with code:"
                            + jsonErrorCode + " and message:" + jsonErrorMessage;
                    // Thrown unwrapped here and turned into CoreException by the matching catch
                    // below, with code and data kept on the cause.
                    throw new JsonInvalidResponse(errorMessage, jsonErrorCode, jsonErrorData);
                } else {
                    throw toVapiCoreException(new JsonInvalidResponse(String.format(
                            "Received unexpected jsonNode %s",
                            jsonNode)));
                }
            }
            if (progress != null) {
                return new JsonProgressResponse(id, progress);
            }
            // Output and error exclude each other: for example, two result members, one with
            // output and one with error, set both and are rejected here.
            if (output != null && error != null) {
                throw toVapiCoreException(new JsonInvalidResponse(
                        "Received both Result and Error values"));
            } else if (output == null && error == null) {
                throw toVapiCoreException(new JsonInvalidResponse(
                        "Both Result and Error Values are missing"));
            } else if (output != null) {
                return new JsonApiResponse(id, MethodResult.newResult(output));
            }
            // Reached only when error alone is set.
            return new JsonApiResponse(id, MethodResult.newErrorResult(error));
        } catch (JsonInvalidResponse e) {
            throw toVapiCoreException(e);
        } catch (JsonParseException e) {
            throw toVapiCoreException(e);
        } catch (IOException e) {
            throw toVapiCoreException(e);
        }
    }

    /**
     * Entered on the ctx object's opening brace and returns on its closing brace. appCtx entries
     * become string pairs, so {"appCtx":{"a":"1"}} yields application data a=1. securityCtx is
     * passed to deserializeSecurityContext; without it the security context stays null.
     */
    private static ExecutionContext deserializeExCtx(final JsonParser jp, final String id)
            throws JsonParseException, JsonInvalidMethodParamsException, IOException {
        final Map<String, String> map = new HashMap<String, String>();
        ExecutionContext.SecurityContext sc = null;

        // Each pass lands on a field name of the ctx object.
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            final String fieldName = jp.getCurrentName();

            if (fieldName.equals("appCtx")) {
                jp.nextToken();

                // Each pass reads a key, then steps onto its value; the loop ends on the closing
                // brace of appCtx.
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    final String key = jp.getText();

                    jp.nextToken();
                    final String value = jp.getText();
                    map.put(key, value);
                }
            } else if (fieldName.equals("securityCtx")) {
                jp.nextToken();
                sc = deserializeSecurityContext(jp, id);
            }
        }

        return new ExecutionContext(new ExecutionContext.ApplicationData(map), sc);
    }

    /**
     * Called with the parser on the securityCtx value; a non-object value such as null gives a
     * null security context and leaves the parser where it is. Otherwise every key maps to a
     * string or nested map from parseJsonObject. schemeId must be a string and is copied under
     * authn_scheme_id before the map goes to SecurityUtil.
     */
    private static ExecutionContext.SecurityContext deserializeSecurityContext(JsonParser jp, String id)
            throws JsonParseException, JsonInvalidMethodParamsException, IOException {
        Map<String, Object> secCtxData = new HashMap<>();
        JsonToken currentToken = jp.getCurrentToken();
        if (currentToken != JsonToken.START_OBJECT) {
            return null;
        }
        jp.nextToken();
        String key;
        Object value;
        // parseJsonObject leaves the parser on the next key or on the closing brace, so reading
        // the current token here decides whether another pair follows.
        while (currentToken != JsonToken.END_OBJECT) {
            key = jp.getText();
            jp.nextToken();
            value = parseJsonObject(jp);
            secCtxData.put(key, value);
            currentToken = jp.getCurrentToken();
        }
        final Object schemeId = secCtxData.get("schemeId");
        // getClass rather than instanceof means only an exact String passes, so a nested map under
        // schemeId is rejected.
        if (schemeId == null || (schemeId.getClass() != String.class)) {
            throw new JsonInvalidMethodParamsException(id, "Missing or invalid value type for 'schemeId'");
        }
        secCtxData.put("authn_scheme_id", schemeId);
        return SecurityUtil.createDefaultSecurityContext(secCtxData);
    }

    /**
     * Accepts only strings and objects, recursing into objects to build nested maps; numbers,
     * booleans, arrays and null raise CoreException. For example, {"a":{"b":"x"}} gives a map from
     * a to a map from b to x.
     */
    private static Object parseJsonObject(JsonParser jp) throws JsonParseException, IOException {
        Object value = null;
        JsonToken curr = jp.getCurrentToken();
        if (curr == JsonToken.VALUE_STRING) {
            value = jp.getText();
        } else if (curr == JsonToken.START_OBJECT) {
            jp.nextToken();
            String key;
            Object val;
            final Map<String, Object> data = new HashMap<String, Object>();
            while (curr != JsonToken.END_OBJECT) {
                key = jp.getText();
                jp.nextToken();
                val = parseJsonObject(jp);
                data.put(key, val);
                curr = jp.getCurrentToken();
            }
            value = data;
        } else {
            throw toVapiCoreException(new RuntimeException(INVALID_TYPE_IN_SECURITY_CONTEXT_MSG));
        }
        // Moves past the string or past the object's closing brace, so the caller finds the parser
        // on the token after the value.
        jp.nextToken();
        return value;
    }

    /**
     * Entered on the structure type-name field and reads {"structure":{Name:{fields}}} into a
     * StructValue called Name. For {"structure":{"P":{"x":1}}}, the loop step lands on 1,
     * getCurrentName still reports x, and deserializeDataValue leaves the parser on the inner
     * closing brace.
     */
    static StructValue deserializeStructValue(final JsonParser jp) throws JsonParseException,
            IOException {
        nextExpectedToken(jp, JsonToken.START_OBJECT);
        nextExpectedToken(jp, JsonToken.FIELD_NAME);
        final StructValue sv = new StructValue(jp.getCurrentName());
        nextExpectedToken(jp, JsonToken.START_OBJECT);
        // Move to the first field name, or to the fields object's closing brace when it is empty.
        jp.nextToken();
        // Each step moves from a field name onto its value; after the last value it lands on the
        // closing brace of the Name object, which ends the loop, and an empty field list ends it
        // the same way.
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            final String fieldName = jp.getCurrentName();
            sv.setField(fieldName, deserializeDataValue(jp));
        }
        // The remaining closing brace belongs to the outer structure wrapper.
        nextExpectedToken(jp, JsonToken.END_OBJECT);
        jp.nextToken();
        return sv;
    }

    /**
     * Starts on the opening bracket and returns past the closing one; each element helper leaves
     * the parser on the next element or on the closing bracket.
     */
    static ListValue deserializeListValue(final JsonParser jp) throws JsonParseException,
            IOException {
        final ListValue lv = new ListValue();
        jp.nextToken();
        while (jp.getCurrentToken() != JsonToken.END_ARRAY) {
            if (jp.getCurrentToken() == JsonToken.START_OBJECT
                    || jp.getCurrentToken() == JsonToken.START_ARRAY) {
                lv.add(deserializeDataValue(jp));
            } else {
                lv.add(deserializePrimitiveValue(jp));
            }
        }
        jp.nextToken();

        return lv;
    }

    /**
     * Booleans are tried first, because getBooleanValue throws JsonParseException on any other
     * token. The catch maps the rest: integers to IntegerValue as a long, floats to DoubleValue,
     * null to VoidValue and anything else to StringValue of its text. For example, 3 gives
     * IntegerValue 3 and "on" gives StringValue on.
     */
    static DataValue deserializePrimitiveValue(final JsonParser jp) throws JsonParseException,
            IOException {
        try {
            DataValue dv = null;
            if (jp.getBooleanValue()) {
                dv = BooleanValue.TRUE;
            } else {
                dv = BooleanValue.FALSE;
            }
            jp.nextToken();
            return dv;
        } catch (JsonParseException jpEx) {
            // When called on a field name, move to that field's value before classifying it.
            if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                jp.nextValue();
            }
            final JsonToken curr = jp.getCurrentToken();
            DataValue dv = null;
            if (curr == JsonToken.VALUE_NUMBER_INT) {
                dv = new IntegerValue(jp.getLongValue());
            } else if (curr == JsonToken.VALUE_NUMBER_FLOAT) {
                dv = new DoubleValue(jp.getDoubleValue());
            } else if (curr == JsonToken.VALUE_NULL) {
                dv = VoidValue.getInstance();
            } else {
                dv = new StringValue(jp.getText());
            }
            jp.nextToken();
            return dv;
        }
    }

    /**
     * Entered on the optional type-name field; {"optional":null} yields an empty OptionalValue and
     * {"optional":5} wraps IntegerValue 5. Both paths finish past the wrapper's closing brace.
     */
    static OptionalValue deserializeOptionalValue(final JsonParser jp) throws JsonParseException,
            IOException {
        if (jp.nextToken() == JsonToken.VALUE_NULL) {
            nextExpectedToken(jp, JsonToken.END_OBJECT);
            jp.nextToken();
            return new OptionalValue();
        }

        final OptionalValue result = new OptionalValue(deserializeDataValue(jp));
        jp.nextToken(); // END_OBJECT

        return result;
    }

    /**
     * Reads the secret as one text value, and the wrapper must close right after it.
     */
    static SecretValue deserializeSecretValue(final JsonParser jp) throws JsonParseException,
            IOException {
        jp.nextToken();
        final String text = jp.getText();
        nextExpectedToken(jp, JsonToken.END_OBJECT);
        jp.nextToken();
        return new SecretValue(text.toCharArray());
    }

    /**
     * getBinaryValue decodes the value's base64 text into bytes.
     */
    static BlobValue deserializeBinaryValue(final JsonParser jp) throws JsonParseException,
            IOException {
        jp.nextToken();
        final byte[] bytes = jp.getBinaryValue();
        nextExpectedToken(jp, JsonToken.END_OBJECT);
        jp.nextToken();
        return new BlobValue(bytes);
    }

    /**
     * Uses the same layout and stepping as deserializeStructValue, but the name after the
     * type-name key becomes the ErrorValue name.
     */
    static ErrorValue deserializeErrorValue(final JsonParser jp) throws JsonParseException,
            IOException {
        nextExpectedToken(jp, JsonToken.START_OBJECT);
        nextExpectedToken(jp, JsonToken.FIELD_NAME);
        final ErrorValue val = new ErrorValue(jp.getText());
        nextExpectedToken(jp, JsonToken.START_OBJECT);
        jp.nextToken();
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            final String fieldName = jp.getCurrentName();
            val.setField(fieldName, deserializeDataValue(jp));
        }
        nextExpectedToken(jp, JsonToken.END_OBJECT);
        jp.nextToken();
        return val;
    }

    /**
     * Arrays become lists; an object is entered and its single key picks the type; any other token
     * goes to deserializePrimitiveValue. A key that is not one of the five DataType names raises
     * JsonInvalidDataValueException.
     */
    static DataValue deserializeDataValue(final JsonParser jp) throws JsonParseException,
            IOException {
        if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
            return deserializeListValue(jp);
        } else if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
            jp.nextToken();
        }
        if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
            final String dataType = jp.getCurrentName();
            if (dataType.equals(DataType.STRUCTURE.getValue())) {
                return deserializeStructValue(jp);
            } else if (dataType.equals(DataType.OPTIONAL.getValue())) {
                return deserializeOptionalValue(jp);
            } else if (dataType.equals(DataType.SECRET.getValue())) {
                return deserializeSecretValue(jp);
            } else if (dataType.equals(DataType.BLOB.getValue())) {
                return deserializeBinaryValue(jp);
            } else if (dataType.equals(DataType.ERROR.getValue())) {
                return deserializeErrorValue(jp);
            }
            throw new JsonInvalidDataValueException("Unexpected JSON field detected: " + dataType);
        } else {
            return deserializePrimitiveValue(jp);
        }
    }

    /**
     * Advances one token and fails unless it is the expected kind; the parser has moved either
     * way.
     */
    static void nextExpectedToken(final JsonParser jp, final JsonToken expected)
            throws JsonParseException, IOException {
        if (jp.nextToken() != expected) {
            throw new JsonInvalidDataValueException(String.format(
                    "Expected %s JSON token but detected %s", expected, jp.getCurrentToken()));
        }
    }

    /**
     * Null means the member never appeared; the exception carries the request id known so far.
     */
    private static void verifyFieldProcessed(final String fieldName, final Object value,
            final String id) throws JsonInvalidMethodParamsException {
        if (value == null) {
            throw new JsonInvalidMethodParamsException(id, "Missing node: " + fieldName);
        }
    }

    /**
     * The message is looked up from the resource key, with the original message as its argument,
     * and the original exception stays attached as the cause.
     */
    private static CoreException toVapiCoreException(final Exception ex) {
        return new CoreException(MessageFactory.getMessage(
                "vapi.json.deserialize.ioerror", ex.getMessage()), ex);
    }
}
