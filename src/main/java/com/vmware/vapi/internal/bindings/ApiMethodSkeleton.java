package com.vmware.vapi.internal.bindings;

import com.vmware.vapi.bindings.StaticStructure;
import com.vmware.vapi.bindings.server.InvocationContext;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.MethodDefinition;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructValue;

import java.util.Collections;
import java.util.List;

/**
 * The server side of one operation: checks its input, runs it, and ends every failure in an error
 * result.
 */
public abstract class ApiMethodSkeleton {
    static final String NOT_FOUND = "com.vmware.vapi.std.errors.not_found";
    private static final String INVALID_ARGUMENT = "com.vmware.vapi.std.errors.invalid_argument";
    private static final String INTERNAL_SERVER_ERROR =
            "com.vmware.vapi.std.errors.internal_server_error";

    private final String interfaceId;
    private final String name;
    private final StructType inputType;
    private final Type outputType;
    private final List<Type> errorTypes;

    /**
     * @param errors the declared errors; null for none
     */
    public ApiMethodSkeleton(String interfaceId, String name, StructType input, Type output,
            TypeConverter converter, List<Type> errors, MethodDefinition.TaskSupport taskSupport) {
        this.interfaceId = interfaceId;
        this.name = name;
        this.inputType = input;
        this.outputType = output;
        this.errorTypes = errors == null ? Collections.<Type>emptyList() : errors;
    }

    public String getName() {
        return name;
    }

    public StructType getInputType() {
        return inputType;
    }

    public Type getOutputType() {
        return outputType;
    }

    public List<Type> getErrorTypes() {
        return errorTypes;
    }

    /**
     * Runs the operation with a checked input; completes the handle with its result.
     */
    public abstract void doInvoke(InvocationContext invocationContext, StructValue inStruct,
            AsyncHandle<MethodResult> asyncHandle);

    /**
     * Checks the input against the input type, then runs the operation. A mismatch and a
     * RuntimeException of the operation end in an error result.
     */
    public void invoke(InvocationContext invocationContext, DataValue input,
            AsyncHandle<MethodResult> asyncHandle) {
        StructValue inStruct;
        try {
            inStruct = (StructValue) input;
            inputType.validate(inStruct);
        } catch (RuntimeException e) {
            asyncHandle.setResult(MethodResult.newErrorResult(newError(INVALID_ARGUMENT,
                    "Invalid input of " + interfaceId + "." + name + ": " + e.getMessage())));
            return;
        }
        try {
            doInvoke(invocationContext, inStruct, asyncHandle);
        } catch (RuntimeException e) {
            asyncHandle.setResult(MethodResult.newErrorResult(toErrorValue(e)));
        }
    }

    /**
     * @return the error value of a binding error, or an internal server error carrying the
     *         exception's text
     */
    public ErrorValue toErrorValue(RuntimeException e) {
        if (e instanceof StaticStructure) {
            StructValue value = ((StaticStructure) e)._getDataValue();
            if (value instanceof ErrorValue) {
                return (ErrorValue) value;
            }
        }
        return newError(INTERNAL_SERVER_ERROR, e.toString());
    }

    static ErrorValue newError(String errorName, String message) {
        ListValue messages = new ListValue();
        messages.add(new StringValue(message));
        ErrorValue error = new ErrorValue(errorName);
        error.setField("messages", messages);
        return error;
    }
}
