/*
 * Adapts an InputStream to BinaryInput by wrapping it in a DataInputStream. Its readFully loops
 * over partial reads and throws EOFException if the stream ends first.
 */
package com.vmware.vapi.internal.protocol.common.http.impl;

import com.vmware.vapi.internal.protocol.common.http.BinaryInput;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bytes from an input stream.
 */
public final class InputStreamBinaryInput implements BinaryInput {
    private final DataInputStream input;

    public InputStreamBinaryInput(InputStream input) {
        this.input = new DataInputStream(input);
    }

    @Override
    public int read() throws IOException {
        return input.read();
    }

    @Override
    public void readFully(byte[] bytes) throws IOException {
        input.readFully(bytes);
    }
}
