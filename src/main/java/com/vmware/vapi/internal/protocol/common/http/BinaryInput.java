package com.vmware.vapi.internal.protocol.common.http;

import java.io.IOException;

/**
 * A source of bytes.
 */
public interface BinaryInput {

    /**
     * @return the next byte, or -1 at the end
     */
    int read() throws IOException;

    /**
     * Reads exactly the array's length of bytes.
     *
     * @throws java.io.EOFException when the input ends first
     */
    void readFully(byte[] bytes) throws IOException;
}
