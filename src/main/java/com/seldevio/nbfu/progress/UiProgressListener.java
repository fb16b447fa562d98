/*
 * Moves the throttled progress callbacks onto the main thread. When already on the main looper,
 * onStart, onUpdate and onComplete each call the matching onUi method directly. Otherwise they
 * pack their values in a Bundle and post a message to a handler bound to the main looper. That
 * handler is built on first need and turns message codes 1, 2 and 3 back into onUiStart,
 * onUiUpdate and onUiComplete. Subclasses override only the onUi methods, because the forwarding
 * methods are final.
 */
package com.seldevio.nbfu.progress;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Progress listener that delivers its callbacks on the main thread
 *
 */
abstract public class UiProgressListener extends ThrottledProgressListener {
    /**
     * Created lazily by ensureHandler and reused for every later message from this listener.
     */
    private Handler handler;

    private void ensureHandler() {
        if (handler != null) {
            return;
        }
        // The second null check inside the lock stops two background threads from each building a
        // handler. The lock is the class object, so all instances share it.
        synchronized (UiProgressListener.class) {
            if (handler != null) {
                return;
            }
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg == null) {
                        return;
                    }
                    // Codes match the senders below: 1 carries totalBytes, 2 carries the four
                    // update values under the same keys, and 3 carries nothing.
                    switch (msg.what) {
                        case 1:
                            Bundle bundle = msg.getData();
                            if (bundle == null) {
                                return;
                            }
                            long totalBytes = bundle.getLong("totalBytes");
                            UiProgressListener.this.onUiStart(totalBytes);
                            break;
                        case 2:
                            bundle = msg.getData();
                            if (bundle == null) {
                                return;
                            }
                            long numBytes = bundle.getLong("numBytes");
                            totalBytes = bundle.getLong("totalBytes");
                            float percent = bundle.getFloat("percent");
                            float speed = bundle.getFloat("speed");
                            UiProgressListener.this.onUiUpdate(numBytes, totalBytes, percent, speed);
                            break;
                        case 3:
                            UiProgressListener.this.onUiComplete();
                            break;
                        default:
                            break;
                    }
                }
            };
        }
    }


    @Override
    public final void onUpdate(long numBytes, long totalBytes, float percent, float speed) {
        // On the main thread the update is delivered synchronously, with no Bundle or message.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            onUiUpdate(numBytes, totalBytes, percent, speed);
            return;
        }
        ensureHandler();
        // obtainMessage returns a pooled Message already targeted at this handler, so sendMessage
        // delivers it to handleMessage above.
        Message msg = handler.obtainMessage();
        msg.what = 2;
        Bundle bundle = new Bundle();
        bundle.putLong("numBytes", numBytes);
        bundle.putLong("totalBytes", totalBytes);
        bundle.putFloat("percent", percent);
        bundle.putFloat("speed", speed);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    @Override
    public final void onStart(long totalBytes) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            onUiStart(totalBytes);
            return;
        }
        ensureHandler();
        Message msg = handler.obtainMessage();
        msg.what = 1;
        Bundle bundle = new Bundle();
        bundle.putLong("totalBytes", totalBytes);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    @Override
    public final void onComplete() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            onUiComplete();
            return;
        }
        ensureHandler();
        Message msg = handler.obtainMessage();
        msg.what = 3;
        handler.sendMessage(msg);
    }

    /**
     * @param totalBytes totalBytes
     */
    public void onUiStart(long totalBytes) {

    }

    /**
     * @param numBytes   bytes the user has written
     * @param totalBytes total bytes
     * @param percent    percent has be written
     * @param speed      speed in bytes per millisecond
     */
    public abstract void onUiUpdate(long numBytes, long totalBytes, float percent, float speed);

    public void onUiComplete() {
        // do nothing
    }
}
