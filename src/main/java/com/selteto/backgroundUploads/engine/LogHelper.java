/*
 * Keeps one shared LogHelper that sends tagged messages to Android's Log at debug, error and
 * warning levels and shows short toasts.
 */
package com.selteto.backgroundUploads.engine;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 *
 * Log Helper
 *
 */

public class LogHelper {

  private static final LogHelper instance = new LogHelper();

  public static LogHelper getInstance() {
    return instance;
  }

  private LogHelper() {

  }
  public void logDebug(String TAG, String message) {
    Log.d(TAG, message);
  }

  public void logError(String TAG, String message) {
    Log.e(TAG, message);
  }

  public void logWarning(String TAG, String message) {
    Log.w(TAG, message);
  }

  public void logSeparator(String TAG) {
    // The separator is logged at error level, so it still appears when logcat is filtered down to
    // errors.
    Log.e(TAG, "*****************************************");
  }

  public void showToast(Context context, String message) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
  }
}
