/*
 * Provides the client side of JSON-RPC over HTTP as one shared protocol object with no state of
 * its own: each connection wraps an HTTP client for a URL and is itself the provider that stubs
 * call. A call is serialized as an invoke request with a fresh numeric id, extended with the
 * security context when one is set, sent as UTF-8 bytes, and completed when the response callback
 * fires.
 */
package com.vmware.vapi.internal.protocol;

import com.vmware.vapi.bindings.StubConfigurationBase;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.internal.bindings.TypeConverter;
import com.vmware.vapi.internal.bindings.TypeConverterImpl;
import com.vmware.vapi.internal.client.Configuration;
import com.vmware.vapi.internal.client.Protocol;
import com.vmware.vapi.internal.client.ProtocolConnection;
import com.vmware.vapi.internal.protocol.client.rpc.CorrelatingClient;
import com.vmware.vapi.internal.protocol.client.rpc.http.HttpClient;
import com.vmware.vapi.internal.protocol.common.json.JsonApiRequest;
import com.vmware.vapi.internal.protocol.common.json.JsonApiResponse;
import com.vmware.vapi.internal.protocol.common.json.JsonBaseResponse;
import com.vmware.vapi.internal.protocol.common.json.JsonConstants;
import com.vmware.vapi.internal.protocol.common.json.JsonInvokeRequestParams2;
import com.vmware.vapi.internal.protocol.common.json.JsonMsgDeserializer2;
import com.vmware.vapi.internal.protocol.common.json.JsonMsgSerializer2;
import com.vmware.vapi.internal.protocol.common.json.JsonSecurityContextSerializer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.impl.client.CloseableHttpClient;

/**
 * JSON-RPC 2.0 over HTTP: one provider sends the calls of all stubs of a client.
 */
public final class JsonRpcOverHttp implements Protocol {
    private static final JsonRpcOverHttp INSTANCE = new JsonRpcOverHttp();

    private JsonRpcOverHttp() {
    }

    public static JsonRpcOverHttp getInstance() {
        return INSTANCE;
    }

    @Override
    public TypeConverter getTypeConverter(StubConfigurationBase stubConfig) {
        // Every stub gets a new converter; the stub configuration is not consulted.
        return new TypeConverterImpl();
    }

    @Override
    public ApiProviderCardinality getApiProviderCardinality() {
        // SINGLE tells clients that one provider, this connection, serves every service interface.
        return ApiProviderCardinality.SINGLE;
    }

    @Override
    public ProtocolConnection getProtocolConnection(String url, Configuration config) {
        return new Connection(new HttpClient(url,
                config.getProperty("apache.bio.http.client", CloseableHttpClient.class)));
    }

    /**
     * Sends each call as a JSON-RPC request; the final response completes it.
     */
    private static final class Connection implements ProtocolConnection, ApiProvider {
        /**
         * Request ids count up from 1 on each connection; the atomic increment keeps them distinct
         * when threads call at once.
         */
        private final AtomicLong ids = new AtomicLong();
        private final JsonMsgSerializer2 serializer = new JsonMsgSerializer2();
        private final JsonMsgDeserializer2 deserializer = new JsonMsgDeserializer2();
        private final JsonSecurityContextSerializer securitySerializer =
                new JsonSecurityContextSerializer();
        private final CorrelatingClient client;

        Connection(CorrelatingClient client) {
            this.client = client;
        }

        @Override
        public ApiProvider getApiProvider() {
            // The connection is its own provider, so all calls over it share its serializers and
            // id counter.
            return this;
        }

        @Override
        public void invoke(String serviceId, String operationId, DataValue input,
                ExecutionContext ctx, final AsyncHandle<MethodResult> asyncHandle) {
            // The id is the counter's next value as a string, e.g. "1" for the first call.
            String request = serializer.serializeToString(new JsonApiRequest(
                    String.valueOf(ids.incrementAndGet()),
                    new JsonInvokeRequestParams2(serviceId, operationId, ctx, input)));
            // This runs after the request text exists because the security context serializer
            // takes that text and returns a new one that includes the context's properties;
            // without a context the plain request is sent.
            if (ctx.retrieveSecurityContext() != null) {
                request = securitySerializer.serializeSecurityContext(
                        ctx.retrieveSecurityContext().getAllProperties(), request);
            }
            // The length passed with the stream is the UTF-8 byte count, not the character count,
            // and the two differ for non-ASCII text.
            byte[] body = request.getBytes(StandardCharsets.UTF_8);
            client.send(new ByteArrayInputStream(body), body.length, null,
                    new CorrelatingClient.ResponseCallback() {
                        @Override
                        public void received(InputStream frame) {
                            JsonBaseResponse response = deserializer.responseDeserialize(frame,
                                    JsonConstants.RequestType.invoke);
                            // Only a JsonApiResponse completes the handle, with its result.
                            if (response instanceof JsonApiResponse) {
                                asyncHandle.setResult(((JsonApiResponse) response).getResult());
                            }
                        }

                        @Override
                        public void failed(RuntimeException error) {
                            // A transport failure completes the handle with the exception itself
                            // rather than with an error result.
                            asyncHandle.setError(error);
                        }
                    });
        }
    }
}
