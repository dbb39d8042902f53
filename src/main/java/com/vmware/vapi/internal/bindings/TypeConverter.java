package com.vmware.vapi.internal.bindings;

import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.data.DataValue;

/**
 * Converts between Java values of the bindings and data values, by their type.
 */
public interface TypeConverter {

    DataValue convertToVapi(Object value, Type type);

    Object convertToJava(DataValue value, Type type);
}
