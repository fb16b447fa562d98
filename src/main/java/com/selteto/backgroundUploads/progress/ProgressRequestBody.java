/*
 * Decorates an OkHttp RequestBody, delegating content type and length. During writeTo it sends the
 * body's bytes through a CountingOutputStream over the sink's stream, so the listener sees each
 * chunk as it is written.
 */
package com.selteto.backgroundUploads.progress;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;

public class ProgressRequestBody extends RequestBody {
    private final RequestBody body;
    private final ProgressListener listener;

    ProgressRequestBody(RequestBody body, ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        if (listener == null) {
            body.writeTo(sink);
            return;
        }
        // An unknown length (-1) makes the counter report only -1 markers. The flush pushes the
        // last buffered bytes through the counter, so they are counted and sent before writeTo
        // returns.
        final BufferedSink bufferedSink = Okio.buffer(Okio.sink(new CountingOutputStream(sink.outputStream(), listener, contentLength())));
        body.writeTo(bufferedSink);
        bufferedSink.flush();
    }


}
