/*
 * STAND-IN: a small local endpoint of the API protocol, for tests and the example. A real remote
 * endpoint cannot be had here. It serves a provider on 127.0.0.1 over the JDK's HTTP server:
 * JSON-RPC 2.0 at /api (framed answers when the request accepts them) and REST at /rest.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.vmware.vapi.bindings.client.AsyncCallbackSyncAdapter;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.internal.bindings.LocalProvider;
import com.vmware.vapi.internal.protocol.common.json.JsonApiRequest;
import com.vmware.vapi.internal.protocol.common.json.JsonApiResponse;
import com.vmware.vapi.internal.protocol.common.json.JsonError;
import com.vmware.vapi.internal.protocol.common.json.JsonInvalidDataValueException;
import com.vmware.vapi.internal.protocol.common.json.JsonInvalidRequest;
import com.vmware.vapi.internal.protocol.common.json.JsonInvokeRequestParams2;
import com.vmware.vapi.internal.protocol.common.json.JsonMsgDeserializer2;
import com.vmware.vapi.internal.protocol.common.json.JsonMsgSerializer2;
import com.vmware.vapi.internal.protocol.common.json.PlainJsonCodec;
import com.vmware.vapi.internal.util.io.IoUtil;
import com.vmware.vapi.std.introspection.OperationApiInterface;
import com.vmware.vapi.std.introspection.ProviderApiInterface;
import com.vmware.vapi.std.introspection.ServiceApiInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Serves a provider over JSON-RPC and REST until stopped.
 */
public final class EndpointStandIn {
    private static final String FRAMED = "application/vnd.vmware.vapi.framed";
    private final JsonMsgSerializer2 serializer = new JsonMsgSerializer2();
    private final JsonMsgDeserializer2 deserializer = new JsonMsgDeserializer2();
    private final ApiProvider provider;
    private final HttpServer server;

    /**
     * Starts serving.
     *
     * @param port the port on 127.0.0.1; 0 takes any free one
     */
    public EndpointStandIn(int port, ApiProvider provider) throws IOException {
        this.provider = provider;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                jsonRpc(exchange);
            }
        });
        server.createContext("/rest", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                rest(exchange);
            }
        });
        server.start();
    }

    /**
     * @return a provider of the three introspection services, made with their default
     *         implementations
     */
    public static LocalProvider introspectionProvider() {
        return new LocalProvider("endpoint-stand-in", new ProviderApiInterface(),
                new ServiceApiInterface(), new OperationApiInterface());
    }

    public String jsonRpcUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    public String restUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/rest";
    }

    public void stop() {
        server.stop(0);
    }

    private MethodResult call(String serviceId, String operationId, DataValue input,
            ExecutionContext ctx) {
        AsyncCallbackSyncAdapter<MethodResult> result = new AsyncCallbackSyncAdapter<MethodResult>();
        provider.invoke(serviceId, operationId, input, ctx, result);
        return result.get();
    }

    private void jsonRpc(HttpExchange exchange) throws IOException {
        String request = new String(IoUtil.readAll(exchange.getRequestBody()),
                StandardCharsets.UTF_8);
        Object response;
        try {
            JsonApiRequest apiRequest = (JsonApiRequest) deserializer.requestDeserialize(request);
            JsonInvokeRequestParams2 params = (JsonInvokeRequestParams2) apiRequest.getParams();
            response = new JsonApiResponse(apiRequest.getId(), call(params.getServiceId(),
                    params.getOperationId(), params.getInput(), params.getCtx()));
        } catch (JsonInvalidRequest e) {
            response = error(e.getId(), e.getCode(), e.getMessage());
        } catch (JsonInvalidDataValueException e) {
            response = error(null, -32602, e.getMessage());
        } catch (IOException e) {
            response = error(null, -32700, e.getMessage());
        }
        byte[] body = serializer.serialize(response);
        String accept = exchange.getRequestHeaders().getFirst("Accept");
        if (accept != null && accept.contains(FRAMED)) {
            ByteArrayOutputStream frames = new ByteArrayOutputStream();
            frames.write((Integer.toHexString(body.length) + "\r\n").getBytes(StandardCharsets.UTF_8));
            frames.write(body);
            frames.write("\r\n0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            send(exchange, 200, FRAMED, frames.toByteArray());
        } else {
            send(exchange, 200, "application/json", body);
        }
    }

    private static Map<String, Object> error(String id, int code, String message) {
        Map<String, Object> response = new LinkedHashMap<String, Object>();
        response.put("jsonrpc", "2.0");
        response.put("id", id);
        response.put("error", new JsonError(code, message, null));
        return response;
    }

    private void rest(HttpExchange exchange) throws IOException {
        String serviceId = exchange.getRequestURI().getPath().substring("/rest/".length())
                .replace('/', '.');
        String query = exchange.getRequestURI().getQuery();
        String operationId = query.substring(query.indexOf("~action=") + "~action=".length());
        byte[] request = IoUtil.readAll(exchange.getRequestBody());
        DataValue input = request.length == 0 ? new StructValue(PlainJsonCodec.STRUCTURE_NAME)
                : PlainJsonCodec.toDataValue(PlainJsonCodec.read(new ByteArrayInputStream(request)));
        MethodResult result = call(serviceId, operationId, input, new ExecutionContext(null, null));
        ObjectNode body = JsonNodeFactory.instance.objectNode();
        ErrorValue error = result.getError();
        int status = 200;
        if (error == null) {
            body.put("value", PlainJsonCodec.toJson(result.getOutput()));
        } else {
            status = error.getName().endsWith(".not_found") ? 404 : 500;
            body.put("type", error.getName());
            body.put("value", PlainJsonCodec.toJson(error));
        }
        send(exchange, status, "application/json", PlainJsonCodec.write(body));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * Serves the introspection services until the process is stopped.
     *
     * @param args the port on 127.0.0.1; none or 0 takes any free one
     */
    public static void main(String[] args) throws IOException {
        EndpointStandIn standIn = new EndpointStandIn(
                args.length > 0 ? Integer.parseInt(args[0]) : 0, introspectionProvider());
        System.out.println("JSON-RPC: " + standIn.jsonRpcUrl());
        System.out.println("REST:     " + standIn.restUrl());
    }
}
