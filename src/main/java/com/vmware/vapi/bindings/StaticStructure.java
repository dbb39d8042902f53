package com.vmware.vapi.bindings;

import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.data.StructValue;

/**
 * A structure binding with a type known when it was generated.
 */
public interface StaticStructure extends Structure {

    StructType _getType();

    /**
     * @return the structure as a data value, dynamic fields included
     */
    StructValue _getDataValue();

    /**
     * Checks this structure against its type.
     */
    void _validate();
}
