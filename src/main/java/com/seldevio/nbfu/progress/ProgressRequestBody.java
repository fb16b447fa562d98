/*
 * Wraps an OkHttp request body so its bytes pass through a ProgressOutputStream, which reports to
 * the listener. Content type and length come unchanged from the wrapped body.
 */
package com.seldevio.nbfu.progress;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;

/**
 * RequestBody wrapper that reports write progress to a listener
 *
 */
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
        } else {
            // The counting stream sits between the body and the real sink and uses the wrapped
            // body's length as its total. Flushing afterwards pushes bytes still held in this
            // extra buffer through to the sink.
            BufferedSink bs = Okio.buffer(Okio.sink(new
                    ProgressOutputStream(sink.outputStream(), this.listener, this
                    .contentLength())));
            body.writeTo(bs);
            bs.flush();
        }
    }
}
