package net.torrevex.partner.assam.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers for CipherHelper's chunked encryption.
 */
final class StreamChunks
{
    /**
     * Reads up to size bytes from the stream (fewer only at its end) and returns them as a stream
     * of their own; the source stays open.
     */
    static InputStream nextChunk(InputStream in, int size) throws IOException
    {
        byte[] buf = new byte[size];
        int total = 0;
        int n;
        while (total < size && (n = in.read(buf, total, size - total)) > 0) {
            total += n;
        }
        return new ByteArrayInputStream(buf, 0, total);
    }

    static long copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buf = new byte[4096];
        long count = 0;
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            count += n;
        }
        return count;
    }
}
