/*
 * Keeps one shared builder and notification manager for a single upload notification, posted under
 * the id stored as orderID through StorageHelper. buildProgressNotification must run first: it
 * creates the channel, the builder and the manager, and it stores the file total. updateProgress,
 * showStatusNotification, showResumePrompt and calculateProgress then reuse that state. Each later
 * call changes the same builder and posts it again, so a title, text or action set by one call
 * stays until another call replaces it.
 */
package com.selteto.backgroundUploads.engine;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.NotificationCompat;

import com.selteto.backgroundUploads.NotificationActivity;
import com.selteto.backgroundUploads.R;
import com.selteto.backgroundUploads.RestartJobActivity;

/**
 * UploadNotificationHelper
 *
 */

public class UploadNotificationHelper {

  private static final UploadNotificationHelper instance = new UploadNotificationHelper();
  private final int minProgress =1;
  private final int maxProgress = 100;
  /**
   * Set by buildProgressNotification and used as the divisor in calculateProgress, so it must be
   * non-zero before either runs.
   */
  private int totalCount;
  NotificationManagerCompat compatManager;
  NotificationCompat.Builder notificationBuilder;

  private UploadNotificationHelper(){}
  public static UploadNotificationHelper getInstance(){
    return instance;
  }

  /**
   * Returns the notification as built before the progress bar is added, while the copy that is
   * posted carries the bar. For example, fileCount 1 of totalCount 4 posts 25. A totalCount of 0
   * throws ArithmeticException.
   */
  public Notification buildProgressNotification(Context context, int fileCount, int totalCount, String channelId){

    createNotificationChannel(context,channelId);
    notificationBuilder = new NotificationCompat.Builder(context, channelId);
    notificationBuilder.setSmallIcon(R.drawable.ic_file_upload_black);
    notificationBuilder.setContentTitle("Uploading Files");

    int orderId = StorageHelper.getInstance(context).getInt("orderID");
    notificationBuilder.setContentText("OrderID " + orderId);
    notificationBuilder.setSubText("OrderID " + orderId);
    notificationBuilder.setPriority(5);
    notificationBuilder.setVibrate(new long[]{0L});
    notificationBuilder.setDefaults(0);

    Notification notification = notificationBuilder.build();
    compatManager = NotificationManagerCompat.from(context);
    this.totalCount = totalCount;

    int progressValue = (fileCount * 100) / this.totalCount;

    notificationBuilder.setProgress(maxProgress, progressValue, false);
    // When orderID was never stored, the notification id is the -1 default.
    compatManager.notify(orderId,notificationBuilder.build());
    return notification;
  }

  /**
   * Android versions below O have no channels, so nothing is done there. Clearing the sound keeps
   * upload updates silent.
   */
  private void createNotificationChannel(Context context,String channelId){

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      int importance = NotificationManager.IMPORTANCE_DEFAULT;
      NotificationChannel channel = new NotificationChannel(channelId, "Upload Notification", importance);
      channel.setDescription("Uploading Files to Server");
      channel.setSound(null, null);

      // Register the channel with the system; you can't change the importance
      // or other notification behaviors after this
      NotificationManager notificationManager = (NotificationManager)  context.getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.createNotificationChannel(channel);
    }


  }

  /**
   * The content text set by buildProgressNotification stays; only the title and the bar change.
   */
  public void updateProgress(Context context, String message, int progressValue) {
    notificationBuilder.setContentTitle(message);
    notificationBuilder.setProgress(maxProgress, progressValue, false);
    int orderId = StorageHelper.getInstance(context).getInt("orderID");
    compatManager.notify(orderId,notificationBuilder.build());
  }

  /**
   * fileNumber is 1-based (minProgress). Example with totalCount 4: partSize is 25. File 2
   * at 60 % gives (2-1)*100/4 + 60*25/100 = 25 + 15 = 40. With totalCount 3, partSize truncates to
   * 33.
   */
  public int calculateProgress(int fileNumber, String fileName, int customProgress) {
    int partSize = maxProgress / totalCount;
    int previousTotalProgress = (fileNumber - minProgress) * maxProgress / totalCount;
    // With totalCount 3, file 3 at 100 gives 66 + 33 = 99, so truncation can keep the total below
    // 100.
    int calculatedProgress = previousTotalProgress + (customProgress * partSize) / maxProgress;
    return calculatedProgress;
  }

  public void showStatusNotification(Context context, String message) {
    notificationBuilder.setContentText(message);
    // A max and progress of 0 remove the bar and leave a plain status line.
    notificationBuilder.setProgress(0,0,false);
    int orderId = StorageHelper.getInstance(context).getInt("orderID");
    compatManager.notify(orderId,notificationBuilder.build());
  }

  public void showResumePrompt(Context context, String contentTitle, String contentMessage) {

    // Actions added by an earlier prompt are cleared first, so repeated prompts do not stack
    // buttons.
    notificationBuilder.mActions.clear();
    // Only an order stored with network type 2, the value NetworkUtils.getNetworkType gives for
    // wifi, gets the prompt; any other value leaves the notification as it is.
    int networkType = StorageHelper.getInstance(context).getInt("network_type");
    if(networkType == 2){
      try {
        PendingIntent intent = RestartJobActivity.createRestartPendingIntent(context);
        int orderId = StorageHelper.getInstance(context).getInt("orderID");
        PendingIntent cancelIntent = NotificationActivity.createCancelPendingIntent(orderId,context);
        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.setContentTitle(contentTitle);
        notificationBuilder.setContentText(contentMessage);
        // Auto-cancel removes the prompt once the user taps it.
        notificationBuilder.setAutoCancel(true);

        notificationBuilder.addAction(R.drawable.ic_file_upload_black, "NO", cancelIntent);
        notificationBuilder.addAction(R.drawable.ic_file_upload_black, "YES", intent);


        compatManager.notify(orderId,notificationBuilder.build());

      }catch(Exception e){
        // If either pending intent cannot be created, the failure is printed and no prompt is
        // posted.
        e.printStackTrace();
      }
    }

  }
}
