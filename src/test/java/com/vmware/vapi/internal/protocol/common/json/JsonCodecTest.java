/*
 * Tests the JSON-RPC 2.0 codec. The serializer writes requests, responses, batches and errors in
 * the tagged value form; the deserializer reads requests and responses back; the security-context
 * serializer splices a securityCtx member into ctx and removes its signature. input builds a
 * structure holding every kind of data value. request serializes one fixed invoke request and can
 * splice raw security-context JSON in at the start of ctx, and the refusal test then breaks that
 * text by string replacement.
 */
package com.vmware.vapi.internal.protocol.common.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.vapi.CoreException;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.BlobValue;
import com.vmware.vapi.data.BooleanValue;
import com.vmware.vapi.data.DoubleValue;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.data.IntegerValue;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.OptionalValue;
import com.vmware.vapi.data.SecretValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.data.VoidValue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

public class JsonCodecTest {
    private final JsonMsgSerializer2 serializer = new JsonMsgSerializer2();
    private final JsonMsgDeserializer2 deserializer = new JsonMsgDeserializer2();
    private final JsonSecurityContextSerializer secSerializer = new JsonSecurityContextSerializer();

    /**
     * Returns a new structure on each call; tests compare it by value with what the deserializer
     * reads back.
     */
    static StructValue input() {
        StructValue inner = new StructValue("inner");
        inner.setField("flag", BooleanValue.TRUE);
        ListValue list = new ListValue();
        list.add(new StringValue("a"));
        list.add(new IntegerValue(2));
        StructValue in = new StructValue("operation-input");
        in.setField("inner", inner);
        in.setField("list", list);
        in.setField("set", new OptionalValue(new StringValue("x")));
        in.setField("unset", new OptionalValue());
        in.setField("text", new StringValue("hello"));
        in.setField("count", new IntegerValue(42));
        // 15.0 is written in exponent form as 1.5E1.
        in.setField("ratio", new DoubleValue(15.0));
        in.setField("off", BooleanValue.FALSE);
        in.setField("password", new SecretValue("pw".toCharArray()));
        // The bytes 1, 2, 3 are written in Base64 as AQID.
        in.setField("bytes", new BlobValue(new byte[] {1, 2, 3}));
        in.setField("nothing", VoidValue.getInstance());
        return in;
    }

    private String request(String securityCtx) {
        // Application data carries opId "7"; the security context is left null.
        ExecutionContext ctx = new ExecutionContext(new ExecutionContext.ApplicationData(
                Collections.singletonMap("opId", "7")), null);
        String text = serializer.serializeToString(new JsonApiRequest("1",
                new JsonInvokeRequestParams2("svc", "op", ctx, input())));
        // The text is inserted right after "ctx":{ with a trailing comma, so it becomes the first
        // member of ctx; String.replace would change every occurrence, and the serialized request
        // has one.
        return securityCtx == null ? text : text.replace("\"ctx\":{", "\"ctx\":{" + securityCtx + ",");
    }

    private static JsonNode tree(String json) throws Exception {
        return new ObjectMapper().readTree(json);
    }

    private JsonBaseResponse response(String json) {
        // Responses are read as answers to an invoke request.
        return deserializer.responseDeserialize(
                new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)),
                JsonConstants.RequestType.invoke);
    }

    @Test
    public void serializesRequestsResponsesAndErrorsInTaggedForm() throws Exception {
        String text = request(null);
        // Serializing to bytes and to a string must give the same text.
        assertEquals(text, new String(serializer.serialize(new JsonApiRequest("1",
                new JsonInvokeRequestParams2("svc", "op", new ExecutionContext(
                        new ExecutionContext.ApplicationData(Collections.singletonMap("opId", "7")),
                        null), input()))), StandardCharsets.UTF_8));
        assertTrue(text, text.contains("\"ratio\":1.5E1"));
        JsonNode root = tree(text);
        assertEquals("2.0", root.get("jsonrpc").getTextValue());
        assertEquals("invoke", root.get("method").getTextValue());
        JsonNode params = root.get("params");
        assertEquals("svc", params.get("serviceId").getTextValue());
        assertEquals("7", params.get("ctx").get("appCtx").get("opId").getTextValue());
        // Structures are wrapped as {"STRUCTURE":{name:{fields}}}, while lists stay plain arrays,
        // optionals become {"OPTIONAL":value or null}, secrets and blobs are tagged, void is null
        // and integers are bare numbers.
        JsonNode fields = params.get("input").get("STRUCTURE").get("operation-input");
        assertTrue(fields.get("inner").get("STRUCTURE").get("inner").get("flag").getBooleanValue());
        assertEquals("[\"a\",2]", fields.get("list").toString());
        assertEquals("{\"OPTIONAL\":\"x\"}", fields.get("set").toString());
        assertEquals("{\"OPTIONAL\":null}", fields.get("unset").toString());
        assertEquals("{\"SECRET\":\"pw\"}", fields.get("password").toString());
        assertEquals("{\"BLOB\":\"AQID\"}", fields.get("bytes").toString());
        assertTrue(fields.get("nothing").isNull());
        assertEquals(42, fields.get("count").getIntValue());

        JsonApiResponse response = new JsonApiResponse("5",
                MethodResult.newResult(new StringValue("out")));
        JsonNode ok = tree(serializer.serializeToString(response));
        assertEquals("{\"output\":\"out\"}", ok.get("result").toString());
        // A list of responses is written as a JSON array, and its second element matches the
        // single response.
        assertEquals(ok, tree(serializer.serializeToString(Arrays.asList(response, response)))
                .get(1));
        ErrorValue error = new ErrorValue("not_found");
        error.setField("messages", new ListValue());
        JsonNode failed = tree(serializer.serializeToString(
                new JsonApiResponse("5", MethodResult.newErrorResult(error))));
        // An error result sits under result as {"error":{"ERROR":{name:{fields}}}}.
        assertEquals("{\"error\":{\"ERROR\":{\"not_found\":{\"messages\":[]}}}}",
                failed.get("result").toString());
        // A JsonError with null data is written with only its code and message.
        assertEquals("{\"code\":-32601,\"message\":\"no such method\"}",
                serializer.serializeToString(new JsonError(-32601, "no such method", null)));
    }

    @Test
    public void readsRequestBackIntoEqualValues() throws Exception {
        JsonApiRequest request = (JsonApiRequest) deserializer.requestDeserialize(
                request("\"securityCtx\":{\"schemeId\":\"basic\",\"user\":{\"name\":\"ann\"}}"));
        assertEquals("1", request.getId());
        JsonInvokeRequestParams2 params = (JsonInvokeRequestParams2) request.getParams();
        assertEquals("svc", params.getServiceId());
        assertEquals("op", params.getOperationId());
        assertEquals(input(), params.getInput());
        assertEquals("7", params.getCtx().retrieveApplicationData().getAllProperties().get("opId"));
        ExecutionContext.SecurityContext security = params.getCtx().retrieveSecurityContext();
        // schemeId is read into the property authn_scheme_id, and the user object becomes a map.
        assertEquals("basic", security.getProperty("authn_scheme_id"));
        assertEquals(Collections.singletonMap("name", "ann"), security.getProperty("user"));
    }

    /**
     * Only an Exception of exactly the expected class passes; the AssertionError from fail is not
     * an Exception, so it is not caught.
     */
    private void assertRefused(String json, Class<? extends Exception> expected) {
        try {
            deserializer.requestDeserialize(json);
            fail("accepted " + json);
        } catch (Exception e) {
            assertEquals(json, expected, e.getClass());
        }
    }

    @Test
    public void refusesInvalidRequests() {
        String valid = request(null);
        // Wrong protocol version.
        assertRefused(valid.replace("\"2.0\"", "\"1.0\""), JsonInvalidRequest.class);
        // Unknown method name.
        assertRefused(valid.replace("\"invoke\"", "\"call\""), JsonInvalidMethodException.class);
        // Removing a member together with its trailing comma leaves valid JSON only because
        // another member follows it in the serialized text.
        assertRefused(valid.replace("\"operationId\":\"op\",", ""),
                JsonInvalidMethodParamsException.class);
        assertRefused(valid.replace("\"id\":\"1\",", ""), JsonInvalidMethodParamsException.class);
        // A security context with no schemeId and a user given as a string is refused.
        assertRefused(request("\"securityCtx\":{\"user\":\"ann\"}"),
                JsonInvalidMethodParamsException.class);
        // An unknown value tag is refused as invalid data.
        assertRefused(valid.replace("{\"SECRET\"", "{\"SECRETS\""),
                JsonInvalidDataValueException.class);
    }

    @Test
    public void readsResponses() {
        MethodResult ok = ((JsonApiResponse) response(serializer.serializeToString(
                new JsonApiResponse("5", MethodResult.newResult(input()))))).getResult();
        assertEquals(input(), ok.getOutput());
        assertNull(ok.getError());

        ErrorValue error = new ErrorValue("not_found");
        error.setField("messages", new ListValue());
        JsonApiResponse failed = (JsonApiResponse) response(serializer.serializeToString(
                new JsonApiResponse("6", MethodResult.newErrorResult(error))));
        assertEquals("6", failed.getId());
        assertEquals(error, failed.getResult().getError());

        // A result holding only progress is read as a progress response carrying IntegerValue 3.
        JsonProgressResponse progress = (JsonProgressResponse) response(
                "{\"jsonrpc\":\"2.0\",\"id\":\"7\",\"result\":{\"progress\":3}}");
        assertEquals(new IntegerValue(3), progress.getProgress());

        // A JSON-RPC error member makes response reading throw CoreException with the code and
        // message in its text.
        try {
            response("{\"jsonrpc\":\"2.0\",\"id\":\"8\",\"error\":"
                    + serializer.serializeToString(new JsonError(-32601, "no such method", null))
                    + "}");
            fail();
        } catch (CoreException e) {
            assertEquals("Could not read the JSON message: Recieved JSON-RPC 2.0 error with"
                    + " code:-32601 and message:no such method", e.getMessage());
        }
    }

    @Test
    public void insertsSecurityContextAtStartOfCtxAndRemovesSignature() throws Exception {
        String text = request(null);
        // Insertion order is kept, so the members appear as schemeId then signature in the
        // inserted text.
        Map<String, Object> security = new LinkedHashMap<String, Object>();
        security.put("schemeId", "basic");
        security.put("signature", "sig");
        String signed = secSerializer.serializeSecurityContext(security, text);
        String inserted = "\"securityCtx\":{\"schemeId\":\"basic\",\"signature\":\"sig\"},";
        int at = text.indexOf("\"ctx\":{") + "\"ctx\":{".length();
        // The expected text is the original with the security context inserted right after the
        // opening of ctx.
        assertEquals(text.substring(0, at) + inserted + text.substring(at), signed);
        assertTrue(deserializer.requestDeserialize(signed) instanceof JsonApiRequest);

        // removeSignature drops only the signature member and keeps schemeId.
        JsonNode unsigned = tree(secSerializer.removeSignature(signed));
        JsonNode securityCtx = unsigned.get("params").get("ctx").get("securityCtx");
        assertEquals("basic", securityCtx.get("schemeId").getTextValue());
        assertFalse(securityCtx.has("signature"));
    }
}
