/*
 * Handed to an operation's implementation so it can complete a call later: setResult converts the
 * Java output with the output type into a data value, and setError maps the exception through the
 * method skeleton's toErrorValue, and both complete the same AsyncHandle.
 */
package com.vmware.vapi.internal.bindings.server.impl;

import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.bindings.server.InvocationContext;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.internal.bindings.ApiMethodSkeleton;
import com.vmware.vapi.internal.bindings.TypeConverter;

/**
 * Turns what an implementation completes its call with into the call's MethodResult.
 *
 * @param <T> Java type of the operation's output
 */
public final class AsyncContextImpl<T> implements AsyncContext<T> {
    private final TypeConverter converter;
    private final Type outputType;
    private final InvocationContext invocationContext;
    private final AsyncHandle<MethodResult> asyncHandle;
    private final ApiMethodSkeleton method;

    public AsyncContextImpl(TypeConverter converter, Type outputType,
            InvocationContext invocationContext, AsyncHandle<MethodResult> asyncHandle,
            ApiMethodSkeleton method) {
        this.converter = converter;
        this.outputType = outputType;
        this.invocationContext = invocationContext;
        this.asyncHandle = asyncHandle;
        this.method = method;
    }

    @Override
    public void setResult(T result) {
        // A null result for a non-optional output type reaches the handle as a null output, since
        // the converter returns null for it.
        asyncHandle.setResult(MethodResult.newResult(converter.convertToVapi(result, outputType)));
    }

    @Override
    public void setError(RuntimeException error) {
        // An exception that is a binding error keeps its own error value; any other becomes an
        // internal server error carrying its text.
        asyncHandle.setResult(MethodResult.newErrorResult(method.toErrorValue(error)));
    }

    @Override
    public InvocationContext getInvocationContext() {
        return invocationContext;
    }
}
