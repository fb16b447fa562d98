/*
 * Wraps an OutputStream and, after each write is forwarded, reports the running byte count, the
 * total and the fraction done to a ProgressListener. A negative total means the size is unknown,
 * and then every report is the all -1 marker.
 */
package com.selteto.backgroundUploads.progress;

import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends OutputStream {
    private final OutputStream out;
    private final ProgressListener listener;
    private long totalBytes;
    private long bytesWritten;

    CountingOutputStream(final OutputStream out, final ProgressListener listener, final long totalBytes) {
        this.out = out;
        this.listener = listener;
        this.totalBytes = totalBytes;
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        out.write(buffer, offset, length);
        if (totalBytes < 0) {
            listener.onProgress(-1, -1, -1);
            return;
        }
        // The counted amount is length, capped at the buffer size.
        if (length < buffer.length) {
            bytesWritten += length;
        } else {
            bytesWritten += buffer.length;
        }
        // Fraction done, e.g. 2,048 of 8,192 bytes gives 0.25; AbstractProgressListener treats 1
        // as complete.
        listener.onProgress(bytesWritten, totalBytes, bytesWritten * 1.0f / totalBytes);
    }

    @Override
    public void write(int oneByte) throws IOException {
        out.write(oneByte);
        if (totalBytes < 0) {
            listener.onProgress(-1, -1, -1);
            return;
        }
        bytesWritten += 1;
        listener.onProgress(bytesWritten, totalBytes, bytesWritten * 1.0f / totalBytes);
    }

    @Override
    public void close() throws IOException {
        if (out != null) {
            out.close();
        }
    }

    @Override
    public void flush() throws IOException {
        if (out != null) {
            out.flush();
        }
    }
}
