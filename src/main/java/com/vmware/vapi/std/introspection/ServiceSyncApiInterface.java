/*
 * Serves the same list and get operations of the service interface as the asynchronous binding,
 * but calls a ServiceSyncProvider whose return value is converted and set on asyncHandle before
 * doInvoke returns. list passes only the invocation context. get first extracts an id and declares
 * notFound as its error. A RuntimeException from the provider call or the conversion becomes an
 * error result through toErrorValue. Construction validates and stores the provider, then
 * registers both methods.
 */
package com.vmware.vapi.std.introspection;

import com.vmware.vapi.bindings.server.InvocationContext;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.bindings.type.TypeReference;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.MethodDefinition;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.internal.bindings.ApiInterfaceSkeleton;
import com.vmware.vapi.internal.bindings.ApiMethodSkeleton;
import com.vmware.vapi.internal.bindings.StructValueExtractor;
import com.vmware.vapi.internal.bindings.TypeConverterImpl;
import com.vmware.vapi.internal.util.Validate;

import java.util.Arrays;

/**
 * The service service allows you to query the service definitions
 */
public class ServiceSyncApiInterface
        extends ApiInterfaceSkeleton {

    /**
     * Registered with a null error list, so list declares no errors.
     */
    private class ListApiMethod extends ApiMethodSkeleton {
        public ListApiMethod() {
            super(ServiceSyncApiInterface.this.getIdentifier(),
                    "list",
                    ServiceDefinitions.__listInput,
                    ServiceDefinitions.__listOutput,
                    ServiceSyncApiInterface.this.getTypeConverter(),
                    null,
                    MethodDefinition.TaskSupport.NONE);
        }

        @Override
        public void doInvoke(InvocationContext invocationContext,
                             StructValue inStruct,
                             AsyncHandle<MethodResult> asyncHandle) {
            // The try wraps both impl.list and convertToVapi, so a RuntimeException from either is
            // reported as an error result.
            try {
                asyncHandle.setResult(MethodResult.newResult(
                        ServiceSyncApiInterface.this.getTypeConverter()
                        .convertToVapi(impl.list(invocationContext),
                                       ServiceDefinitions.__listOutput)));
            } catch (RuntimeException ex) {
                // The caught exception is mapped by the inherited toErrorValue; this is the only
                // result set on this path.
                asyncHandle.setResult(MethodResult.newErrorResult(toErrorValue(ex)));
            }
        }
    }

    private class GetApiMethod extends ApiMethodSkeleton {
        public GetApiMethod() {
            super(ServiceSyncApiInterface.this.getIdentifier(),
                    "get",
                    ServiceDefinitions.__getInput,
                    ServiceDefinitions.__getOutput,
                    ServiceSyncApiInterface.this.getTypeConverter(),
                    Arrays.asList(new Type[]{new TypeReference<StructType>() {
                        @Override
                        public StructType resolve() {
                            // notFound is obtained through resolve rather than read while the list
                            // is built.
                            return com.vmware.vapi.std.errors.StructDefinitions.notFound;
                        }
                    }}),
                    MethodDefinition.TaskSupport.NONE);
        }

        @Override
        public void doInvoke(InvocationContext invocationContext,
                             StructValue inStruct,
                             AsyncHandle<MethodResult> asyncHandle) {
            // Extraction and the String cast happen before the try, so their failures leave
            // doInvoke rather than reaching asyncHandle.
            StructValueExtractor extr = new StructValueExtractor(inStruct, ServiceDefinitions.__getInput, ServiceSyncApiInterface.this.getTypeConverter());
            String id = (String) extr.valueForField("id");
            try {
                asyncHandle.setResult(MethodResult.newResult(
                        ServiceSyncApiInterface.this.getTypeConverter()
                        .convertToVapi(impl.get(id, invocationContext),
                                       ServiceDefinitions.__getOutput)));
            } catch (RuntimeException ex) {
                // An error result replaces the normal result.
                asyncHandle.setResult(MethodResult.newErrorResult(toErrorValue(ex)));
            }
        }
    }

    /**
     * Set once at construction and read by both methods.
     */
    private ServiceSyncProvider impl;

    /**
     * Creates a new {@code ServiceSyncApiInterface} binding to the default
     * implementation
     * {@code com.vmware.vapi.std.introspection.impl.ServiceImpl}.
     */
    public ServiceSyncApiInterface() {
        // The cast picks the Class-taking constructor; a bare null would be ambiguous.
        this((Class<? extends ServiceSyncProvider>) null);
    }

    /**
     * Creates a new {@code ServiceSyncApiInterface} binding to the
     * implementation provided by the specified class.
     *
     * @param implClass Class that provides the implementation for the {@code ServiceSyncApiInterface}
     *                  {@code null} will cause the library to use the implementation
     *                  {@code com.vmware.vapi.std.introspection.impl.ServiceImpl}.
     */
    public ServiceSyncApiInterface(Class<? extends ServiceSyncProvider> implClass) {
        // A null implClass makes createImplInstance use the named default class, requested here as
        // a ServiceSyncProvider.
        this(createImplInstance(implClass,
                            "com.vmware.vapi.std.introspection.impl.ServiceImpl",
                            com.vmware.vapi.std.introspection.ServiceSyncProvider.class));
    }

    /**
     * Creates a new {@code ServiceSyncApiInterface} with the
     * given implementation.
     *
     * @param impl The provider implementation
     */
    public ServiceSyncApiInterface(ServiceSyncProvider impl) {
        // Same identifier as the asynchronous service binding, with its own TypeConverterImpl.
        super("com.vmware.vapi.std.introspection.service", new TypeConverterImpl());
        Validate.notNull(impl);
        this.impl = impl;
        // Each method constructor reads getIdentifier and getTypeConverter, which super has just
        // set up.
        registerMethod(new ListApiMethod());
        registerMethod(new GetApiMethod());
    }
}
