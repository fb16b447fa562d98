/*
 * A started, unbound service that runs uploads as the alternative to the job service. Each
 * onStartCommand builds a new UploadTaskManager. If it gets back a progress notification, the
 * service runs in the foreground and is sticky; otherwise it stops itself and is not sticky. As
 * the manager's callback, onCancelled stops the service, while onFinished only logs.
 */
package com.selteto.backgroundUploads.services;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.selteto.backgroundUploads.engine.LogHelper;

public class UploadService extends Service implements UploadTaskManager.UploadCallback {
    public static final String TAG = UploadService.class.getSimpleName();

    private UploadTaskManager uploader;
    
    public UploadService() {
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null means the service cannot be bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers no intent; start then reads the message from storage.
        String message = intent != null ? intent.getStringExtra("message") : null;
        // Replaces the field on every start command; an earlier manager is not stopped here.
        uploader = new UploadTaskManager(this,this);
        Notification notification = uploader.start(message);
        if (notification!= null){
            LogHelper.getInstance().logDebug(TAG,"onStartCommand - start foreground");
            // START_STICKY lets the system recreate the service after it is killed, with the null
            // intent handled above.
            startForeground(1, notification);
            return Service.START_STICKY;
        }else{
            LogHelper.getInstance().logDebug(TAG,"onStartCommand - stop self call");
            // A null notification means the manager already found nothing to upload or failed to
            // load the order.
            stopSelf();
            return Service.START_NOT_STICKY;
        }
    }

    @Override
    public void onFinished() {
        LogHelper.getInstance().logDebug(TAG,"jobFinished - trigger");
    }

    @Override
    public void onCancelled(int fileNumber) {
        LogHelper.getInstance().logDebug(TAG,"cancelJob - stop service file nuumber "+fileNumber);
        // The file number is used only in the log message.
        stopService(fileNumber);
    }

    private  void stopService(int fileNumber){
        LogHelper.getInstance().logDebug(TAG,"stopService - stop self file number "+fileNumber);
        stopSelf();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        LogHelper.getInstance().logDebug(TAG,"onTaskRemoved - trigger");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.getInstance().logDebug(TAG,"onDestroy - trigger");
    }
}
