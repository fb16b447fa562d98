package com.seldevio.nbfu.progress;

/**
 * Progress listener that throttles update callbacks to one per interval
 */
abstract public class ThrottledProgressListener implements ProgressListener {
    /**
     * Set after the first onProgress and never reset, so onStart runs once per listener instance.
     */
    boolean started;
    long lastTime = 0;
    long lastBytes = 0;
    int intervalMillis = 100;

    @Override
    public final void onProgress(final long progress, final long total, final float percent) {
        if (!started) {
            onStart(total);
            started = true;
        }
        if (progress == -1 && total == -1 && percent == -1) {
            onUpdate(-1, -1, -1, -1);
            return;
        } else {
            long currentTime = System.currentTimeMillis();
            // lastTime starts at 0, so the first call always passes. The final chunk also always
            // passes, so 100% is never throttled away.
            if ((currentTime - lastTime) >= intervalMillis || progress == total || percent >= 1.0f) {
                long diffTime = currentTime - lastTime;
                if (diffTime == 0) {
                    diffTime++;
                }
                // The bytes are made a float before the division, so 250 bytes over 100 ms gives
                // 2.5 bytes per ms.
                float speed = (float) (progress - lastBytes) / diffTime;
                onUpdate(progress, total, percent, speed);
                lastTime = System.currentTimeMillis();
                lastBytes = progress;
            }
        }
        if (progress == total || percent >= 1.0f) {
            onComplete();
        }
    }

    /**
     * @param total total bytes
     */
    public void onStart(long total) {

    }

    /**
     * @param progress bytes the user has written
     * @param total    total bytes
     * @param percent  percent has be written
     * @param speed    speed in bytes per millisecond
     */
    public abstract void onUpdate(final long progress, final long total, final float percent, final float speed);

    public void onComplete() {
        // do nothing
    }
}
