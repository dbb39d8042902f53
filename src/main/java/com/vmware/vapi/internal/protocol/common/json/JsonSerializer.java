package com.vmware.vapi.internal.protocol.common.json;

/**
 * This interface defines the common methods for JSON message serialization.
 */
public interface JsonSerializer {

    /**
     * Serializes the value into byte array
     *
     * @param object
     *            value object
     * @return byte array containing the serialized JSON string
     */
    public byte[] serialize(Object object);

}
