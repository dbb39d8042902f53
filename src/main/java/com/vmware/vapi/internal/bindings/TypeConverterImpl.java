/*
 * Converts binding Java values to data values and back by recursing over the declared type: each
 * call resolves type references, deals with optionals, then takes a branch for strings, enums,
 * lists or sets, or maps, and treats anything else as a structure. Reflection reaches enum
 * valueOf, binding constructors and field setters, and failures of reflection surface as
 * BindingsException.
 */
package com.vmware.vapi.internal.bindings;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.StaticStructure;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.bindings.type.EnumType;
import com.vmware.vapi.bindings.type.ListType;
import com.vmware.vapi.bindings.type.MapType;
import com.vmware.vapi.bindings.type.OptionalType;
import com.vmware.vapi.bindings.type.SetType;
import com.vmware.vapi.bindings.type.StringType;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.bindings.type.TypeReference;
import com.vmware.vapi.client.exception.BindingsException;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.OptionalValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.data.VoidValue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Converts by the rules of the bindings. Conversion to Java is lenient, as values read from plain
 * JSON need: a value not wrapped in an OptionalValue is the optional's value, void or a missing
 * field is an unset optional, and structure names are not compared.
 */
public final class TypeConverterImpl implements TypeConverter {
    /**
     * Structure name of each element a map turns into, since maps travel as lists of structures
     * with key and value fields.
     */
    private static final String MAP_ENTRY = "map-entry";

    @Override
    public DataValue convertToVapi(Object value, Type type) {
        type = TypeReference.resolved(type);
        if (type instanceof OptionalType) {
            // An optional type yields an OptionalValue even for null, empty in that case; for
            // other types a null gives a null data value.
            return value == null ? new OptionalValue()
                    : new OptionalValue(convertToVapi(value, ((OptionalType) type).getElementType()));
        }
        if (value == null) {
            return null;
        }
        // A value of the wrong Java class, e.g. an Integer for a StringType, fails a cast below
        // and becomes a BindingsException naming the expected type.
        try {
            if (type instanceof StringType) {
                return new StringValue((String) value);
            } else if (type instanceof EnumType) {
                return new StringValue(((ApiEnumeration<?>) value).name());
            } else if (type instanceof ListType) {
                ListValue list = new ListValue();
                for (Object element : (Collection<?>) value) {
                    list.add(convertToVapi(element, ((ListType) type).getElementType()));
                }
                return list;
            } else if (type instanceof MapType) {
                MapType mapType = (MapType) type;
                ListValue list = new ListValue();
                // Entries keep the map's iteration order, e.g. {a=1} becomes a list of one
                // map-entry structure with key a and value 1.
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    StructValue struct = new StructValue(MAP_ENTRY);
                    struct.setField("key", convertToVapi(entry.getKey(), mapType.getKeyType()));
                    struct.setField("value", convertToVapi(entry.getValue(), mapType.getValueType()));
                    list.add(struct);
                }
                return list;
            }
            return ((StaticStructure) value)._getDataValue();
        } catch (ClassCastException e) {
            throw mismatch(value, type);
        }
    }

    @Override
    public Object convertToJava(DataValue value, Type type) {
        type = TypeReference.resolved(type);
        if (type instanceof OptionalType) {
            // Only a wrapped value is unwrapped; a bare value goes on as it is.
            if (value instanceof OptionalValue) {
                value = ((OptionalValue) value).getValue();
            }
            return value == null || value instanceof VoidValue ? null
                    : convertToJava(value, ((OptionalType) type).getElementType());
        }
        if (value == null) {
            return null;
        }
        if (type instanceof StringType) {
            return expect(value, StringValue.class, type).getValue();
        } else if (type instanceof EnumType) {
            String name = expect(value, StringValue.class, type).getValue();
            // The enum constant comes from the binding class's one-argument valueOf, invoked with
            // no target as a static method; a failure inside it surfaces as a BindingsException.
            return call(method(((EnumType) type).getBindingClass(), "valueOf"), null, name);
        } else if (type instanceof ListType) {
            // A SetType reaches this branch as a kind of ListType and becomes an insertion-ordered
            // set, so equal elements collapse to one.
            Collection<Object> result = type instanceof SetType
                    ? new LinkedHashSet<Object>() : new ArrayList<Object>();
            for (DataValue element : expect(value, ListValue.class, type).getList()) {
                result.add(convertToJava(element, ((ListType) type).getElementType()));
            }
            return result;
        } else if (type instanceof MapType) {
            MapType mapType = (MapType) type;
            Map<Object, Object> result = new LinkedHashMap<Object, Object>();
            for (DataValue element : expect(value, ListValue.class, type).getList()) {
                // Key and value fields are read by name and the entry's structure name is not
                // checked; a later equal key replaces an earlier one.
                StructValue entry = expect(element, StructValue.class, type);
                result.put(convertToJava(entry.getField("key"), mapType.getKeyType()),
                        convertToJava(entry.getField("value"), mapType.getValueType()));
            }
            return result;
        }
        // A type not matched above is cast to StructType, so a type of another kind ends in a
        // ClassCastException here.
        StructType structType = (StructType) type;
        StructValue struct = expect(value, StructValue.class, type);
        Structure result;
        try {
            result = structType.getBindingClass().getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new BindingsException("Cannot create " + structType.getBindingClass() + ": " + e);
        }
        for (Map.Entry<String, DataValue> field : struct.getFields().entrySet()) {
            Type fieldType = structType.getField(field.getKey());
            // Fields the type does not declare are kept unconverted as dynamic fields; declared
            // fields the structure lacks keep whatever the constructor set.
            if (fieldType == null) {
                result._setDynamicField(field.getKey(), field.getValue());
            } else {
                // The setter is set plus the camel-cased field name, e.g. field power_state calls
                // setPowerState.
                call(method(result.getClass(), "set" + camelCase(field.getKey())), result,
                        convertToJava(field.getValue(), fieldType));
            }
        }
        return result;
    }

    private static <V extends DataValue> V expect(DataValue value, Class<V> kind, Type type) {
        // isInstance is false for null, so a null map element fails here as a mismatch.
        if (!kind.isInstance(value)) {
            throw mismatch(value, type);
        }
        return kind.cast(value);
    }

    private static BindingsException mismatch(Object value, Type type) {
        String expected = type instanceof StructType ? "structure " + ((StructType) type).getName()
                : type.getClass().getSimpleName();
        return new BindingsException("Expected a value of " + expected + " but got " + value);
    }

    private static String camelCase(String name) {
        StringBuilder result = new StringBuilder();
        // Capitalizes the first letter of each underscore-separated part, e.g. vm_id gives VmId;
        // an empty part, as from a leading or doubled underscore, makes charAt(0) throw.
        for (String part : name.split("_")) {
            result.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return result.toString();
    }

    private static Method method(Class<?> clazz, String name) {
        for (Method method : clazz.getMethods()) {
            // The first public method with that name and one parameter wins, inherited ones
            // included, whatever that parameter's type.
            if (method.getName().equals(name) && method.getParameterTypes().length == 1) {
                return method;
            }
        }
        throw new BindingsException(clazz.getName() + " has no method " + name);
    }

    private static Object call(Method method, Object target, Object argument) {
        try {
            return method.invoke(target, argument);
        } catch (ReflectiveOperationException e) {
            // An exception thrown inside the called method arrives wrapped in
            // InvocationTargetException, a ReflectiveOperationException, so it also ends here.
            throw new BindingsException("Cannot call " + method + ": " + e);
        }
    }
}
