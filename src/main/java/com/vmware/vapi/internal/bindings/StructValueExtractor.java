/*
 * Pairs a structure with its declared type and a converter so that one field at a time can be read
 * as a Java value.
 */
package com.vmware.vapi.internal.bindings;

import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.data.StructValue;

/**
 * Reads the fields of a structure as Java values of their declared types.
 */
public final class StructValueExtractor {
    private final StructValue structValue;
    private final StructType structType;
    private final TypeConverter converter;

    public StructValueExtractor(StructValue structValue, StructType structType,
            TypeConverter converter) {
        this.structValue = structValue;
        this.structType = structType;
        this.converter = converter;
    }

    public Object valueForField(String fieldName) {
        // A field missing from the structure reaches the converter as null, which
        // TypeConverterImpl turns into a null Java value.
        return converter.convertToJava(structValue.getField(fieldName),
                structType.getField(fieldName));
    }
}
