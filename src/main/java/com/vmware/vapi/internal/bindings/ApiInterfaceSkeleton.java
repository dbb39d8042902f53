package com.vmware.vapi.internal.bindings;

import com.vmware.vapi.bindings.server.InvocationContext;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The server side of a service: its operations by name.
 */
public abstract class ApiInterfaceSkeleton {
    private final String identifier;
    private final TypeConverter typeConverter;
    private final Map<String, ApiMethodSkeleton> methods =
            new LinkedHashMap<String, ApiMethodSkeleton>();

    protected ApiInterfaceSkeleton(String identifier, TypeConverter typeConverter) {
        this.identifier = identifier;
        this.typeConverter = typeConverter;
    }

    public String getIdentifier() {
        return identifier;
    }

    public TypeConverter getTypeConverter() {
        return typeConverter;
    }

    protected void registerMethod(ApiMethodSkeleton method) {
        methods.put(method.getName(), method);
    }

    /**
     * @return the operations by name, in the order they were registered
     */
    public Map<String, ApiMethodSkeleton> getMethods() {
        return Collections.unmodifiableMap(methods);
    }

    /**
     * Invokes an operation by name; an unknown one ends in a not_found error result.
     */
    public void invoke(String operationId, InvocationContext invocationContext, DataValue input,
            AsyncHandle<MethodResult> asyncHandle) {
        ApiMethodSkeleton method = methods.get(operationId);
        if (method == null) {
            asyncHandle.setResult(MethodResult.newErrorResult(ApiMethodSkeleton.newError(
                    ApiMethodSkeleton.NOT_FOUND,
                    "Service " + identifier + " has no operation " + operationId)));
        } else {
            method.invoke(invocationContext, input, asyncHandle);
        }
    }

    /**
     * @param implClass the implementation class, or null for the default one
     * @return an instance made through the class's public no-argument constructor
     * @throws IllegalArgumentException naming the class when it cannot be loaded or made, or is
     *         no implementation of the interface
     */
    protected static <T> T createImplInstance(Class<? extends T> implClass,
            String defaultImplClassName, Class<T> iface) {
        String className = implClass == null ? defaultImplClassName : implClass.getName();
        try {
            Class<?> clazz = implClass == null ? Class.forName(defaultImplClassName) : implClass;
            return iface.cast(clazz.getConstructor().newInstance());
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalArgumentException("Cannot use " + className
                    + " as implementation of " + iface.getName() + ": " + e, e);
        }
    }
}
