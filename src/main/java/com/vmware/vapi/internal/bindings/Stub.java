package com.vmware.vapi.internal.bindings;

import com.vmware.vapi.bindings.StubConfigurationBase;
import com.vmware.vapi.bindings.client.AsyncCallbackSyncAdapter;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.bindings.type.TypeReference;
import com.vmware.vapi.client.exception.BindingsException;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.data.StructValue;

import java.util.List;

/**
 * What the stub class of a service interface extends: it calls the provider and waits for the
 * outcome.
 */
public abstract class Stub {
    private final ApiProvider provider;
    private final StubConfigurationBase config;
    private final String interfaceId;
    protected final TypeConverter converter;

    /**
     * @param config what the stub calls with; may be null
     * @param interfaceId the id of the service
     */
    protected Stub(ApiProvider provider, TypeConverter converter, StubConfigurationBase config,
            String interfaceId) {
        this.provider = provider;
        this.converter = converter;
        this.config = config;
        this.interfaceId = interfaceId;
    }

    /**
     * Calls an operation and waits for its outcome.
     *
     * @return the output converted with the output type
     * @throws RuntimeException a declared error as its binding, an undeclared one as a
     *         BindingsException naming it, a failed call as its failure
     */
    @SuppressWarnings("unchecked")
    protected <T> T invoke(String operationId, StructValue input, Type outputType,
            List<Type> errorTypes) {
        ExecutionContext ctx = new ExecutionContext(null,
                config == null ? null : config.getSecurityContext());
        AsyncCallbackSyncAdapter<MethodResult> outcome = new AsyncCallbackSyncAdapter<MethodResult>();
        provider.invoke(interfaceId, operationId, input, ctx, outcome);
        MethodResult result = outcome.get();
        ErrorValue error = result.getError();
        if (error == null) {
            return (T) converter.convertToJava(result.getOutput(), outputType);
        }
        for (Type errorType : errorTypes) {
            errorType = TypeReference.resolved(errorType);
            if (((StructType) errorType).getName().equals(error.getName())) {
                throw (RuntimeException) converter.convertToJava(error, errorType);
            }
        }
        throw new BindingsException("Operation " + interfaceId + "." + operationId
                + " ended in an undeclared error: " + error);
    }
}
