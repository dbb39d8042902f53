/*
 * Tests the three introspection services (provider, service and operation) by invoking them
 * through a LocalProvider. The skeletons are built both with their default implementations and
 * with implementation classes passed in. The call helper turns alternating name/value strings into
 * a struct input, invokes the provider and captures the MethodResult through an AsyncHandle. The
 * output, errorName and info helpers then unwrap a success, an error name or an operation's
 * metadata converted to the Info binding. The tests cover normal answers, not_found and
 * invalid_argument errors, implementation exceptions becoming internal_server_error, and how
 * implementation classes are instantiated.
 */
package com.vmware.vapi.std.introspection.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.bindings.server.InvocationContext;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.internal.bindings.LocalProvider;
import com.vmware.vapi.internal.bindings.TypeConverterImpl;
import com.vmware.vapi.std.introspection.OperationApiInterface;
import com.vmware.vapi.std.introspection.OperationDefinitions;
import com.vmware.vapi.std.introspection.OperationSyncApiInterface;
import com.vmware.vapi.std.introspection.OperationTypes.DataDefinition;
import com.vmware.vapi.std.introspection.OperationTypes.DataDefinition.DataType;
import com.vmware.vapi.std.introspection.OperationTypes.Info;
import com.vmware.vapi.std.introspection.ProviderApiInterface;
import com.vmware.vapi.std.introspection.ProviderProvider;
import com.vmware.vapi.std.introspection.ProviderSyncApiInterface;
import com.vmware.vapi.std.introspection.ProviderSyncProvider;
import com.vmware.vapi.std.introspection.ServiceApiInterface;
import com.vmware.vapi.std.introspection.ServiceSyncApiInterface;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;

public class IntrospectionServicesTest {
    /**
     * Service id of the operation introspection service; the tests use it both as the service
     * invoked and as the service being described.
     */
    static final String OPERATION = "com.vmware.vapi.std.introspection.operation";
    /**
     * Error name expected whenever a service or operation id does not resolve.
     */
    static final String NOT_FOUND = "com.vmware.vapi.std.errors.not_found";

    /**
     * The fields are read in name/value pairs, so an odd count throws
     * ArrayIndexOutOfBoundsException at fields[i + 1]; for example, ("service_id", OPERATION) sets
     * the single field service_id. The result is read right after invoke returns, so this helper
     * only works when the provider completes the handle before invoke returns, and it gives null
     * otherwise.
     */
    static MethodResult call(ApiProvider provider, String service, String operation,
            String... fields) {
        StructValue input = new StructValue("operation-input");
        for (int i = 0; i < fields.length; i += 2) {
            input.setField(fields[i], new StringValue(fields[i + 1]));
        }
        // A one-element array gives the anonymous handle somewhere to store the result, since it
        // cannot assign a local variable.
        final MethodResult[] result = new MethodResult[1];
        provider.invoke(service, operation, input, new ExecutionContext(null, null),
                new AsyncHandle<MethodResult>() {
                    @Override
                    public void setResult(MethodResult methodResult) {
                        result[0] = methodResult;
                    }

                    @Override
                    public void setError(RuntimeException error) {
                        // Rethrows the error on the thread that reports it instead of recording
                        // it, so the caller never sees a null result for a failure.
                        throw error;
                    }
                });
        return result[0];
    }

    /**
     * Asserts there is no error, using the error's text as the assertion message, and then unwraps
     * the output. A StringValue becomes a String, and anything else is cast to a ListValue of
     * StringValues and becomes a Set. Comparing against a Set checks membership only, not order,
     * and duplicate ids collapse.
     */
    private static Object output(ApiProvider provider, String service, String operation,
            String... fields) {
        MethodResult result = call(provider, service, operation, fields);
        assertNull(String.valueOf(result.getError()), result.getError());
        DataValue output = result.getOutput();
        if (output instanceof StringValue) {
            return ((StringValue) output).getValue();
        }
        Set<String> ids = new LinkedHashSet<String>();
        for (DataValue id : ((ListValue) output).getList()) {
            ids.add(((StringValue) id).getValue());
        }
        return ids;
    }

    /**
     * Requires a failed result: asserts there is no output and returns the error's name.
     */
    static String errorName(MethodResult result) {
        assertNull(result.getOutput());
        return result.getError().getName();
    }

    /**
     * Fetches the operation's metadata with operation.get and converts the raw output with the
     * Info binding type. No error is checked first, so callers must pass a service and operation
     * that exist.
     */
    private static Info info(ApiProvider provider, String service, String operation) {
        MethodResult result = call(provider, OPERATION, "get", "service_id", service,
                "operation_id", operation);
        return (Info) new TypeConverterImpl().convertToJava(result.getOutput(),
                OperationDefinitions.info);
    }

    /**
     * Expects a provider that carries all three services. provider.get must return the identifier
     * given to LocalProvider, service.list must return exactly the three ids, and both service.get
     * and operation.list must return {list, get} for the operation service. It then checks the
     * described input, output and error definitions of operation.get.
     */
    private static void assertAnswers(LocalProvider provider) {
        assertEquals("test-provider", output(provider, "com.vmware.vapi.std.introspection.provider", "get"));
        assertEquals(new LinkedHashSet<String>(Arrays.asList(
                "com.vmware.vapi.std.introspection.provider",
                "com.vmware.vapi.std.introspection.service", OPERATION)),
                output(provider, "com.vmware.vapi.std.introspection.service", "list"));
        Set<String> operations = new LinkedHashSet<String>(Arrays.asList("list", "get"));
        assertEquals(operations, output(provider, "com.vmware.vapi.std.introspection.service",
                "get", "id", OPERATION));
        assertEquals(operations, output(provider, OPERATION, "list", "service_id", OPERATION));

        Info info = info(provider, OPERATION, "get");
        DataDefinition input = info.getInputDefinition();
        assertEquals(DataType.STRUCTURE, input.getType());
        // Unlike the set comparisons above, the key set is compared as a list, so the fields must
        // come in declaration order: service_id, then operation_id.
        assertEquals(Arrays.asList("service_id", "operation_id"),
                Arrays.asList(input.getFields().keySet().toArray()));
        assertEquals(DataType.STRING, input.getFields().get("operation_id").getType());
        DataDefinition output = info.getOutputDefinition();
        assertEquals(OperationDefinitions.info.getName(), output.getName());
        DataDefinition dataDefinition = output.getFields().get("input_definition");
        assertEquals(DataType.STRUCTURE, dataDefinition.getType());
        DataDefinition element = dataDefinition.getFields().get("element_definition");
        assertEquals(DataType.OPTIONAL, element.getType());
        // The element of input_definition's optional field is expected to be a STRUCTURE_REF by
        // name rather than a nested expansion, because the data definition type refers to itself.
        assertEquals(new DataDefinition(DataType.STRUCTURE_REF, null,
                OperationDefinitions.dataDefinition.getName(), null), element.getElementDefinition());
        // Only the first declared error is checked, and it must be not_found with a list-typed
        // messages field.
        DataDefinition error = info.getErrorDefinitions().get(0);
        assertEquals(DataType.ERROR, error.getType());
        assertEquals(NOT_FOUND, error.getName());
        assertEquals(DataType.LIST, error.getFields().get("messages").getType());
    }

    @Test
    public void asyncSkeletonsAnswerFromTheProvider() {
        assertAnswers(new LocalProvider("test-provider", new ProviderApiInterface(),
                new ServiceApiInterface(), new OperationApiInterface()));
    }

    @Test
    public void syncSkeletonsAnswerTheSame() {
        assertAnswers(new LocalProvider("test-provider", new ProviderSyncApiInterface(),
                new ServiceSyncApiInterface(), new OperationSyncApiInterface()));
    }

    @Test
    public void failuresEndInErrorResults() {
        LocalProvider provider = new LocalProvider("p", new ServiceApiInterface(),
                new OperationSyncApiInterface());
        assertEquals(NOT_FOUND, errorName(call(provider, "com.vmware.vapi.std.introspection.service",
                "get", "id", "no.such")));
        assertEquals(NOT_FOUND, errorName(call(provider, OPERATION, "list", "service_id", "no.such")));
        assertEquals(NOT_FOUND, errorName(call(provider, OPERATION, "get", "service_id", "no.such",
                "operation_id", "get")));
        MethodResult unknownOperation = call(provider, OPERATION, "get", "service_id", OPERATION,
                "operation_id", "delete");
        assertEquals(NOT_FOUND, errorName(unknownOperation));
        // The first message gives the text of the not_found error for an unknown operation.
        assertEquals(new StringValue("Service " + OPERATION + " has no operation delete"),
                ((ListValue) unknownOperation.getError().getField("messages")).getList().get(0));
        // Here the invoked service itself is not registered, and the error is still not_found.
        assertEquals(NOT_FOUND, errorName(call(provider, "no.such", "get")));
        assertEquals(NOT_FOUND, errorName(call(provider, OPERATION, "delete")));
        // operation_id is left out of the input, which gives invalid_argument rather than
        // not_found.
        assertEquals("com.vmware.vapi.std.errors.invalid_argument",
                errorName(call(provider, OPERATION, "get", "service_id", OPERATION)));
    }

    /** Fails in each way an implementation can. */
    public static final class Failing implements ProviderProvider, ProviderSyncProvider {
        @Override
        public void get(AsyncContext<String> asyncContext) {
            if (asyncContext.getInvocationContext().getProvider().getIdentifier().equals("throw")) {
                throw new IllegalStateException("thrown");
            }
            asyncContext.setError(new IllegalStateException("set"));
        }

        @Override
        public String get(InvocationContext invocationContext) {
            throw new IllegalStateException("sync");
        }
    }

    /**
     * Expects exactly one message holding the exception's toString; for text "set" the messages
     * field prints as ["java.lang.IllegalStateException: set"].
     */
    private static void assertInternalError(String text, ApiProvider provider) {
        ErrorValue error = call(provider, "com.vmware.vapi.std.introspection.provider", "get")
                .getError();
        assertEquals("com.vmware.vapi.std.errors.internal_server_error", error.getName());
        assertEquals("[\"java.lang.IllegalStateException: " + text + "\"]",
                error.getField("messages").toString());
    }

    @Test
    public void implementationExceptionsAreInternalServerErrors() {
        // Covers a sync implementation that throws, an async one that calls setError (identifier
        // "p") and an async one that throws (identifier "throw").
        assertInternalError("sync", new LocalProvider("p", new ProviderSyncApiInterface(Failing.class)));
        assertInternalError("set", new LocalProvider("p", new ProviderApiInterface(Failing.class)));
        assertInternalError("thrown", new LocalProvider("throw", new ProviderApiInterface(Failing.class)));
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void createsImplementationInstances() {
        assertEquals("given", output(new LocalProvider("given",
                new ProviderApiInterface(ProviderImpl.class)), "com.vmware.vapi.std.introspection.provider", "get"));
        assertEquals("default", output(new LocalProvider("default",
                new ProviderSyncApiInterface()), "com.vmware.vapi.std.introspection.provider", "get"));
        try {
            // The raw Class cast lets a class of the wrong type compile, so the constructor's
            // run-time check is what gets exercised; this is why unchecked and raw warnings are
            // suppressed.
            new ProviderApiInterface((Class) ServiceImpl.class);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Cannot use "
                    + ServiceImpl.class.getName() + " as implementation of "));
        }
    }
}
