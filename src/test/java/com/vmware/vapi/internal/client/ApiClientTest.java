/*
 * Checks the client library end to end against a local EndpointStandIn serving the introspection
 * provider. JSON-RPC and REST clients must give the same answers as calling OperationImpl
 * directly, closed clients and a stopped endpoint must fail, and configurations must hold typed
 * properties. A new endpoint on a free port is started before each test and stopped after it. Its
 * provider records the execution context of the last call, so the security context a stub sends
 * can be checked where it arrives.
 */
package com.vmware.vapi.internal.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.bindings.server.InvocationContext;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.internal.security.SecurityUtil;
import com.vmware.vapi.protocol.HttpConfiguration;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.introspection.impl.OperationImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import introspection.Operation;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import standin.EndpointStandIn;

public class ApiClientTest {
    /**
     * The calls query the service introspection service itself, whose operations are list and get.
     */
    private static final String SERVICE = "com.vmware.vapi.std.introspection.service";
    private final ApiProvider local = EndpointStandIn.introspectionProvider();
    /**
     * Written by the endpoint's handler when a call arrives and read by the test once the stub
     * call has returned.
     */
    private ExecutionContext lastContext;
    private EndpointStandIn standIn;

    @Before
    public void start() throws Exception {
        // Port 0 takes any free port; the wrapper records the context and then forwards each call
        // unchanged to local.
        standIn = new EndpointStandIn(0, new ApiProvider() {
            @Override
            public void invoke(String serviceId, String operationId, DataValue input,
                    ExecutionContext ctx, AsyncHandle<MethodResult> asyncHandle) {
                lastContext = ctx;
                local.invoke(serviceId, operationId, input, ctx, asyncHandle);
            }
        });
    }

    @After
    public void stop() {
        standIn.stop();
    }

    @Test
    public void configurationHoldsTypedProperties() {
        HttpConfiguration http = new HttpConfiguration.Builder().getConfig();
        Configuration config = Configuration.newHttpConfig(http);
        assertSame(http, config.getProperty(Configuration.HTTP_CONFIG_CFG, HttpConfiguration.class));
        try {
            // Asking for a registered property as the wrong class must throw, naming the property
            // in the message.
            config.getProperty(Configuration.HTTP_CONFIG_CFG, String.class);
            fail();
        } catch (RuntimeException e) {
            assertEquals("Unexpected class for property: " + Configuration.HTTP_CONFIG_CFG,
                    e.getMessage());
        }
        assertTrue(Configuration.newEmptyConfig().properties().isEmpty());
        // A builder seeded from config adds x to the new configuration only; the null result for x
        // in the next assertion shows config itself stays unchanged.
        Configuration derived = new Configuration.Builder(config).register("x", 1).build();
        assertEquals(Integer.valueOf(1), derived.getProperty("x", Integer.class));
        assertNull(config.getProperty("x", Integer.class));
    }

    private void assertAnswers(ApiClient client, StubConfiguration stubConfig) {
        Operation operation = client.createStub(Operation.class, stubConfig);
        assertEquals(new LinkedHashSet<String>(Arrays.asList("list", "get")), operation.list(SERVICE));
        // The expected answer comes from calling OperationImpl directly on a fresh introspection
        // provider, so the Info received over the wire must equal the one built locally.
        assertEquals(new OperationImpl().get(SERVICE, "get",
                new InvocationContext(null, EndpointStandIn.introspectionProvider())),
                operation.get(SERVICE, "get"));
        try {
            operation.list("no.such.service");
            fail();
        } catch (NotFound e) {
            assertEquals("Unknown service no.such.service", e.getMessage());
        }
    }

    @Test
    public void jsonRpcClientCallsThroughOneProvider() throws Exception {
        ApiClient client = ApiClient.newJsonRpcApiClient(standIn.jsonRpcUrl());
        assertAnswers(client, null);
        // The JSON-RPC client hands back the same provider object each time, unlike the REST
        // client checked below.
        assertSame(client.findApiProvider(Operation.class), client.findApiProvider(Operation.class));
        client.close();
        try {
            // Once the client is closed, even a newly created stub fails with "Connection pool
            // shut down".
            client.createStub(Operation.class).list(SERVICE);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Connection pool shut down", e.getMessage());
        }

        ApiClient configured = ApiClient.newJsonRpcApiClient(standIn.jsonRpcUrl(),
                new HttpConfiguration.Builder().setMaxConnections(2).getConfig());
        Map<String, Object> security = new HashMap<String, Object>();
        security.put("schemeId", "basic");
        security.put("userName", "ann");
        StubConfiguration stubConfig = new StubConfiguration();
        // The properties given here must turn up in the execution context the server received, as
        // the two assertions after the call check.
        stubConfig.setSecurityContext(SecurityUtil.createDefaultSecurityContext(security));
        assertAnswers(configured, stubConfig);
        assertEquals("ann", lastContext.retrieveSecurityContext().getProperty("userName"));
        assertEquals("basic", lastContext.retrieveSecurityContext().getProperty("schemeId"));
        configured.close();
    }

    @Test
    public void restClientGivesTheSameAnswers() throws Exception {
        HttpConfiguration http = new HttpConfiguration.Builder().getConfig();
        // Each REST factory overload must give the same answers, with a new provider object on
        // each lookup.
        for (ApiClient client : new ApiClient[] {ApiClient.newRestApiClient(standIn.restUrl()),
                ApiClient.newRestApiClient(standIn.restUrl(), http),
                ApiClient.newRestApiClient(standIn.restUrl(), http, new StubConfiguration())}) {
            assertAnswers(client, null);
            assertNotSame(client.findApiProvider(Operation.class),
                    client.findApiProvider(Operation.class));
            client.close();
        }
    }

    @Test
    public void refusesTheAsyncLibraryAndReportsAStoppedEndpoint() throws Exception {
        try {
            // The JSON-RPC factory must refuse the async HTTP library; any RuntimeException
            // counts.
            ApiClient.newJsonRpcApiClient(standIn.jsonRpcUrl(), new HttpConfiguration.Builder()
                    .setLibraryType(HttpConfiguration.LibraryType.APACHE_HTTP_ASYNC_CLIENT)
                    .getConfig());
            fail();
        } catch (RuntimeException expected) {
        }
        // Clients made after the endpoint stops still build, but their first call fails with
        // "Connection refused".
        standIn.stop();
        for (ApiClient client : new ApiClient[] {ApiClient.newJsonRpcApiClient(standIn.jsonRpcUrl()),
                ApiClient.newRestApiClient(standIn.restUrl())}) {
            try {
                client.createStub(Operation.class).list(SERVICE);
                fail();
            } catch (RuntimeException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("Connection refused"));
            }
            client.close();
        }
    }
}
