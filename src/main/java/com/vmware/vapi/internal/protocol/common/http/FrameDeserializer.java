package com.vmware.vapi.internal.protocol.common.http;

import java.io.IOException;

/**
 * Reads a framed input frame by frame.
 */
public interface FrameDeserializer {

    /**
     * @return the next frame, or null after the last one
     * @throws IOException when the input is malformed
     */
    byte[] readFrame(BinaryInput input) throws IOException;
}
