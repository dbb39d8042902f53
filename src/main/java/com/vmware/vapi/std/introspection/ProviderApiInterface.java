package com.vmware.vapi.std.introspection;

import com.vmware.vapi.bindings.server.InvocationContext;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.MethodDefinition;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.internal.bindings.ApiInterfaceSkeleton;
import com.vmware.vapi.internal.bindings.ApiMethodSkeleton;
import com.vmware.vapi.internal.bindings.TypeConverterImpl;
import com.vmware.vapi.internal.bindings.server.impl.AsyncContextImpl;
import com.vmware.vapi.internal.util.Validate;

/**
 * The provider service allows you to query the identifier of the provider
 */
public class ProviderApiInterface
        extends ApiInterfaceSkeleton {

    /**
     * Binding for "get". It takes no input fields, so inStruct is never read. The reply is
     * delivered through the async context.
     */
    private class GetApiMethod extends ApiMethodSkeleton {
        public GetApiMethod() {
            // Passes null instead of an error list. Unlike the operation and service get methods,
            // no notFound error is declared here.
            super(ProviderApiInterface.this.getIdentifier(),
                    "get",
                    ProviderDefinitions.__getInput,
                    ProviderDefinitions.__getOutput,
                    ProviderApiInterface.this.getTypeConverter(),
                    null,
                    MethodDefinition.TaskSupport.NONE);
        }

        @Override
        public void doInvoke(InvocationContext invocationContext,
                             StructValue inStruct,
                             AsyncHandle<MethodResult> asyncHandle) {
            // There is no try/catch here. A RuntimeException thrown synchronously by the provider
            // propagates out of doInvoke.
            impl.get(new AsyncContextImpl<>(
                            ProviderApiInterface.this.getTypeConverter(),
                            ProviderDefinitions.__getOutput,
                            invocationContext,
                            asyncHandle,
                            this));
        }
    }

    private ProviderProvider impl;

    /**
     * Creates a new {@code ProviderApiInterface} binding to the default
     * implementation
     * {@code com.vmware.vapi.std.introspection.impl.ProviderImpl}.
     */
    public ProviderApiInterface() {
        // The cast selects the Class constructor. A bare null would be ambiguous with the
        // ProviderProvider constructor.
        this((Class<? extends ProviderProvider>) null);
    }

    /**
     * Creates a new {@code ProviderApiInterface} binding to the
     * implementation provided by the specified class.
     *
     * @param implClass Class that provides the implementation for the {@code ProviderApiInterface}
     *                  {@code null} will cause the library to use the implementation
     *                  {@code com.vmware.vapi.std.introspection.impl.ProviderImpl}.
     */
    public ProviderApiInterface(Class<? extends ProviderProvider> implClass) {
        // The default implementation is named by a string, so this class has no compile-time
        // dependency on it.
        this(createImplInstance(implClass,
                            "com.vmware.vapi.std.introspection.impl.ProviderImpl",
                            com.vmware.vapi.std.introspection.ProviderProvider.class));
    }

    /**
     * Creates a new {@code ProviderApiInterface} with the
     * given implementation.
     *
     * @param impl The provider implementation
     */
    public ProviderApiInterface(ProviderProvider impl) {
        // ProviderSyncApiInterface registers under this same identifier.
        super("com.vmware.vapi.std.introspection.provider", new TypeConverterImpl());
        // doInvoke uses impl without a null check, so a null provider is rejected here.
        Validate.notNull(impl);
        this.impl = impl;
        registerMethod(new GetApiMethod());
    }
}
