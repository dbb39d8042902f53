package com.vmware.vapi.data;

import java.io.Serializable;

/**
 * Common type of all data values.
 */
public interface DataValue extends Serializable {

    /**
     * @return the kind of this value
     */
    DataType getType();
}
