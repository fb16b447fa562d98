/*
 * Resumes an unfinished upload when the device finishes booting or, on older platforms, when
 * connectivity changes. resumeUpload asks the upload helper whether work is left; if so, it
 * reports the trigger, stops the upload service and schedules the job service in its place.
 */
package com.seldevio.nbfu.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.seldevio.nbfu.upload.UploadServiceHelper;
import com.seldevio.nbfu.services.UploadService;

public class UploadBroadCast extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("WL:UploadBroadCast", "onReceive - trigger");
        // Up to API 23 (M), boot and connectivity broadcasts both resume. On newer levels only
        // boot does, and any other action just shows a toast.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                resumeUpload(context, "Boot Completed");
            } else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                resumeUpload(context, "Connectivity Changed");
            } else {
                Toast.makeText(context, "Something Went Wrong", Toast.LENGTH_LONG).show();
            }
        } else {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                resumeUpload(context, "Boot Completed");
            } else {
                Toast.makeText(context, "Device is not Pre M", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void resumeUpload(Context context, String message) {
        boolean isRemaining = UploadServiceHelper.getInstance().isUploadRemaining(context, UploadService.class);
        if (isRemaining) {
            // Nothing is restarted when no upload is left. Otherwise the trigger name becomes the
            // status message, then the service is stopped and the job service started, in that
            // order.
            UploadServiceHelper.getInstance().onStatusChanged(context, message);
            UploadServiceHelper.getInstance().stopService(context);
            UploadServiceHelper.getInstance().startJobService(context, "Resume Upload Job Service");
        }
    }
}
