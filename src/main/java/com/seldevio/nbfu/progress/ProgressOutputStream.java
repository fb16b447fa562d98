/*
 * Passes every write through to a wrapped stream. After each write it tells the listener how many
 * bytes have gone out so far against the known total.
 */
package com.seldevio.nbfu.progress;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream wrapper that reports written bytes to a listener
 *
 */
public class ProgressOutputStream extends OutputStream {
    private final OutputStream out;
    private final ProgressListener listener;
    /**
     * Running count of bytes passed to out; nothing in this class resets it.
     */
    private long bytesWritten;
    /**
     * A negative total means the length is unknown, and every write then reports -1 for all three
     * values.
     */
    private long totalLength;

    /* package */
    ProgressOutputStream(OutputStream out, ProgressListener listener, long totalLength) {
        this.out = out;
        this.listener = listener;
        this.totalLength = totalLength;
    }

    @Override
    public void write(byte[] buf, int off, int len) throws IOException {
        out.write(buf, off, len);
        if (totalLength < 0) {
            listener.onProgress(-1, -1, -1);
        } else {
            // A partial chunk adds len and a whole-array write adds the array length. For example,
            // 8192 bytes of a 32768-byte total give a fraction of 0.25.
            if (len < buf.length) {
                bytesWritten += len;
            } else {
                bytesWritten += buf.length;
            }
            listener.onProgress(bytesWritten, totalLength, (bytesWritten * 1.0f / totalLength));
        }
    }

    @Override
    public void write(int oneByte) throws IOException {
        out.write(oneByte);
        if (totalLength < 0) {
            listener.onProgress(-1, -1, -1);
        } else {
            bytesWritten += 1;
            listener.onProgress(bytesWritten, totalLength, (bytesWritten * 1.0f / totalLength));
        }
    }

    @Override
    public void close() throws IOException {
        if(out != null) {
            out.close();
        }
    }

    @Override
    public void flush() throws IOException {
        if(out != null){
            out.flush();
        }
    }
}
