/*
 * Gives JavaScript, under the name returned by getName, the entry points for upload control and
 * status checks. Each call forwards the stored application context. Status results go back only
 * through Callback arguments, and the start, resume and stop calls report nothing back.
 */
package com.seldevio.nbfu;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.seldevio.nbfu.services.UploadService;
import com.seldevio.nbfu.upload.UploadServiceHelper;
import com.selteto.backgroundUploads.engine.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * React Native bridge module exposing upload start, resume and stop and status queries to
 * JavaScript; all work is delegated to the UploadServiceHelper singleton and NetworkUtils.
 */
public class RNNotificationBackgroundFilesUploadModule extends ReactContextBaseJavaModule {

  private static final String TAG = "BackgroundFilesUpload";
  private final ReactApplicationContext reactContext;


  public RNNotificationBackgroundFilesUploadModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public Map<String, Object> getConstants() {
    // The map is always empty, so the module exports no constants to JavaScript.
    final Map<String, Object> constants = new HashMap<>();
    return constants;
  }

  @ReactMethod
  public void startService(String channelId, ReadableMap data) {
    UploadServiceHelper.getInstance().startService(this.reactContext, channelId, data);
  }

  @ReactMethod
  public void resumeService() {
    // Unlike startService, this path writes no new request and resets no counters. It continues
    // from whatever upload file and counts are already stored, with "Resume Service" as the status
    // message.
    UploadServiceHelper.getInstance().startJobService(this.reactContext, "Resume Service");
  }

  @ReactMethod
  public void stopService() {
    UploadServiceHelper.getInstance().stopService(this.reactContext);
  }

  @ReactMethod
  public void isConnected(Callback callback) {
    boolean isConnected = NetworkUtils.isConnected(this.reactContext);
    String message = "No Internet Connection Detected";
    String type = "TYPE_NONE";
    if (isConnected) {
      if (NetworkUtils.isWifiConnected(this.reactContext)) {
        message = "Device is Connected by Wifi";
        type = "TYPE_WIFI";
      } else if (NetworkUtils.isMobileDataConnected(this.reactContext)) {
        message = "Device is Connected by Mobile Data";
        type = "TYPE_MOBILE";
      } else {
        // A connection that is neither wifi nor mobile data is reported as not connected. Because
        // message and type were never changed, it keeps the "No Internet Connection Detected" text
        // and TYPE_NONE.
        isConnected = false;
      }
    }
    // The callback always receives three arguments in this order: the boolean, the message and the
    // type string.
    callback.invoke(isConnected, message, type);
  }

  @ReactMethod
  public void isUploadRemaining(Callback callback) {
    // Returns true only while both counters written by startService are present and the uploaded
    // count is still below the total.
    boolean isRemaining = UploadServiceHelper.getInstance().isUploadRemaining(this.reactContext, UploadService.class);
    if (!isRemaining) {
      callback.invoke(false);
    } else {
      callback.invoke(true);
    }
  }


  @Override
  public String getName() {
    // JavaScript reaches this module as NativeModules.NotificationBackgroundFilesUpload, so
    // renaming this string breaks every JS caller.
    return "NotificationBackgroundFilesUpload";
  }

}
