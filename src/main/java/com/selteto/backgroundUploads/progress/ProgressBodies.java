/*
 * Validates both arguments, throwing IllegalArgumentException on either null, and wraps an OkHttp
 * RequestBody in a ProgressRequestBody that reports bytes written to the listener.
 */
package com.selteto.backgroundUploads.progress;

import okhttp3.RequestBody;

public class ProgressBodies {
    public static RequestBody wrap(RequestBody requestBody, final AbstractProgressListener progressListener) {
        if (requestBody == null) {
            throw new IllegalArgumentException("requestBody == null");
        }
        if (progressListener == null) {
            throw new IllegalArgumentException("progressListener == null");
        }
        return new ProgressRequestBody(requestBody, progressListener);

    }
}
