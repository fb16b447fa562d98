/*
 * Receives bytes sent, total bytes and the fraction sent (0 to 1).
 */
package com.seldevio.nbfu.progress;

/**
 * Progress Listener
 *
 */
public interface ProgressListener {
    void onProgress(long progress, long total, float percent);
}
