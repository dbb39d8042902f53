/*
 * Binds the list and get operations of the service interface to a ServiceProvider that answers
 * asynchronously. list takes no arguments and declares no errors, while get extracts an id from
 * its input and declares notFound. Each doInvoke passes an AsyncContextImpl built from the output
 * type, converter, invocation context and asyncHandle, and the provider completes the call through
 * it. Construction validates and stores the provider, then registers both method objects.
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
import com.vmware.vapi.internal.bindings.server.impl.AsyncContextImpl;
import com.vmware.vapi.internal.util.Validate;

import java.util.Arrays;

/**
 * The service service allows you to query the service definitions
 */
public class ServiceApiInterface
        extends ApiInterfaceSkeleton {

    /**
     * list is given a null error list, so unlike get it declares no errors.
     */
    private class ListApiMethod extends ApiMethodSkeleton {
        public ListApiMethod() {
            super(ServiceApiInterface.this.getIdentifier(),
                    "list",
                    ServiceDefinitions.__listInput,
                    ServiceDefinitions.__listOutput,
                    ServiceApiInterface.this.getTypeConverter(),
                    null,
                    MethodDefinition.TaskSupport.NONE);
        }

        @Override
        public void doInvoke(InvocationContext invocationContext,
                             StructValue inStruct,
                             AsyncHandle<MethodResult> asyncHandle) {
            // inStruct is not read here; only the context, which carries __listOutput and
            // asyncHandle, is passed to the provider.
            impl.list(new AsyncContextImpl<>(
                            ServiceApiInterface.this.getTypeConverter(),
                            ServiceDefinitions.__listOutput,
                            invocationContext,
                            asyncHandle,
                            this));
        }
    }

    private class GetApiMethod extends ApiMethodSkeleton {
        public GetApiMethod() {
            super(ServiceApiInterface.this.getIdentifier(),
                    "get",
                    ServiceDefinitions.__getInput,
                    ServiceDefinitions.__getOutput,
                    ServiceApiInterface.this.getTypeConverter(),
                    Arrays.asList(new Type[]{new TypeReference<StructType>() {
                        // Declares notFound as get's only error, reached through this reference's
                        // resolve.
                        @Override
                        public StructType resolve() {
                            return com.vmware.vapi.std.errors.StructDefinitions.notFound;
                        }
                    }}),
                    MethodDefinition.TaskSupport.NONE);
        }

        @Override
        public void doInvoke(InvocationContext invocationContext,
                             StructValue inStruct,
                             AsyncHandle<MethodResult> asyncHandle) {
            // The id field is read by name according to __getInput and cast to String.
            StructValueExtractor extr = new StructValueExtractor(inStruct, ServiceDefinitions.__getInput, ServiceApiInterface.this.getTypeConverter());
            String id = (String) extr.valueForField("id");
            // The provider receives the id and a context from which its eventual result is
            // converted with __getOutput and delivered to asyncHandle.
            impl.get(id,
                     new AsyncContextImpl<>(
                             ServiceApiInterface.this.getTypeConverter(),
                             ServiceDefinitions.__getOutput,
                             invocationContext,
                             asyncHandle,
                             this));
        }
    }

    /**
     * Assigned once by the instance-taking constructor and read by both methods on each call.
     */
    private ServiceProvider impl;

    /**
     * Creates a new {@code ServiceApiInterface} binding to the default
     * implementation
     * {@code com.vmware.vapi.std.introspection.impl.ServiceImpl}.
     */
    public ServiceApiInterface() {
        // The cast selects the Class-taking constructor over the instance-taking one.
        this((Class<? extends ServiceProvider>) null);
    }

    /**
     * Creates a new {@code ServiceApiInterface} binding to the
     * implementation provided by the specified class.
     *
     * @param implClass Class that provides the implementation for the {@code ServiceApiInterface}
     *                  {@code null} will cause the library to use the implementation
     *                  {@code com.vmware.vapi.std.introspection.impl.ServiceImpl}.
     */
    public ServiceApiInterface(Class<? extends ServiceProvider> implClass) {
        // When implClass is null, createImplInstance uses the named default class and requests it
        // as a ServiceProvider.
        this(createImplInstance(implClass,
                            "com.vmware.vapi.std.introspection.impl.ServiceImpl",
                            com.vmware.vapi.std.introspection.ServiceProvider.class));
    }

    /**
     * Creates a new {@code ServiceApiInterface} with the
     * given implementation.
     *
     * @param impl The provider implementation
     */
    public ServiceApiInterface(ServiceProvider impl) {
        // Registers under the service interface identifier with a fresh TypeConverterImpl.
        super("com.vmware.vapi.std.introspection.service", new TypeConverterImpl());
        Validate.notNull(impl);
        this.impl = impl;
        // The method constructors read the identifier and converter, so they run after super.
        registerMethod(new ListApiMethod());
        registerMethod(new GetApiMethod());
    }
}
