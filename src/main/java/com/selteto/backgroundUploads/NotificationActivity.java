package com.selteto.backgroundUploads;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;

import com.selteto.backgroundUploads.engine.UploadServiceHelper;

/**
 * Activity with no layout behind the NO button of the resume prompt. It stops the upload job,
 * keeping the stored upload for a manual resume, removes the prompt and always finishes itself in
 * onCreate.
 */
public class NotificationActivity extends Activity {
    private static final String EXTRA_ORDER_ID = "orderId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UploadServiceHelper.getInstance().stopUploadService(this);
        // The prompt was posted under the order id.
        int orderId = getIntent().getIntExtra(EXTRA_ORDER_ID, -1);
        NotificationManagerCompat.from(this).cancel(orderId);
        this.finish();
    }

    public static PendingIntent createCancelPendingIntent(int orderId, Context context) {
        Intent intent = new Intent(context, NotificationActivity.class);
        intent.putExtra(EXTRA_ORDER_ID, orderId);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

}
