/*
 * Delivers AbstractProgressListener events on the main thread. onStart, onUpdate and onComplete
 * each call their notify counterpart directly when already on the main looper. Otherwise each one
 * lazily creates a Handler on the main looper and sends it a message: what 1 for start, 2 for
 * update, 3 for complete, with the values in a Bundle. handleMessage unpacks the Bundle and calls
 * the same notify methods. Subclasses must implement notifyUpdate and may override notifyStart and
 * notifyComplete.
 */
package com.selteto.backgroundUploads.progress;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class HandlerProgressListener extends AbstractProgressListener {
    /**
     * Created on first use from a background thread; the lock is on the class, so it is shared by
     * every instance.
     */
    private Handler handler;

    /**
     * The outer check skips the lock once the handler exists; the inner check stops two threads
     * that both passed the outer check from each creating one.
     */
    private void ensureHandler() {
        if (handler != null)
            return;
        //ensure thread safe
        synchronized (HandlerProgressListener.class) {
            if (handler != null)
                return;
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg == null)
                        return;
                    // Codes and Bundle keys must match those set in onStart, onUpdate and
                    // onComplete below; missing values default to 0.
                    switch (msg.what) {
                        case 1: {
                            Bundle data = msg.getData();
                            if (data == null)
                                return;
                            notifyStart(data.getLong("totalBytes", 0));
                        }
                        break;
                        case 2: {
                            Bundle data = msg.getData();
                            if (data == null)
                                return;
                            long numBytes = data.getLong("numBytes", 0);
                            long totalBytes = data.getLong("totalBytes", 0);
                            float percent = data.getFloat("percent", 0);
                            float speed = data.getFloat("speed", 0);
                            notifyUpdate(numBytes, totalBytes, percent, speed);
                        }
                        break;
                        case 3:
                            notifyComplete();
                            break;
                    }
                }
            };
        }
    }

    @Override
    public final void onUpdate(long numBytes, long totalBytes, float percent, float speed) {
        //if already main thread,just notify directly
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notifyUpdate(numBytes, totalBytes, percent, speed);
            return;
        }
        //reusable message
        ensureHandler();
        // obtainMessage reuses a pooled Message and targets it at this handler.
        Message message = handler.obtainMessage();
        message.what = 2;
        Bundle bundle = new Bundle();
        bundle.putLong("numBytes", numBytes);
        bundle.putLong("totalBytes", totalBytes);
        bundle.putFloat("percent", percent);
        bundle.putFloat("speed", speed);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    @Override
    public final void onStart(long totalBytes) {
        //if already main thread,just notify directly
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notifyStart(totalBytes);
            return;
        }
        //reusable message
        ensureHandler();
        Message message = handler.obtainMessage();
        message.what = 1;
        Bundle bundle = new Bundle();
        bundle.putLong("totalBytes", totalBytes);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    @Override
    public final void onComplete() {
        //if already main thread,just notify directly
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notifyComplete();
            return;
        }
        //reusable message
        ensureHandler();
        Message message = handler.obtainMessage();
        message.what = 3;
        // Completion carries no data, so no Bundle is attached.
        handler.sendMessage(message);
    }

    public void notifyStart(long totalBytes) {
    }

    public abstract void notifyUpdate(long numBytes, long totalBytes, float percent, float speed);

    public void notifyComplete() {
    }

}
