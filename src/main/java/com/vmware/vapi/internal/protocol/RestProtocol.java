/*
 * Implements the REST transport as one shared, stateless instance. getProtocolConnection wraps a
 * preconfigured blocking HTTP client in a Connection, which also serves as the API provider. Each
 * invoke builds the POST, encodes the input with PlainJsonCodec, decodes the reply with the same
 * codec, and lets the status code choose between a result and an error value. Any exception on the
 * way, including a malformed reply, goes to the handle as an error, so the handle gets one outcome
 * per call.
 */
package com.vmware.vapi.internal.protocol;

import com.vmware.vapi.bindings.StubConfigurationBase;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.internal.bindings.TypeConverter;
import com.vmware.vapi.internal.bindings.TypeConverterImpl;
import com.vmware.vapi.internal.client.Configuration;
import com.vmware.vapi.internal.client.Protocol;
import com.vmware.vapi.internal.client.ProtocolConnection;
import com.vmware.vapi.internal.protocol.common.http.ApacheHttpClientExceptionTranslator;
import com.vmware.vapi.internal.protocol.common.json.PlainJsonCodec;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.codehaus.jackson.JsonNode;

/**
 * REST over HTTP: each call is {@code POST <base url>/<service id with '.' as '/'>?~action=<operation>}
 * with the input's fields as plain JSON. Each service interface gets its own provider.
 */
public final class RestProtocol implements Protocol {
    /**
     * Holds no state, so one instance serves every caller; per-URL state lives in each Connection.
     */
    private static final RestProtocol INSTANCE = new RestProtocol();

    private RestProtocol() {
    }

    public static RestProtocol getInstance() {
        return INSTANCE;
    }

    @Override
    public TypeConverter getTypeConverter(StubConfigurationBase stubConfig) {
        // Returns a new converter each time; the stub configuration is not consulted.
        return new TypeConverterImpl();
    }

    @Override
    public ApiProviderCardinality getApiProviderCardinality() {
        return ApiProviderCardinality.PER_INTERFACE;
    }

    @Override
    public ProtocolConnection getProtocolConnection(String url, Configuration config) {
        // The HTTP client is taken from the configuration property "apache.bio.http.client"; the
        // connection never builds a client of its own.
        return new Connection(url,
                config.getProperty("apache.bio.http.client", CloseableHttpClient.class));
    }

    /**
     * Reads {"value": output} on 2xx, {"type": error name, "value": {fields}} on an error status.
     */
    private static final class Connection implements ProtocolConnection, ApiProvider {
        private final String baseUrl;
        private final CloseableHttpClient client;

        Connection(String baseUrl, CloseableHttpClient client) {
            this.baseUrl = baseUrl;
            this.client = client;
        }

        @Override
        public ApiProvider getApiProvider() {
            // Returning itself means every provider obtained from this connection shares its base
            // URL and client.
            return this;
        }

        @Override
        public void invoke(String serviceId, String operationId, DataValue input,
                ExecutionContext ctx, AsyncHandle<MethodResult> asyncHandle) {
            HttpPost post = new HttpPost(baseUrl + "/" + serviceId.replace('.', '/')
                    + "?~action=" + operationId);
            MethodResult result;
            try {
                // Encoding sits inside the try, so a failure to serialize the input also reaches
                // the handle as an error.
                post.setEntity(new ByteArrayEntity(
                        PlainJsonCodec.write(PlainJsonCodec.toJson(input)),
                        ContentType.APPLICATION_JSON));
                // try-with-resources closes the response on every path after execute, which
                // releases its connection.
                try (CloseableHttpResponse response = client.execute(post)) {
                    // The body is parsed before the status is read, so error replies must also be
                    // JSON; a reply with no entity fails here and lands in the catch.
                    JsonNode body = PlainJsonCodec.read(response.getEntity().getContent());
                    // A missing "value" field decodes to VoidValue, as for an operation with no
                    // output.
                    DataValue value = PlainJsonCodec.toDataValue(body.get("value"));
                    int status = response.getStatusLine().getStatusCode();
                    if (status >= 200 && status < 300) {
                        result = MethodResult.newResult(value);
                    } else {
                        // Requires a text "type" field and an object "value"; if either is absent
                        // or of another kind, the access or cast throws, and the catch reports
                        // that exception instead.
                        ErrorValue error = new ErrorValue(body.get("type").getTextValue());
                        // The decoded structure carries the generic name from PlainJsonCodec, so
                        // only its fields are copied into the named error.
                        error.getFields().putAll(((StructValue) value).getFields());
                        result = MethodResult.newErrorResult(error);
                    }
                }
            } catch (Exception e) {
                // A null abort handle means every failure is translated as an ordinary failure,
                // never as a cancellation.
                asyncHandle.setError(ApacheHttpClientExceptionTranslator.translate(e, null));
                return;
            }
            // Sits outside the try, so an exception thrown from the handle's own result callback
            // is not caught and reported again as an error.
            asyncHandle.setResult(result);
        }
    }
}
