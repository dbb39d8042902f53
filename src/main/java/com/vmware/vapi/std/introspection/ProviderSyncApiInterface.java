package com.vmware.vapi.std.introspection;

import com.vmware.vapi.bindings.server.InvocationContext;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.MethodDefinition;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.internal.bindings.ApiInterfaceSkeleton;
import com.vmware.vapi.internal.bindings.ApiMethodSkeleton;
import com.vmware.vapi.internal.bindings.TypeConverterImpl;
import com.vmware.vapi.internal.util.Validate;

/**
 * The provider service allows you to query the identifier of the provider
 */
public class ProviderSyncApiInterface
        extends ApiInterfaceSkeleton {

    /**
     * Synchronous binding for "get". It has no input fields. It stores either the converted
     * provider result or an error result in asyncHandle before returning.
     */
    private class GetApiMethod extends ApiMethodSkeleton {
        public GetApiMethod() {
            // Passes null instead of an error list, so no notFound error is declared for this
            // method.
            super(ProviderSyncApiInterface.this.getIdentifier(),
                    "get",
                    ProviderDefinitions.__getInput,
                    ProviderDefinitions.__getOutput,
                    ProviderSyncApiInterface.this.getTypeConverter(),
                    null,
                    MethodDefinition.TaskSupport.NONE);
        }

        @Override
        public void doInvoke(InvocationContext invocationContext,
                             StructValue inStruct,
                             AsyncHandle<MethodResult> asyncHandle) {
            try {
                // Both the provider call and the conversion are inside the try block, so a
                // RuntimeException from either becomes an error result.
                asyncHandle.setResult(
                        MethodResult.newResult(
                                ProviderSyncApiInterface.this.getTypeConverter()
                                .convertToVapi(impl.get(invocationContext),
                                               ProviderDefinitions.__getOutput)));
            } catch (RuntimeException ex) {
                // Only RuntimeException is caught. An Error propagates out of doInvoke.
                asyncHandle.setResult(MethodResult.newErrorResult(toErrorValue(ex)));
            }
        }
    }

    private ProviderSyncProvider impl;

    /**
     * Creates a new {@code ProviderSyncApiInterface} binding to the default
     * implementation
     * {@code com.vmware.vapi.std.introspection.impl.ProviderImpl}.
     */
    public ProviderSyncApiInterface() {
        // The cast selects the Class constructor. A bare null would be ambiguous with the
        // ProviderSyncProvider constructor.
        this((Class<? extends ProviderSyncProvider>) null);
    }

    /**
     * Creates a new {@code ProviderSyncApiInterface} binding to the
     * implementation provided by the specified class.
     *
     * @param implClass Class that provides the implementation for the {@code ProviderSyncApiInterface}
     *                  {@code null} will cause the library to use the implementation
     *                  {@code com.vmware.vapi.std.introspection.impl.ProviderImpl}.
     */
    public ProviderSyncApiInterface(Class<? extends ProviderSyncProvider> implClass) {
        // ProviderApiInterface names the same default class, but here it is requested as a
        // ProviderSyncProvider.
        this(createImplInstance(implClass,
                            "com.vmware.vapi.std.introspection.impl.ProviderImpl",
                            com.vmware.vapi.std.introspection.ProviderSyncProvider.class));
    }

    /**
     * Creates a new {@code ProviderSyncApiInterface} with the
     * given implementation.
     *
     * @param impl The provider implementation
     */
    public ProviderSyncApiInterface(ProviderSyncProvider impl) {
        // ProviderApiInterface registers under this same identifier.
        super("com.vmware.vapi.std.introspection.provider", new TypeConverterImpl());
        // doInvoke uses impl without a null check, so a null provider is rejected here.
        Validate.notNull(impl);
        this.impl = impl;
        registerMethod(new GetApiMethod());
    }
}
