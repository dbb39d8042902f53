/*
 * Serves the same list and get operations as the asynchronous binding, under the same interface
 * identifier and definitions, but calls an OperationSyncProvider that returns its result directly.
 * doInvoke extracts the arguments and calls the provider with the invocation context. It converts
 * the returned Java value to a vAPI value against the output type and sets it on asyncHandle
 * before returning. A RuntimeException from the provider or from the conversion becomes an error
 * result instead of escaping. Constructors chain down to the one that validates and stores the
 * provider and registers both methods.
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
 * The Operation service allows you to query the operation definitions
 */
public class OperationSyncApiInterface
        extends ApiInterfaceSkeleton {

    /**
     * Binds list to its definitions, with notFound as the only declared error and no task support.
     */
    private class ListApiMethod extends ApiMethodSkeleton {
        public ListApiMethod() {
            super(OperationSyncApiInterface.this.getIdentifier(),
                    "list",
                    OperationDefinitions.__listInput,
                    OperationDefinitions.__listOutput,
                    OperationSyncApiInterface.this.getTypeConverter(),
                    Arrays.asList(new Type[]{new TypeReference<StructType>() {
                        // notFound is reached through resolve on this TypeReference rather than
                        // read while the list is built.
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
            // Field extraction sits outside the try, so a failure here propagates out of doInvoke
            // instead of becoming an error result.
            StructValueExtractor extr = new StructValueExtractor(inStruct, OperationDefinitions.__listInput, OperationSyncApiInterface.this.getTypeConverter());
            String serviceId = (String) extr.valueForField("service_id");
            // The try covers both the provider call and convertToVapi, so an exception from either
            // is reported through asyncHandle.
            try {
                asyncHandle.setResult(MethodResult.newResult(
                        OperationSyncApiInterface.this.getTypeConverter()
                        .convertToVapi(impl.list(serviceId, invocationContext),
                                       OperationDefinitions.__listOutput)));
            } catch (RuntimeException ex) {
                // toErrorValue, inherited from the skeleton, maps the exception to an error value;
                // both the success path and the error path set one result.
                asyncHandle.setResult(MethodResult.newErrorResult(toErrorValue(ex)));
            }
        }
    }

    private class GetApiMethod extends ApiMethodSkeleton {
        public GetApiMethod() {
            super(OperationSyncApiInterface.this.getIdentifier(),
                    "get",
                    OperationDefinitions.__getInput,
                    OperationDefinitions.__getOutput,
                    OperationSyncApiInterface.this.getTypeConverter(),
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
            StructValueExtractor extr = new StructValueExtractor(inStruct, OperationDefinitions.__getInput, OperationSyncApiInterface.this.getTypeConverter());
            String serviceId = (String) extr.valueForField("service_id");
            // operation_id is read the same way as service_id, and both are passed to get along
            // with the invocation context.
            String operationId = (String) extr.valueForField("operation_id");
            try {
                asyncHandle.setResult(MethodResult.newResult(
                        OperationSyncApiInterface.this.getTypeConverter()
                        .convertToVapi(impl.get(serviceId, operationId, invocationContext),
                                       OperationDefinitions.__getOutput)));
            } catch (RuntimeException ex) {
                asyncHandle.setResult(MethodResult.newErrorResult(toErrorValue(ex)));
            }
        }
    }

    /**
     * Stored once at construction and read by both method objects on each call.
     */
    private OperationSyncProvider impl;

    /**
     * Creates a new {@code OperationSyncApiInterface} binding to the default
     * implementation
     * {@code com.vmware.vapi.std.introspection.impl.OperationImpl}.
     */
    public OperationSyncApiInterface() {
        // The cast selects the Class-taking constructor; an uncast null would match both
        // single-argument constructors.
        this((Class<? extends OperationSyncProvider>) null);
    }

    /**
     * Creates a new {@code OperationSyncApiInterface} binding to the
     * implementation provided by the specified class.
     *
     * @param implClass Class that provides the implementation for the {@code OperationSyncApiInterface}
     *                  {@code null} will cause the library to use the implementation
     *                  {@code com.vmware.vapi.std.introspection.impl.OperationImpl}.
     */
    public OperationSyncApiInterface(Class<? extends OperationSyncProvider> implClass) {
        // The default class name is the same one the asynchronous binding uses, but here the
        // instance is requested as an OperationSyncProvider.
        this(createImplInstance(implClass,
                            "com.vmware.vapi.std.introspection.impl.OperationImpl",
                            com.vmware.vapi.std.introspection.OperationSyncProvider.class));
    }

    /**
     * Creates a new {@code OperationSyncApiInterface} with the
     * given implementation.
     *
     * @param impl The provider implementation
     */
    public OperationSyncApiInterface(OperationSyncProvider impl) {
        // Same identifier as the asynchronous binding, paired with its own fresh
        // TypeConverterImpl.
        super("com.vmware.vapi.std.introspection.operation", new TypeConverterImpl());
        Validate.notNull(impl);
        this.impl = impl;
        // Registration needs the identifier and converter that super has just set up.
        registerMethod(new ListApiMethod());
        registerMethod(new GetApiMethod());
    }
}
