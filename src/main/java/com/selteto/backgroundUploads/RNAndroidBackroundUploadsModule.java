/*
 * Exposes background-upload controls to JavaScript as a React Native native module. Its methods
 * forward to the UploadServiceHelper and StorageHelper singletons and, where they take a Callback,
 * report the outcome through it. An upload is refused when its order id is already stored. A
 * resume stops the service, reads the saved network type and order id, and starts a job service
 * five seconds later.
 */
package com.selteto.backgroundUploads;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.selteto.backgroundUploads.engine.NetworkUtils;
import com.selteto.backgroundUploads.engine.StorageHelper;
import com.selteto.backgroundUploads.engine.UploadServiceHelper;
import com.selteto.backgroundUploads.services.UploadService;

import java.util.List;

public class RNAndroidBackroundUploadsModule extends ReactContextBaseJavaModule {
    private static final String TAG = "BackgroundFilesUpload";
    /**
     * Kept from the constructor; it is the Context passed to every system service, helper and
     * toast call in this module.
     */
    private final ReactApplicationContext reactContext;

    public RNAndroidBackroundUploadsModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript looks this module up by this exact string, so changing it breaks every JS
        // caller.
        return "RNAndroidBackroundUploads";
    }
    /**
     * Logs the class and package name of the first running task's top activity, shows the class
     * name in a short toast, then opens the app details settings screen through
     * openDefaultSetting.
     */
    @ReactMethod

    public void showToast() {
        ActivityManager activityManager = (ActivityManager)
                reactContext.getSystemService(Context.ACTIVITY_SERVICE);
// The first in the list of RunningTasks is always the foreground task.
        ActivityManager.RunningTaskInfo foregroundTaskInfo = activityManager.
                getRunningTasks(1).get(0);

        String foregroundTaskActivityName =
                foregroundTaskInfo.topActivity.getClassName();
        Log.i("RNAndroidBackroundUploads", foregroundTaskActivityName);
        Log.i("RNAndroidBackroundUploads", foregroundTaskInfo.topActivity.getPackageName());
        Toast.makeText(reactContext, "Check Toast :- " + foregroundTaskActivityName, Toast.LENGTH_SHORT).show();
        openDefaultSetting(reactContext);
    }

    public String getApplicationId() {
        ActivityManager activityManager = (ActivityManager)
                reactContext.getSystemService(Context.ACTIVITY_SERVICE);
// The first in the list of RunningTasks is always the foreground task.
        ActivityManager.RunningTaskInfo foregroundTaskInfo = activityManager.
                getRunningTasks(1).get(0);
        return foregroundTaskInfo.topActivity.getPackageName();
    }
    private void openDefaultSetting(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getApplicationId(), null));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        reactContext.getCurrentActivity().startActivity(intent);
    }

    /**
     * Callback receives (success, message). The order id is looked up first in orderFileName.json;
     * if it is already there, for example orderId 42 stored by an earlier call, the reply is false
     * with the duplicate message and no upload is attempted. Otherwise the boolean from
     * startUploadData picks one of the other two replies.
     */
    @ReactMethod
    public void startService(String channelId, ReadableMap fileData, int orderId, Callback callback) {
        if (!StorageHelper.getInstance(reactContext).containsOrder(reactContext, "orderFileName.json", orderId)) {
            boolean isStart = UploadServiceHelper.getInstance().startUploadData(reactContext, channelId, fileData, orderId);
            if (isStart) {
                callback.invoke(true, "Service Start.");
            } else
                callback.invoke(false, "Enable to Start Service check your data or Internet Connection.");
        } else {
            callback.invoke(false, "Order Id already exists.");
        }
    }

    @ReactMethod
    public void resumeService() {

        // Stopping comes first; the network type and order id are read now, before the delay, so
        // the restart uses the values stored at call time.
        UploadServiceHelper.getInstance().stopUploadService(reactContext);
        final int networkType = StorageHelper.getInstance(reactContext).getInt("network_type");
        final int orderId = StorageHelper.getInstance(reactContext).getInt("orderID");
        final Context context = this.reactContext;
        Handler handler = new Handler();
        // The restart runs 5000 ms after the stop call, not at once; the captured locals are final
        // so the anonymous Runnable can read them.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
               UploadServiceHelper.getInstance().startJobService(context, "Resume Service", networkType, orderId);
            }
        }, 5000);
    }

    @ReactMethod
    public void stopService() {
        UploadServiceHelper.getInstance().stopUploadService(reactContext);
    }

    @ReactMethod
    public void isConnected(Callback callback) {
        // Wi-Fi is tested before mobile data, so a device reporting both is described as
        // TYPE_WIFI; a connection that is neither gets false and TYPE_NONE, the same reply as no
        // connection at all.
        if (NetworkUtils.isConnected(reactContext)) {
            if (NetworkUtils.isWifiConnected(reactContext)) {
                callback.invoke(true, "Device is Connected by Wifi", "TYPE_WIFI");
            } else if (NetworkUtils.isMobileDataConnected(reactContext)) {
                callback.invoke(true, "Device is Connected by Mobile Data", "TYPE_MOBILE");
            } else {
                callback.invoke(false, "No Internet Connection Detected", "TYPE_NONE");
            }
        } else {
            callback.invoke(false, "No Internet Connection Detected", "TYPE_NONE");
        }
    }

    @ReactMethod
    public void isUploadRemaining(Callback callback) {
        // Asks the helper about UploadService and replies with that one boolean.
        boolean isUploadRemaining = UploadServiceHelper.getInstance().isUploadRemaining(reactContext, UploadService.class);
        if (isUploadRemaining) {
            callback.invoke(true);
        } else
            callback.invoke(false);
    }

    @ReactMethod
    public void isNeedManualResume(Callback callback) {
        // Replies with the single boolean the helper returns for UploadService.
        boolean isNeedManualFromPref = UploadServiceHelper.getInstance().isNeedManualResume(reactContext, UploadService.class);
        if (isNeedManualFromPref) {
            callback.invoke(true);
        } else
            callback.invoke(false);
    }

}
