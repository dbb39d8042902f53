/*
 * Converts vAPI data values, method results, execution contexts and JSON-RPC request, response and
 * error objects into JSON through Jackson. A static SimpleModule holds one custom serializer per
 * type, and each mapper that registers the module uses those serializers. Container serializers
 * (optional, list, struct, error, method result, request, response) pass nested values back
 * through writeObject, writeObjectField or defaultSerializeField. Jackson then picks the matching
 * serializer for each nested value, so a whole value tree is walked recursively. Jackson
 * IOExceptions are logged and rethrown as CoreException.
 */
package com.vmware.vapi.internal.protocol.common.json;

import com.vmware.vapi.CoreException;
import com.vmware.vapi.MessageFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.BlobValue;
import com.vmware.vapi.data.BooleanValue;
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
import com.vmware.vapi.internal.dsig.json.CanonicalizationUtil;

import java.io.IOException;
import java.util.Collections;

import org.apache.commons.lang.time.StopWatch;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.module.SimpleModule;
import org.codehaus.jackson.map.ser.std.SerializerBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class serializes JSON-RPC messages and vAPI values to JSON
 */
public class JsonMsgSerializer2 implements JsonSerializer {

    /**
     * Timer name given to the DiagnosticsKey created in the constructor.
     */
    private final static String MSG_RESPONSE_SERIALIZER_TIME=
            "msgResponseSerializerTimer2";
    private final static Logger logger = LoggerFactory.getLogger(
            JsonMsgSerializer2.class);
    /**
     * Shared by every instance and by serializeToString; the static block below fills it once at
     * class load, before any constructor can register it, and the Version is only module metadata.
     */
    private static SimpleModule module = new SimpleModule("vAPI",
            new Version(0,1,0, "alpha"));

    static {
        // Each serializer is bound to the class passed to its SerializerBase constructor, so
        // nested values reached through writeObject are handled by these serializers instead of
        // Jackson's default handling for those classes.
        module.addSerializer(new VoidValueSerializer());
        module.addSerializer(new BooleanValueSerializer());
        module.addSerializer(new IntegerValueSerializer());
        module.addSerializer(new DoubleValueSerializer());
        module.addSerializer(new StringValueSerializer());
        module.addSerializer(new BlobValueSerializer());
        module.addSerializer(new OptionalValueSerializer());
        module.addSerializer(new ListValueSerializer());
        module.addSerializer(new StructValueSerializer());
        module.addSerializer(new SecretValueSerializer());
        module.addSerializer(new ErrorValueSerializer());
        module.addSerializer(new MethodResultSerializer());
        module.addSerializer(new AppContextSerializer());
        module.addSerializer(new ApiRequestSerializer());
        module.addSerializer(new ApiResponseSerializer());
        module.addSerializer(new JsonErrorSerializer());
    }

    /**
     * Serializer for VoidValue
     */
    private static class VoidValueSerializer extends
            SerializerBase<VoidValue> {
        public VoidValueSerializer() {
            super(VoidValue.class);
        }

        @Override
        public void serialize(VoidValue value, JsonGenerator jgen,
                SerializerProvider provider) throws IOException,
                JsonProcessingException {
            // A VoidValue carries no content, so it is written as JSON null.
            jgen.writeNull();
        }
    }

    /**
     * Serializer for BooleanValue
     */
    private static class BooleanValueSerializer extends
            SerializerBase<BooleanValue> {
        public BooleanValueSerializer() {
            super(BooleanValue.class);
        }

        @Override
        public void serialize(BooleanValue value, JsonGenerator jgen,
                SerializerProvider provider) throws IOException,
                JsonProcessingException {
            jgen.writeBoolean(value.getValue());
        }
    }

    /**
     * Serializer for IntegerValue
     */
    private static class IntegerValueSerializer extends
            SerializerBase<IntegerValue> {
        public IntegerValueSerializer() {
            super(IntegerValue.class);
        }

        @Override
        public void serialize(IntegerValue value, JsonGenerator jgen,
                SerializerProvider provider) throws IOException,
                JsonProcessingException {
            jgen.writeNumber(value.getValue());
        }
    }

    /**
     * Serializer for DoubleValue
     */
    private static class DoubleValueSerializer extends
            SerializerBase<DoubleValue> {
        public DoubleValueSerializer() {
            super(DoubleValue.class);
        }

        @Override
        public void serialize(DoubleValue value, JsonGenerator jgen,
                SerializerProvider provider) throws IOException,
                JsonProcessingException {
            // The number is written in the form returned by
            // CanonicalizationUtil.canonicalizeDouble, not as the raw double; the writeNumber
            // overload used depends on that method's return type.
            jgen.writeNumber(CanonicalizationUtil.canonicalizeDouble(
                    value.getValue()));
        }
    }

    /**
     * Serializer for StringValue
     */
    private static class StringValueSerializer extends
            SerializerBase<StringValue> {
        public StringValueSerializer() {
            super(StringValue.class);
        }

        @Override
        public void serialize(StringValue value, JsonGenerator jgen,
                SerializerProvider provider) throws IOException,
                JsonProcessingException {
            jgen.writeString(value.getValue());
        }
    }

    /**
     * Serializer for BlobValue
     */
    private static class BlobValueSerializer extends SerializerBase<BlobValue> {
        public BlobValueSerializer() {
            super(BlobValue.class);
        }

        @Override
        public void serialize(BlobValue value, JsonGenerator jgen,
                SerializerProvider provider) throws IOException,
                JsonProcessingException {
            // The blob becomes a one-field object keyed by the value type's name, {"<type>":
            // content}; defaultSerializeField lets Jackson render the content with whatever
            // serializer matches its Java type.
            jgen.writeStartObject();
            provider.defaultSerializeField(value.getType().getValue(),
                    value.getValue(), jgen);
            jgen.writeEndObject();
        }
    }

    /**
     * Serializer for OptionalValue
     */
    private static class OptionalValueSerializer extends
            SerializerBase<OptionalValue> {
        public OptionalValueSerializer() {
            super(OptionalValue.class);
        }

        @Override
        public void serialize(OptionalValue value, JsonGenerator jgen,
                SerializerProvider provider) throws IOException,
                JsonProcessingException {
            // The optional becomes a one-field object keyed by its type name; an unset optional
            // gives {"<type>": null}, while a set one delegates its inner DataValue, so a nested
            // struct or list goes through its own serializer here.
            jgen.writeStartObject();
            jgen.writeFieldName(value.getType().getValue());
            if (value.isSet()) {
                jgen.writeObject(value.getValue());
            } else {
                jgen.writeNull();
            }
            jgen.writeEndObject();
        }
    }

    /**
     * Serializer for ListValue
     */
    private static class ListValueSerializer extends SerializerBase<ListValue> {
        public ListValueSerializer() {
            super(ListValue.class);
        }

        @Override
        public void serialize(ListValue value, JsonGenerator jgen,
                SerializerProvider provider) throws IOException,
                JsonProcessingException {
            // Each element is written with writeObject, so Jackson chooses the serializer per
            // element; an empty list gives [].
            jgen.writeStartArray();
            for (DataValue serializeValue : value.getList()) {
                jgen.writeObject(serializeValue);
            }
            jgen.writeEndArray();
        }
    }

    /**
     * Serializer for StructValue
     */
    private static class StructValueSerializer extends
            SerializerBase<StructValue> {
        public StructValueSerializer() {
            super(StructValue.class);
        }

        @Override
        public void serialize(StructValue value, JsonGenerator jgen,
                SerializerProvider provider) throws IOException,
                JsonProcessingException {
            // Produces two nested objects, {"<type>": {"<struct name>": {fields}}}; the field map
            // is serialized by Jackson with each field value dispatched back to this module, and
            // both writeEndObject calls are needed to close the inner object and then the outer
            // one.
            jgen.writeStartObject();
            jgen.writeObjectFieldStart(value.getType().getValue());
            jgen.writeObjectField(value.getName(), value.getFields());
            jgen.writeEndObject();
            jgen.writeEndObject();
        }
    }

    /**
     * Serializer for ErrorValue
     */
    private static class ErrorValueSerializer extends
            SerializerBase<ErrorValue> {
        public ErrorValueSerializer() {
            super(ErrorValue.class);
        }

        @Override
        public void serialize(ErrorValue error, JsonGenerator jgen,
                SerializerProvider provider) throws IOException,
                JsonProcessingException {
            // Same two-level shape as a struct, {"<type>": {"<error name>": {fields}}}, with field
            // values serialized recursively.
            jgen.writeStartObject();
            jgen.writeObjectFieldStart(error.getType().getValue());
            jgen.writeObjectField(error.getName(), error.getFields());
            jgen.writeEndObject();
            jgen.writeEndObject();
        }
    }

    /**
     * Secret serializer
     */
    private static class SecretValueSerializer extends
    SerializerBase<SecretValue> {
        public SecretValueSerializer() {
            super(SecretValue.class);
        }

        @Override
        public void serialize(SecretValue value, JsonGenerator jgen,
                SerializerProvider provider) throws IOException,
                JsonProcessingException {
            // The secret content is converted with new String and written as a plain JSON string
            // under the type name, {"<type>": "<text>"}.
            jgen.writeStartObject();
            jgen.writeStringField(value.getType().getValue(),
                    new String(value.getValue()));
            jgen.writeEndObject();
        }
    }

    /**
     * MethodResult serializer
     */
    private static class MethodResultSerializer extends
            SerializerBase<MethodResult> {

        public MethodResultSerializer() {
            super(MethodResult.class);
        }

        /**
         * Field names of the one-field object produced for a method result.
         */
        private static final String METHOD_RESULT_OUTPUT = "output";
        private static final String METHOD_RESULT_ERROR = "error";

        @Override
        public void serialize(MethodResult methodResult, JsonGenerator jgen,
                SerializerProvider provider) throws IOException,
                JsonProcessingException {
            // Output is checked first, so when output is non-null only "output" is written even if
            // an error is also set; when both are null the result is an empty object {}.
            DataValue output = methodResult.getOutput();
            ErrorValue error = methodResult.getError();
            jgen.writeStartObject();
            if (null != output) {
                provider.defaultSerializeField(METHOD_RESULT_OUTPUT, output,
                        jgen);
            } else if (null != error) {
                provider.defaultSerializeField(METHOD_RESULT_ERROR, error,
                        jgen);
            }
            jgen.writeEndObject();
        }
    }

    /**
     * ExecutionContext serializer
     */
    private static class AppContextSerializer extends
            SerializerBase<ExecutionContext> {
        private static final String APP_CTX = "appCtx";

        public AppContextSerializer() {
            super(ExecutionContext.class);
        }

        @Override
        public void serialize(ExecutionContext ctx, JsonGenerator jgen,
                SerializerProvider provider) throws IOException,
                JsonProcessingException {
            // The appCtx field is always written: the application data's properties when present,
            // otherwise an empty map, giving {"appCtx": {...}} or {"appCtx": {}}.
            jgen.writeStartObject();
            ExecutionContext.ApplicationData additionalRequestData =
                    ctx.retrieveApplicationData();
            if (additionalRequestData != null) {
                provider.defaultSerializeField(APP_CTX,
                        additionalRequestData.getAllProperties(), jgen);
            } else {
                provider.defaultSerializeField(APP_CTX,
                        Collections.emptyMap(), jgen);
            }
            jgen.writeEndObject();
        }
    }

    /**
     * ApiRequest serializer
     */
    private static class ApiRequestSerializer extends
            SerializerBase<JsonApiRequest> {

        public ApiRequestSerializer() {
            super(JsonApiRequest.class);
        }

        @Override
        public void serialize(JsonApiRequest request, JsonGenerator jgen,
                SerializerProvider provider) throws IOException,
                JsonProcessingException {
            // Writes the JSON-RPC 2.0 envelope with a fixed version string, and the fields come
            // out in the order jsonrpc, id, method, params.
            jgen.writeStartObject();
            jgen.writeStringField("jsonrpc", "2.0");
            jgen.writeStringField("id",
                                  request.getId());
            jgen.writeStringField("method",
                                  request.getMethod());
            // Params must be a JsonInvokeRequestParams2; any other type makes this cast throw
            // ClassCastException before the params object is opened.
            JsonInvokeRequestParams2 params =
                    (JsonInvokeRequestParams2) request.getParams();
            jgen.writeFieldName("params");
            jgen.writeStartObject();
            jgen.writeStringField("serviceId",
                                  params.getServiceId());
            jgen.writeStringField("operationId",
                                  params.getOperationId());
            // When ctx is an ExecutionContext, AppContextSerializer writes it as an object,
            // producing the "ctx": { text that JsonSecurityContextSerializer's ctx pattern matches
            // when it inserts securityCtx; input is serialized by the registered DataValue
            // serializers.
            jgen.writeObjectField("ctx", params.getCtx());
            jgen.writeObjectField("input", params.getInput());
            jgen.writeEndObject();
            jgen.writeEndObject();
        }
    }

    /**
     * ApiResponse serializer
     */
    private static class ApiResponseSerializer extends
            SerializerBase<JsonApiResponse> {

        public ApiResponseSerializer() {
            super(JsonApiResponse.class);
        }

        @Override
        public void serialize(JsonApiResponse response, JsonGenerator jgen,
                SerializerProvider provider) throws IOException,
                JsonProcessingException {
            // The response envelope is jsonrpc, id, then result, where result is delegated, so a
            // MethodResult becomes {"output": ...} or {"error": ...}.
            jgen.writeStartObject();
            jgen.writeStringField("jsonrpc", "2.0");
            jgen.writeStringField("id", response.getId());
            jgen.writeObjectField("result",
                                  response.getResult());
            jgen.writeEndObject();
        }
    }

    /**
     * JsonError serializer
     */
    private static class JsonErrorSerializer extends
    SerializerBase<JsonError> {
        public JsonErrorSerializer() {
            super(JsonError.class);
        }

        @Override
        public void serialize(JsonError error, JsonGenerator jgen,
                SerializerProvider provider) throws IOException,
                JsonProcessingException {
            // The data field is optional and is omitted entirely when null, so the minimal error
            // is {"code": n, "message": "..."}.
            jgen.writeStartObject();
            jgen.writeNumberField("code",
                    error.getCode());
            jgen.writeStringField("message",
                    error.getMessage());
            if (error.getData() != null) {
                jgen.writeStringField("data",
                        error.getData());
            }
            jgen.writeEndObject();
        }
    }

    /**
     * Per-instance mapper used by serialize; it knows the vAPI types only after the constructor
     * registers the module.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Create a new JsonMsgSerializer2 instance
     */
    public JsonMsgSerializer2() {
        // Registration must happen before any serialize call; without it Jackson has no
        // serializers for the vAPI value and message classes. The DiagnosticsKey created next is
        // built from the class name and the timer name.
        mapper.registerModule(module);
        new DiagnosticsKey("JsonMsgSerializer2",
                           new String[] { MSG_RESPONSE_SERIALIZER_TIME });
    }

    /**
     * Serializes the value into byte array
     *
     * @param object
     *            value object
     * @return byte array containing the serialized JSON string
     */
    @Override
    public byte[] serialize(final Object object) {

        // Measures only the mapper call; the finally block stops the timer on both success and
        // failure.
        StopWatch msgResponseSerializerTimer = new StopWatch();
        msgResponseSerializerTimer.start();

        try {
            // Jackson reports generation and mapping failures as IOException subclasses, which are
            // logged and wrapped in a CoreException carrying the original cause.
            return mapper.writeValueAsBytes(object);
        } catch (IOException e) {
            logger.error("Failed to serialize JSON request", e);
            throw toVapiCoreException(e);
        } finally {
            msgResponseSerializerTimer.stop();
        }

    }

    /**
     * Builds a fresh mapper on each call with the same shared module, so the output matches
     * serialize in content but is returned as a String and is not timed.
     */
    public String serializeToString(final Object object) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(module);
        try {
            return mapper.writeValueAsString(object);
        } catch (IOException e) {
            logger.error("Failed to serialize JSON request", e);
            throw toVapiCoreException(e);
        }
    }
    /**
     * Create a new CoreException
     *
     * @param ex
     *            Wrapped exception
     * @return CoreException
     */
    private static CoreException toVapiCoreException(final Exception ex) {
        // The message key "vapi.json.serialize.ioerror" is filled with the cause's message, and
        // the cause itself is kept as the CoreException's cause.
        return new CoreException(MessageFactory.getMessage(
                "vapi.json.serialize.ioerror", ex.getMessage()), ex);
    }
}
