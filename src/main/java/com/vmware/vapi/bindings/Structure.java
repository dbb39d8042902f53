package com.vmware.vapi.bindings;

import com.vmware.vapi.data.DataValue;

import java.util.Set;

/**
 * A binding of a structure: its declared fields as Java fields, and the dynamic fields that it may
 * carry beside them.
 */
public interface Structure {

    /**
     * @return whether this structure's type name is the one of the given binding class
     */
    boolean _hasTypeNameOf(Class<? extends Structure> clazz);

    /**
     * @return this structure converted to another binding class
     */
    <T extends Structure> T _convertTo(Class<T> clazz);

    void _setDynamicField(String fieldName, DataValue fieldValue);

    DataValue _getDynamicField(String fieldName);

    Set<String> _getDynamicFieldNames();

    String _getCanonicalName();
}
