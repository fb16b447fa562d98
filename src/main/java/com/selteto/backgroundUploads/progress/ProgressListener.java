/*
 * Receives bytes written, total bytes and fraction done; all three are -1 when the size is
 * unknown.
 */
package com.selteto.backgroundUploads.progress;

public interface ProgressListener {
    void onProgress(long numBytes, long totalBytes, float percent);
}
