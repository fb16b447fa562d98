/*
 * Restarts a pending upload after the device finishes booting, and on API 23 (M) and below also
 * after a connectivity change. onReceive turns the broadcast action into a reason string and calls
 * resumeUpload. resumeUpload proceeds only when UploadServiceHelper reports uploads remaining. It
 * then stops the upload service and, 5 seconds later, starts the job service with the stored order
 * id and network type.
 */
package com.selteto.backgroundUploads.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.selteto.backgroundUploads.engine.StorageHelper;
import com.selteto.backgroundUploads.engine.UploadServiceHelper;
import com.selteto.backgroundUploads.services.UploadService;

public class UploadBroadCast extends BroadcastReceiver {
    private static final String LOG_TAG = "WL:UploadBroadCast";

    @Override
    public void onReceive(Context context, Intent intent) {

        // At API 23 and below, connectivity broadcasts also trigger a resume; at higher levels
        // only boot completion does.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                resumeUpload(context,"Boot Completed");
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                resumeUpload(context,"Connectivity Changed");
            }
        }else{
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                resumeUpload(context,"Boot Completed");
            }
        }

    }

    private void resumeUpload(final Context context, String reason) {
        if (UploadServiceHelper.getInstance().isUploadRemaining(context, UploadService.class)) {
            Log.d(LOG_TAG, "resumeUploadProcess - validate isUploadRemaining passes!");
            UploadServiceHelper.getInstance().stopUploadService(context);
            // The order id is read now, but the network type is read inside the runnable, so it
            // reflects storage as it stands when the delayed start runs.
            final int orderId = StorageHelper.getInstance(context).getInt("orderID");
            // A Handler built without a looper binds to the calling thread's looper; onReceive
            // runs on the main thread, so the start is posted there.
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    UploadServiceHelper.getInstance().startJobService(context, "Resume Upload Job Service", StorageHelper.getInstance(context).getInt("network_type"), orderId);
                }
            },5_000);

        }else{
            Log.d(LOG_TAG, "resumeUploadProcess - validate isUploadRemaining fail!");
        }
    }
}
