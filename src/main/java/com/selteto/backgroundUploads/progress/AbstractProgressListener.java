/*
 * Turns raw byte-count callbacks into throttled start, update and complete events. onProgress
 * calls onStart once and passes the all -1 unknown-size marker straight through. Otherwise it
 * emits onUpdate at most every intervalMillis, except at the end, with speed taken over the bytes
 * since the last update. It calls onComplete when the byte count reaches the total or the fraction
 * reaches 1.
 */
package com.selteto.backgroundUploads.progress;

public abstract class AbstractProgressListener implements ProgressListener {

    long lastUpdateMillis = 0;
    long lastBytes=0;
    int intervalMillis = 100;
    boolean started;


    @Override
    public final void onProgress(long numBytes, long totalBytes, float percent) {
        if(!started) {
            onStart(totalBytes);
            started = true;
        }
        if (numBytes == -1 && totalBytes == -1 && percent == -1) {
            onUpdate(-1, -1, -1, -1);
            return;
        } else {
            long nowMillis = System.currentTimeMillis();
            // Skipped only when the last update is under 100 ms old and this is not the final
            // chunk, so the end of the transfer is always reported.
            if (nowMillis - lastUpdateMillis < intervalMillis && numBytes != totalBytes && percent < 1) {
                //ignore
            } else {
                long useTimeMs = nowMillis - lastUpdateMillis;
                // The first update measures from lastUpdateMillis 0, so its elapsed time is huge
                // and its speed is near 0; the increment only avoids dividing by zero.
                if (useTimeMs == 0) {
                    useTimeMs++;
                }
                // Bytes per millisecond since the last emitted update, e.g. 50,000 bytes more
                // after 100 ms gives 500.
                float speed = (float) (numBytes - lastBytes) / useTimeMs;
                onUpdate(numBytes, totalBytes, percent, speed);
                lastUpdateMillis = System.currentTimeMillis();
                lastBytes = numBytes;
            }
        }

        if(numBytes == totalBytes || percent >= 1){
            onComplete();
        }
    }


    public void onStart(long totalBytes){}
    /**
     * 进度更新
     * @param numBytes 已上传字节数
     * @param totalBytes 总字节数
     * @param percent 进度 0-1F
     * @param speed 当前速度(字节/毫秒)
     */
    public abstract void onUpdate(final long numBytes, final long totalBytes, float percent, float speed);

    public void onComplete(){}

}
