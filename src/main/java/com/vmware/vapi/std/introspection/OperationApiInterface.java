/*
 * Exposes the list and get operations of the operation interface over vAPI. Each incoming
 * StructValue becomes plain Java arguments, which are handed to an OperationProvider together with
 * an asynchronous context. Every constructor ends in the one that takes a provider instance; it
 * checks the provider is non-null, stores it in impl and registers one method object per
 * operation. The method objects read impl only when invoked. doInvoke itself never sets a result
 * on asyncHandle; the provider does that later through the context it receives.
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
 * The Operation service allows you to query the operation definitions
 */
public class OperationApiInterface
        extends ApiInterfaceSkeleton {

    /**
     * Handles list. Its constructor records the method name, input and output struct types,
     * declared errors and task support with the base skeleton, and doInvoke adapts the call to
     * OperationProvider.list.
     */
    private class ListApiMethod extends ApiMethodSkeleton {
        public ListApiMethod() {
            super(OperationApiInterface.this.getIdentifier(),
                    "list",
                    OperationDefinitions.__listInput,
                    OperationDefinitions.__listOutput,
                    OperationApiInterface.this.getTypeConverter(),
                    Arrays.asList(new Type[]{new TypeReference<StructType>() {
                        // The notFound error struct is supplied through a TypeReference, so it is
                        // obtained by calling resolve rather than read while this list is built.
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
            // The extractor reads fields of inStruct by name according to __listInput, converting
            // them with the interface's shared type converter.
            StructValueExtractor extr = new StructValueExtractor(inStruct, OperationDefinitions.__listInput, OperationApiInterface.this.getTypeConverter());
            // The extracted value is cast to String, so a value of any other type throws
            // ClassCastException here, before the provider is called.
            String serviceId = (String) extr.valueForField("service_id");
            // The context holds the converter, __listOutput, the invocation context, asyncHandle
            // and this method, which is what it needs to turn the provider's eventual result into
            // a vAPI value for asyncHandle.
            impl.list(serviceId,
                      new AsyncContextImpl<>(
                              OperationApiInterface.this.getTypeConverter(),
                              OperationDefinitions.__listOutput,
                              invocationContext,
                              asyncHandle,
                              this));
        }
    }

    private class GetApiMethod extends ApiMethodSkeleton {
        public GetApiMethod() {
            super(OperationApiInterface.this.getIdentifier(),
                    "get",
                    OperationDefinitions.__getInput,
                    OperationDefinitions.__getOutput,
                    OperationApiInterface.this.getTypeConverter(),
                    Arrays.asList(new Type[]{new TypeReference<StructType>() {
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
            StructValueExtractor extr = new StructValueExtractor(inStruct, OperationDefinitions.__getInput, OperationApiInterface.this.getTypeConverter());
            String serviceId = (String) extr.valueForField("service_id");
            // get takes two identifiers, both read from __getInput in the same way list reads
            // service_id.
            String operationId = (String) extr.valueForField("operation_id");
            impl.get(serviceId,
                     operationId,
                     new AsyncContextImpl<>(
                             OperationApiInterface.this.getTypeConverter(),
                             OperationDefinitions.__getOutput,
                             invocationContext,
                             asyncHandle,
                             this));
        }
    }

    /**
     * Set once by the instance-taking constructor and read by both method objects on every call.
     */
    private OperationProvider impl;

    /**
     * Creates a new {@code OperationApiInterface} binding to the default
     * implementation
     * {@code com.vmware.vapi.std.introspection.impl.OperationImpl}.
     */
    public OperationApiInterface() {
        // The cast selects the Class-taking constructor; a bare null would match both
        // single-argument constructors and not compile.
        this((Class<? extends OperationProvider>) null);
    }

    /**
     * Creates a new {@code OperationApiInterface} binding to the
     * implementation provided by the specified class.
     *
     * @param implClass Class that provides the implementation for the {@code OperationApiInterface}
     *                  {@code null} will cause the library to use the implementation
     *                  {@code com.vmware.vapi.std.introspection.impl.OperationImpl}.
     */
    public OperationApiInterface(Class<? extends OperationProvider> implClass) {
        // createImplInstance yields an OperationProvider from implClass, or from the named default
        // class when implClass is null, and passes it on to the instance-taking constructor.
        this(createImplInstance(implClass,
                            "com.vmware.vapi.std.introspection.impl.OperationImpl",
                            com.vmware.vapi.std.introspection.OperationProvider.class));
    }

    /**
     * Creates a new {@code OperationApiInterface} with the
     * given implementation.
     *
     * @param impl The provider implementation
     */
    public OperationApiInterface(OperationProvider impl) {
        // Uses the operation interface identifier and a fresh TypeConverterImpl, which the method
        // objects later fetch through getTypeConverter.
        super("com.vmware.vapi.std.introspection.operation", new TypeConverterImpl());
        Validate.notNull(impl);
        this.impl = impl;
        // Registration must follow super, because each method constructor calls getIdentifier and
        // getTypeConverter on this outer instance.
        registerMethod(new ListApiMethod());
        registerMethod(new GetApiMethod());
    }
}
