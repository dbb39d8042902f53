/*
 * Parses one chunked-encoding frame per call. It reads the hex size line up to CR and requires LF,
 * then reads exactly that many bytes and requires a trailing CRLF. A size of zero returns null to
 * mark the end. Any other deviation throws IOException.
 */
package com.vmware.vapi.internal.protocol.common.http.impl;

import com.vmware.vapi.internal.protocol.common.http.BinaryInput;
import com.vmware.vapi.internal.protocol.common.http.FrameDeserializer;

import java.io.IOException;

/**
 * Frames as in HTTP chunked encoding: {@code <size in hex>\r\n<bytes>\r\n}; a size of 0 ends them.
 */
public final class ChunkedTransferEncodingFrameDeserializer implements FrameDeserializer {

    @Override
    public byte[] readFrame(BinaryInput input) throws IOException {
        StringBuilder size = new StringBuilder();
        int c;
        while ((c = input.read()) != '\r') {
            // Caps the size line at nine characters before CR, which is room for any int in hex
            // and bounds a line that never ends.
            if (c == -1 || size.length() > 8) {
                throw new IOException("Malformed frame size: " + size);
            }
            size.append((char) c);
        }
        expectLineFeed(input);
        int length;
        try {
            // trim allows spaces around the digits; for example, "1a" gives a 26-byte frame. A
            // chunk extension after ';' makes parsing fail.
            length = Integer.parseInt(size.toString().trim(), 16);
        } catch (NumberFormatException e) {
            throw new IOException("Malformed frame size: " + size, e);
        }
        // The CRLF that follows the terminating zero chunk is not read here.
        if (length == 0) {
            return null;
        }
        byte[] frame = new byte[length];
        input.readFully(frame);
        if (input.read() != '\r') {
            throw new IOException("Frame of " + length + " bytes is not followed by CRLF");
        }
        expectLineFeed(input);
        return frame;
    }

    private static void expectLineFeed(BinaryInput input) throws IOException {
        if (input.read() != '\n') {
            throw new IOException("Expected LF after CR in framed input");
        }
    }
}
