package com.selteto.backgroundUploads;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.selteto.backgroundUploads.engine.StorageHelper;
import com.selteto.backgroundUploads.engine.UploadServiceHelper;
import com.selteto.backgroundUploads.services.UploadService;

/**
 * Activity with no layout that restarts the upload job only if uploads remain, and always finishes
 * itself in onCreate.
 */
public class RestartJobActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (UploadServiceHelper.getInstance().isUploadRemaining(this, UploadService.class)) {
            UploadServiceHelper.getInstance().stopUploadService(this);
            final int orderId = StorageHelper.getInstance(this).getInt("orderID");
            final Activity activity = this;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                   // The network type is fixed at 1 here, while resumeService uses the stored
                   // network_type.
                   UploadServiceHelper.getInstance().startJobService(activity, "Resume Upload Job Service", 1, orderId);
                }
            }, 5000);
        }
        this.finish();
    }

    public static PendingIntent createRestartPendingIntent(Context context) {
        Intent intent = new Intent(context, RestartJobActivity.class);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_CANCEL_CURRENT means each call cancels the PendingIntent issued
        // by the previous call and returns a new one. Android 12 and later require a mutability
        // flag, and nothing fills in this intent, so it is immutable.
        return PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

}
