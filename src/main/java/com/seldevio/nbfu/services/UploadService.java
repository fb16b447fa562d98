package com.seldevio.nbfu.services;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.seldevio.nbfu.upload.UploadServiceHelper;

/**
 * Started-service runner for API 23 and below, where UploadServiceHelper starts this instead of
 * scheduling UploadJobService.
 */
public class UploadService extends Service implements UploadJobController.UploadJobListener {
    private static final String TAG = "WL:UploadService";

    private UploadJobController controller;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers no intent; startJobs then reads the message from preferences.
        String message = intent != null ? intent.getStringExtra("message") : null;
        controller = new UploadJobController(this, this);
        Notification notification = controller.startJobs(message);
        if (notification != null) {
            Log.d(TAG, "onStartCommand - start foreground");
            startForeground(1, notification);
            return Service.START_STICKY;
        }
        Log.d(TAG, "onStartCommand - nothing to upload, stop self");
        stopSelf();
        return Service.START_NOT_STICKY;
    }

    /**
     * Stops the service but keeps the stored upload, so it can be resumed.
     */
    @Override
    public void onError(String message, int fileNumber) {
        Log.e(TAG, "onError - " + message);
        UploadServiceHelper.getInstance().stopService(this);
    }

    @Override
    public void onFinished(int fileNumber) {
        Log.d(TAG, "onFinished - file number " + fileNumber);
        stopSelf();
    }

    @Override
    public void onAllFinished() {
        Log.d(TAG, "onAllFinished - all files uploaded");
    }
}
