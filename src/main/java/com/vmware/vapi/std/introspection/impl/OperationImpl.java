/*
 * Describes the operations of a service on the provider that dispatched the call. list is answered
 * by ServiceImpl.get, and get finds the operation's method skeleton through ServiceImpl.service,
 * then turns its input, output and error types into DataDefinition trees with the recursive
 * describe. Each async method runs its synchronous twin on the context's InvocationContext and
 * passes the answer to setResult, so both kinds of call give the same result. No state is kept
 * between calls.
 */
package com.vmware.vapi.std.introspection.impl;

import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.bindings.server.InvocationContext;
import com.vmware.vapi.bindings.type.EnumType;
import com.vmware.vapi.bindings.type.ListType;
import com.vmware.vapi.bindings.type.MapType;
import com.vmware.vapi.bindings.type.OptionalType;
import com.vmware.vapi.bindings.type.StringType;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.bindings.type.TypeReference;
import com.vmware.vapi.internal.bindings.ApiMethodSkeleton;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.introspection.OperationProvider;
import com.vmware.vapi.std.introspection.OperationSyncProvider;
import com.vmware.vapi.std.introspection.OperationTypes.DataDefinition;
import com.vmware.vapi.std.introspection.OperationTypes.DataDefinition.DataType;
import com.vmware.vapi.std.introspection.OperationTypes.Info;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Answers with the operations of the provider that dispatched the call, and describes their types.
 */
public final class OperationImpl implements OperationProvider, OperationSyncProvider {

    @Override
    public void list(String serviceId, AsyncContext<Set<String>> asyncContext) {
        // A NotFound from the synchronous call is thrown out of this method before setResult runs,
        // so this code never completes the context with an error.
        asyncContext.setResult(list(serviceId, asyncContext.getInvocationContext()));
    }

    @Override
    public Set<String> list(String serviceId, InvocationContext invocationContext) {
        // A fresh ServiceImpl has no fields, so creating one per call costs nothing and shares
        // nothing; an unknown serviceId gives NotFound "Unknown service <id>".
        return new ServiceImpl().get(serviceId, invocationContext);
    }

    @Override
    public void get(String serviceId, String operationId, AsyncContext<Info> asyncContext) {
        asyncContext.setResult(get(serviceId, operationId, asyncContext.getInvocationContext()));
    }

    @Override
    public Info get(String serviceId, String operationId, InvocationContext invocationContext) {
        // An unknown service throws NotFound inside ServiceImpl.service before the operation
        // lookup, so a null method here always means a known service without that operation.
        ApiMethodSkeleton method = ServiceImpl.service(invocationContext, serviceId).getMethods()
                .get(operationId);
        if (method == null) {
            throw new NotFound(Collections.singletonList(
                    "Service " + serviceId + " has no operation " + operationId));
        }
        List<DataDefinition> errors = new ArrayList<DataDefinition>();
        for (Type error : method.getErrorTypes()) {
            // Each error gets its own empty path, so structures seen while describing one type
            // never turn into STRUCTURE_REF in another.
            DataDefinition definition = describe(error, new HashSet<String>());
            // Only the top-level kind is replaced: an error structure keeps its name and fields
            // but is reported as ERROR instead of STRUCTURE.
            definition.setType(DataType.ERROR);
            errors.add(definition);
        }
        return new Info(describe(method.getInputType(), new HashSet<String>()),
                describe(method.getOutputType(), new HashSet<String>()), errors);
    }

    /**
     * @param path names of the structures being described further up; one of them met again is a
     *        STRUCTURE_REF
     */
    private static DataDefinition describe(Type type, Set<String> path) {
        // Every check below runs on what TypeReference.resolved returns, not on the type as passed
        // in.
        type = TypeReference.resolved(type);
        // Enumerations are reported as plain STRING, without their values.
        if (type instanceof StringType || type instanceof EnumType) {
            return new DataDefinition(DataType.STRING, null, null, null);
        } else if (type instanceof OptionalType) {
            return new DataDefinition(DataType.OPTIONAL,
                    describe(((OptionalType) type).getElementType(), path), null, null);
        } else if (type instanceof ListType) {
            return new DataDefinition(DataType.LIST,
                    describe(((ListType) type).getElementType(), path), null, null);
        } else if (type instanceof MapType) {
            // A map becomes a LIST of unnamed STRUCTURE entries; for example, map<string,
            // list<string>> gives LIST of STRUCTURE{key: STRING, value: LIST of STRING}, and the
            // LinkedHashMap keeps key ahead of value.
            Map<String, DataDefinition> entry = new LinkedHashMap<String, DataDefinition>();
            entry.put("key", describe(((MapType) type).getKeyType(), path));
            entry.put("value", describe(((MapType) type).getValueType(), path));
            return new DataDefinition(DataType.LIST,
                    new DataDefinition(DataType.STRUCTURE, null, null, entry), null, null);
        }
        // Every type not matched above has to be a StructType, or this cast throws
        // ClassCastException.
        StructType struct = (StructType) type;
        // path holds the names of the structures on the current descent, and add returns false for
        // a name already there. A structure A with a field next of optional A gives STRUCTURE
        // A{next: OPTIONAL of STRUCTURE_REF A}, which ends the recursion.
        if (!path.add(struct.getName())) {
            return new DataDefinition(DataType.STRUCTURE_REF, null, struct.getName(), null);
        }
        Map<String, DataDefinition> fields = new LinkedHashMap<String, DataDefinition>();
        for (String field : struct.getFieldNames()) {
            fields.put(field, describe(struct.getField(field), path));
        }
        // Removing the name after the fields are done means a structure used twice side by side,
        // such as two fields of the same type, is expanded both times; only a structure that
        // contains itself becomes a reference.
        path.remove(struct.getName());
        return new DataDefinition(DataType.STRUCTURE, null, struct.getName(), fields);
    }
}
