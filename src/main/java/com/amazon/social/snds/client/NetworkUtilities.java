package com.amazon.social.snds.client;

import com.amazon.social.snds.util.SNDSUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers for the SNDS connections.
 */
public class NetworkUtilities {

    /**
     * Reads the whole stream; a null stream, as getErrorStream gives without an error body, yields
     * an empty array.
     */
    public static byte[] readInputStream(InputStream inStream) throws IOException {
        return SNDSUtils.readInputStream(inStream);
    }

    /**
     * Copies the input to the output through a buffer of the given size, then flushes the output.
     * Both streams are closed afterwards only when closeStreams is true.
     */
    public static void copyStream(InputStream in, OutputStream out, int bufferSize,
            boolean closeStreams) throws IOException {
        try {
            byte[] buffer = new byte[bufferSize];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } finally {
            if (closeStreams) {
                SNDSUtils.closeQuietly(in);
                SNDSUtils.closeQuietly(out);
            }
        }
    }
}
