/*
 * Builds, updates and cancels one upload progress notification, shared through a single
 * process-wide instance. showProgressNotification must run first: it creates the channel and sets
 * the builder, the manager handle and totalFiles that updateProgress, setIndeterminateMessage and
 * calculateProgress read. Before that first call, builder is null and totalFiles is 0.
 * cancelNotification removes the notification by the same fixed id.
 */
package com.seldevio.nbfu.upload;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.seldevio.nbfu.AppResources;

public class UploadNotificationHelper {

    NotificationManagerCompat notificationManager;
    NotificationCompat.Builder builder;
    /**
     * One id is used for every notify and cancel, so each update replaces the single notification
     * instead of adding another.
     */
    private final int NOTIFICATION_ID = 1;
    private final int MAX_PROGRESS = 100;
    private int totalFiles;

    private static final UploadNotificationHelper instance = new UploadNotificationHelper();

    private UploadNotificationHelper() {
    }

    public static UploadNotificationHelper getInstance() {
        return instance;
    }

    /**
     * totalFiles must be nonzero, or the division below throws. For example, 2 uploaded of 5 gives 40.
     */
    public Notification showProgressNotification(Context context, int uploadedCount, int totalFiles, String channelId) {
        createChannel(context, channelId);
        // A fresh builder is made on each call, which drops any title, text or progress set by
        // earlier updates.
        builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(AppResources.DrawableIds.ic_file_upload_black);
        builder.setContentTitle("Uploading Files");
        builder.setContentText("Uploading in Progress");
        builder.setPriority(5);
        builder.setVibrate(new long[]{0});
        builder.setDefaults(0);
        // The returned Notification is built before setProgress below, so it carries no progress
        // bar; only the copy posted under NOTIFICATION_ID shows one.
        Notification notification = builder.build();

        notificationManager = NotificationManagerCompat.from(context);
        // setup temp notification as an indicator material progress
        this.totalFiles = totalFiles;
        int progress = uploadedCount * 100 / totalFiles;
        builder.setProgress(MAX_PROGRESS, progress, false);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
        return notification;
    }

    private void createChannel(Context context, String channelId) {
        final String channelName = "Upload Notification";
        // Channels exist only from Android O; on older versions channelId is used only by the
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Uploading Files to Server");
            // Passing null for the sound gives the channel no sound.
            channel.setSound(null, null);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
    }

    public void updateProgress(String message, int progress) {
        builder.setContentTitle(message);
        // progress is read against MAX_PROGRESS, so values from calculateProgress (0 to 100) map
        // directly onto the bar.
        builder.setProgress(MAX_PROGRESS, progress, false);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Maps one file's progress into its share of the overall bar. With 3 files, file 2 and progress
     * 50: section 33, reserved 33, result 49. Integer division leaves the top short of 100, and
     * above 100 files the section is 0.
     */
    public int calculateProgress(int fileNumber, String fileName, int progress) {
        int totalSection = 100 / this.totalFiles;
        int reserved = (fileNumber - 1) * 100 / this.totalFiles;
        return reserved + (progress * totalSection / 100);
    }

    public void setIndeterminateMessage(String message) {
        builder.setContentText(message);
        // A max of 0 removes the progress bar, leaving only the text.
        builder.setProgress(0, 0, false);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    public void cancelNotification(Context context) {
        // Looks up its own NotificationManager from the application context instead of using the
        // field, so it works even if showProgressNotification never ran.
        NotificationManager notificationManager = (NotificationManager) context.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(this.NOTIFICATION_ID);
    }

}
