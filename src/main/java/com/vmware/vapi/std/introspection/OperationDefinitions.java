package com.vmware.vapi.std.introspection;

import com.vmware.vapi.bindings.type.EnumType;
import com.vmware.vapi.bindings.type.ListType;
import com.vmware.vapi.bindings.type.MapType;
import com.vmware.vapi.bindings.type.OptionalType;
import com.vmware.vapi.bindings.type.SetType;
import com.vmware.vapi.bindings.type.StringType;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.bindings.type.TypeReference;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Type definitions of the operation introspection service.
 */
public final class OperationDefinitions {

    /** The type of {@link OperationTypes.DataDefinition}, which refers to itself. */
    public static final StructType dataDefinition = createDataDefinition();

    /** The type of {@link OperationTypes.Info}. */
    public static final StructType info = createInfo();

    /** list takes the service's id. */
    public static final StructType __listInput = new StructType("operation-input",
            Collections.<String, Type>singletonMap("service_id", new StringType()), null);

    /** list gives the ids of the service's operations. */
    public static final Type __listOutput = new SetType(new StringType());

    /** get takes the service's and the operation's id. */
    public static final StructType __getInput = createGetInput();

    /** get describes the operation. */
    public static final Type __getOutput = info;

    private OperationDefinitions() {
    }

    private static StructType createGetInput() {
        Map<String, Type> fields = new LinkedHashMap<String, Type>();
        fields.put("service_id", new StringType());
        fields.put("operation_id", new StringType());
        return new StructType("operation-input", fields, null);
    }

    private static StructType createDataDefinition() {
        Type self = new TypeReference<StructType>() {
            @Override
            public StructType resolve() {
                return dataDefinition;
            }
        };
        Map<String, Type> fields = new LinkedHashMap<String, Type>();
        fields.put("type", new EnumType(OperationTypes.DataDefinition.DataType.class));
        fields.put("element_definition", new OptionalType(self));
        fields.put("name", new OptionalType(new StringType()));
        fields.put("fields", new OptionalType(new MapType(new StringType(), self)));
        return new StructType("com.vmware.vapi.std.introspection.operation.data_definition",
                fields, OperationTypes.DataDefinition.class);
    }

    private static StructType createInfo() {
        Map<String, Type> fields = new LinkedHashMap<String, Type>();
        fields.put("input_definition", dataDefinition);
        fields.put("output_definition", dataDefinition);
        fields.put("error_definitions", new ListType(dataDefinition));
        return new StructType("com.vmware.vapi.std.introspection.operation.info", fields,
                OperationTypes.Info.class);
    }
}
