package com.seldevio.nbfu.progress;

import okhttp3.RequestBody;

/**
 * Some RequestBodies that Count bytes transferred
 *
 */
public class ProgressRequestBodies {

    /**
     * @param requestBody hope to upload body
     * @param listener    progress listener
     * @return requestBody Wrapper
     */
    public static RequestBody wrap(final RequestBody requestBody, final ThrottledProgressListener listener) {
        if (requestBody == null) {
            throw new IllegalArgumentException("requestBody == null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("progressListener == null");
        }
        // Both arguments are required; a bad call fails here, not later when OkHttp writes the
        // body.
        return new ProgressRequestBody(requestBody, listener);
    }
}
