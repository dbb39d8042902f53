package com.vmware.vapi.bindings.type;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.client.exception.BindingsException;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.OptionalValue;
import com.vmware.vapi.data.StructValue;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A structure with named, typed fields, and the binding class that holds it in Java.
 */
public final class StructType implements Type {
    private final String name;
    private final Map<String, Type> fields;
    private final Class<? extends Structure> bindingClass;

    /**
     * @param fields the fields' types in declared order
     * @param bindingClass the Java class of the structure; null for operation inputs
     */
    public StructType(String name, Map<String, Type> fields,
            Class<? extends Structure> bindingClass) {
        this.name = name;
        this.fields = new LinkedHashMap<String, Type>(fields);
        this.bindingClass = bindingClass;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the declared type of the field, or null when no such field is declared
     */
    public Type getField(String field) {
        return fields.get(field);
    }

    /**
     * @return the declared field names in declared order
     */
    public Set<String> getFieldNames() {
        return fields.keySet();
    }

    public Class<? extends Structure> getBindingClass() {
        return bindingClass;
    }

    /**
     * Checks that each declared field is present unless it is optional, and the same for nested
     * structures, also inside lists, sets, optionals and maps.
     *
     * @throws BindingsException naming the structure and the missing field
     */
    public void validate(StructValue value) {
        for (Map.Entry<String, Type> field : fields.entrySet()) {
            DataValue fieldValue = value.getField(field.getKey());
            Type type = TypeReference.resolved(field.getValue());
            if (fieldValue == null && !(type instanceof OptionalType)) {
                throw new BindingsException("Structure " + name + " is missing the field "
                        + field.getKey());
            }
            validate(fieldValue, type);
        }
    }

    private static void validate(DataValue value, Type type) {
        type = TypeReference.resolved(type);
        if (type instanceof OptionalType) {
            validate(value instanceof OptionalValue ? ((OptionalValue) value).getValue() : value,
                    ((OptionalType) type).getElementType());
        } else if (type instanceof StructType && value instanceof StructValue) {
            ((StructType) type).validate((StructValue) value);
        } else if (type instanceof ListType && value instanceof ListValue) {
            for (DataValue element : ((ListValue) value).getList()) {
                validate(element, ((ListType) type).getElementType());
            }
        } else if (type instanceof MapType && value instanceof ListValue) {
            MapType mapType = (MapType) type;
            for (DataValue entry : ((ListValue) value).getList()) {
                if (entry instanceof StructValue) {
                    validate(((StructValue) entry).getField("key"), mapType.getKeyType());
                    validate(((StructValue) entry).getField("value"), mapType.getValueType());
                }
            }
        }
    }
}
