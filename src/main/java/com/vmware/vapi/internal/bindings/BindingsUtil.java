package com.vmware.vapi.internal.bindings;

import com.vmware.vapi.bindings.StaticStructure;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.client.exception.BindingsException;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.StructValue;

/**
 * What the generated structure bindings share.
 */
public final class BindingsUtil {
    private static final TypeConverter CONVERTER = new TypeConverterImpl();

    private BindingsUtil() {
    }

    public static DataValue toDataValue(Object value, Type type) {
        return CONVERTER.convertToVapi(value, type);
    }

    /**
     * @return whether the other object is a structure of the same class with the same data value
     */
    public static boolean areEqual(StaticStructure structure, Object other) {
        return other != null && other.getClass() == structure.getClass()
                && structure._getDataValue().equals(((StaticStructure) other)._getDataValue());
    }

    public static int computeHashCode(StaticStructure structure) {
        return structure._getDataValue().hashCode();
    }

    /**
     * @param dynamicFields the structure's dynamic fields, part of its data value
     */
    public static String convertToString(StaticStructure structure, StructValue dynamicFields) {
        return structure._getDataValue().toString();
    }

    /**
     * @return whether the structure's name is the canonical type name of the binding class
     */
    public static boolean hasTypeNameOf(StructValue structValue, Class<? extends Structure> clazz) {
        return structValue.getName().equals(callStatic(clazz, "_getCanonicalTypeName"));
    }

    /**
     * @return the structure's data value converted to the given binding class
     */
    public static <T extends Structure> T convertTo(StaticStructure structure, Class<T> clazz) {
        StructType type = (StructType) callStatic(clazz, "_getClassType");
        return clazz.cast(CONVERTER.convertToJava(structure._getDataValue(), type));
    }

    private static Object callStatic(Class<?> clazz, String method) {
        try {
            return clazz.getMethod(method).invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new BindingsException("Cannot call " + clazz.getName() + "." + method + ": " + e);
        }
    }
}
