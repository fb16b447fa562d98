/*
 * Queues upload orders and starts background uploading. startUploadData takes a JSON payload, or
 * converts one from a React Native map. It appends an entry for the payload to the queue file
 * orderFileName.json through StorageHelper and writes the payload to its own file. When no upload
 * is running, it stores the upload's counters and identifiers in preferences and calls
 * startJobService. startJobService schedules a periodic JobScheduler job with id 2321 above
 * Android M, or starts UploadService at M and below; isMyServiceRunning and stopUploadService
 * follow the same version split and job id.
 */
package com.selteto.backgroundUploads.engine;

import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;
import android.support.v4.content.ContextCompat;

import com.facebook.react.bridge.ReadableMap;
import com.selteto.backgroundUploads.services.UploadJobService;
import com.selteto.backgroundUploads.services.UploadService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * CompactServiceHelper
 * Starts and stops the upload job (or the upload service on older devices).
 *
 */

public class UploadServiceHelper {

  private static final UploadServiceHelper instance = new UploadServiceHelper();
  /**
   * Working copy of the queue for the current startUploadData call: the stored entries plus the
   * new one, which createOrderEntry appends and serializes.
   */
  private ArrayList<JSONObject> orders = null;
  private UploadServiceHelper(){}
  public static UploadServiceHelper getInstance(){
    return  instance;
  }

  /**
   * Start upload data
   *
   * 1. Arrange Orders
   * 2. Set To Storage
   *
   * 3. Start the upload job
   */
  public boolean startUploadData(Context context, String channelId, JSONObject data, int orderId) {

    int fileLength;
    int networkType;
    int orderIndex;
    String fileName = null;
    // Declared outside the try so the catch can tell whether this call created the queue file.
    boolean isOrderFileExist = false;

    try {
      // Get order file object
      orders = new ArrayList<>();
      isOrderFileExist = StorageHelper.getInstance(context).fileExists(context,"orderFileName.json");
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
      Date now = new Date();
      // The time has one-second resolution, so the order id keeps orders queued in the same
      // second apart. The name is stored in the order entry so the uploader can find this order's
      // data file.
      fileName = "uploadData-" + orderId + "-" + formatter.format(now) + ".json";
      // The network type is read before anything is written, so invalid data leaves the queue as
      // it was.
      networkType = data.getInt("network_type");


      // Check is order file exist , using the file exist for now.
      // if not create the order file and write fresh
      // if yes read orderfile and arrange to orders

      if (!isOrderFileExist) {
        // create the order file and write fresh

        // create new order with details
        orderIndex = 0;
        // A fresh queue starts at index 0 and holds only this order.
        JSONObject finalOrders = createOrderEntry(orderId, 0, fileName, data.getJSONArray("datas").length());
        StorageHelper.getInstance(context).writeJsonFile(context,finalOrders,"orderFileName.json");
        LogHelper.getInstance().logSeparator("WL:CompactServiceHelper");
        LogHelper.getInstance().logDebug("WL:CompactServiceHelper", (finalOrders.toString()));
        LogHelper.getInstance().logSeparator("WL:CompactServiceHelper");
      }
      else {
        // read the existing orders and append the new one
        JSONObject ordersFromFile = StorageHelper.getInstance(context).readJsonFile(context,"orderFileName.json");
        JSONArray ordersArray = new JSONArray(ordersFromFile.getString("notification_order"));
        for(int i = 0; i < ordersArray.length() ; i++){
          orders.add(ordersArray.getJSONObject(i));
        }
        // The new entry's index is the queue length before it was added, so with two queued orders
        // the new one gets index 2.
        orderIndex = ordersArray.length();

        JSONObject finalOrders = createOrderEntry(orderId, orderIndex, fileName, data.getJSONArray("datas").length());
        LogHelper.getInstance().logSeparator("WL:CompactServiceHelper");
        LogHelper.getInstance().logDebug("WL:CompactServiceHelper", (finalOrders.toString()));
        LogHelper.getInstance().logSeparator("WL:CompactServiceHelper");
        // The whole queue, old entries plus the new one, is written over the file.
        StorageHelper.getInstance(context).writeJsonFile(context,finalOrders,"orderFileName.json");
      }

      // Write data to file storage

      LogHelper.getInstance().logDebug("WL:CompactServiceHelper", "1");
      // The payload goes to its own file under the name built above, after the queue entry that
      // points to it.
      StorageHelper.getInstance(context).writeJsonFile(context,data,fileName);

      LogHelper.getInstance().logDebug("WL:CompactServiceHelper", "2");
      // Get the file count which to upload
      JSONArray datas = data.getJSONArray("datas");

      LogHelper.getInstance().logDebug("WL:CompactServiceHelper", "3");
      LogHelper.getInstance().logDebug("WL:CompactServiceHelper", "4");
      fileLength = datas.length();

      LogHelper.getInstance().logDebug("WL:CompactServiceHelper", "5");
      LogHelper.getInstance().logDebug("WL:CompactServiceHelper", "compactStartService - data length " + datas.length());

    } catch (JSONException e) {
      e.printStackTrace();
      LogHelper.getInstance().showToast(context, "Not a Valid Data.");

      // Clear already put data. An order file that was there before holds the earlier orders and
      // stays.
      StorageHelper.deleteFile(context, fileName);
      if (!isOrderFileExist) {
        StorageHelper.deleteFile(context, "orderFileName.json");
      }

      // On invalid data nothing is stored in preferences and nothing is started.
      return false;
    }

    // Only start when no upload is running
    if( !isMyServiceRunning(context,UploadService.class)) {
      // Set Values to Storage
      StorageHelper.getInstance(context).putInt("notification_totalFiles", fileLength);
      // The upload count starts at 0. Together with the total stored just above, it is what
      // isUploadRemaining and isNeedManualResume check. order_index and orderFileName point at the
      // queue entry and the data file just written, and orderID is also the notification id in
      // UploadNotificationHelper.
      StorageHelper.getInstance(context).putInt("notification_filesUploaded", 0);
      StorageHelper.getInstance(context).putString("channel_id", channelId);
      StorageHelper.getInstance(context).putInt("order_index", orderIndex);
      StorageHelper.getInstance(context).putInt("orderID", orderId);
      StorageHelper.getInstance(context).putString("orderFileName", fileName);
      StorageHelper.getInstance(context).putInt("network_type", networkType);

      LogHelper.getInstance().logDebug("WL:CompactServiceHelper", "compactStartService - call startJobService");
      startJobService(context, "Starting Upload Data",networkType,orderId);

      return true;
    }
    // When an upload is already running, the order stays in the queue file and true is still
    // returned, but nothing here starts it.
    return true;
  }

  /**
   * Appends the entry to the orders field and returns an object holding the whole list under
   * notification_order, or null on a JSONException. Because orders is shared, startUploadData must
   * fill it first.
   */
  private JSONObject createOrderEntry(int orderId, int index, String fileName, int fileLength) {

    try {
      // create new order with details
      JSONObject orderFile = new JSONObject();
      orderFile.put("index", index);
      orderFile.put("orderId", orderId);
      orderFile.put("fileName", fileName);
      orderFile.put("fileLength", fileLength);
      orders.add(orderFile);

      JSONObject finalOrders = new JSONObject();
      finalOrders.put("notification_order",orders);
      return finalOrders;
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Start Upload Data from a React Native map
   */
  public boolean startUploadData(Context context, String channelId, ReadableMap data, int orderId) {
    try {
      LogHelper.getInstance().logDebug("WL:CompactServiceHelper", "compactStartService - channel id " + channelId);
      // A map that cannot be converted is reported the same way as invalid JSON: a toast, and
      // false.
      return startUploadData(context, channelId, HeaderParser.toJsonObject(data), orderId);
    } catch (JSONException e) {
      e.printStackTrace();
      LogHelper.getInstance().logDebug("WL:CompactServiceHelper", "compactStartService - JSON Exception");
      LogHelper.getInstance().showToast(context, "Not a Valid Data.");
      return false;
    }
  }



  /**
   * Starts or schedules the upload unless one is already running. The per-order counters, named
   * totalFilesError and totalFileUploaded followed by the order id, are set to 0 only when absent
   * (read as -1), so counts from an earlier attempt at the same order are kept.
   */
  public void startJobService(Context context, String message,int networkType,int orderId) {

    if (isMyServiceRunning(context, UploadService.class))
      return;

    int fileErrorCount = StorageHelper.getInstance(context).getInt("totalFilesError"+orderId);
    int fileUploadCount = StorageHelper.getInstance(context).getInt("totalFileUploaded"+orderId);
    if(fileErrorCount == -1){
      StorageHelper.getInstance(context).putInt("totalFilesError"+orderId,0);
    }
    if(fileUploadCount == -1){
      StorageHelper.getInstance(context).putInt("totalFileUploaded"+orderId,0);
    }

    // Above M the job is scheduled; on M and below the service runs, as isMyServiceRunning and
    // stopUploadService expect.
    if (Build.VERSION.SDK_INT  > Build.VERSION_CODES.M) {
      ComponentName componentName = new ComponentName(context, UploadJobService.class);
      PersistableBundle bundle = new PersistableBundle();
      bundle.putString("message", message + " Job");
      // The current network is read before scheduling, so that a failure can be explained by
      // comparing it with the requested type.
      int networkStatus = NetworkUtils.getNetworkType(context);

      // Stored again so that showResumePrompt, which reads network_type, sees the requested type.
      StorageHelper.getInstance(context).putInt("network_type", networkType);

      // The id must stay 2321 to match isMyServiceRunning and stopUploadService. The job repeats
      // every 15 minutes on any network, whatever type was requested.
      JobInfo jobInfo = new JobInfo.Builder(2321, componentName)
              .setExtras(bundle)
              .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
              .setPeriodic(TimeUnit.MINUTES.toMillis(15)).build();

      JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
      LogHelper.getInstance().logDebug("WL:CompactServiceHelper", "startJobService - start job scheduler class UploadJobService");
      int result = jobScheduler.schedule(jobInfo);

      if (result == JobScheduler.RESULT_SUCCESS) {
        LogHelper.getInstance().logDebug("WL:CompactServiceHelper", "startJobService - job scheduler start!");
        notifyStatus(context, "UploadJob: Upload Job Scheduled (OrderID: " + orderId + ")");
      } else {

        // Wifi was requested but the device is not on wifi
        if(networkType == 2 && networkStatus != 2){
          String networkNotAvailToast = "Your phone not connected to Wifi. Do you want to use Mobile Data ?";
          String networkNotAvailPromptTitle = "Do You Want to Use Mobile Data";
          UploadNotificationHelper.getInstance().showResumePrompt(context, networkNotAvailPromptTitle ,networkNotAvailToast);
        }else{

          String networkMessageTitle="Network Issue";
          String networkMessage = "Please Check you Connectivity Status.";
          // Both failure prompts go through showResumePrompt, which shows something only when the
          // stored network type is 2 and which relies on an earlier buildProgressNotification.
          UploadNotificationHelper.getInstance().showResumePrompt(context,networkMessageTitle,networkMessage);
        }

        LogHelper.getInstance().logDebug("WL:CompactServiceHelper", "startJobService - job scheduler failed!");
        notifyStatus(context, "UploadJob: Upload Job Failed");
      }
    } else {
      LogHelper.getInstance().logDebug("WL:CompactServiceHelper", "startJobService - go to else with validation Build.VERSION.SDK_INT >  Build.VERSION_CODES.M (" + Build.VERSION.SDK_INT + " > "+Build.VERSION_CODES.M  +")");
      notifyStatus(context, message);

      Intent uploadServiceIntent = new Intent(context, UploadService.class);
      // The message reaches the service as an intent extra, while above M it travels in the job's
      // extras with " Job" appended.
      uploadServiceIntent.putExtra("message", message);
      // This branch runs only on M and below, where ContextCompat falls back to a plain startService.
      ContextCompat.startForegroundService(context, uploadServiceIntent);

      LogHelper.getInstance().logDebug("WL:CompactServiceHelper", "startJobService - startForegroundService UploadService.class");
    }
  }

  public void notifyStatus(Context context, String message) {
    // Status messages are currently not shown
  }

  /**
   * Follows the same version split as startJobService, cancelling the job on newer devices and
   * stopping the service on older ones. Stored preferences and queue files are left in place.
   */
  public void stopUploadService(Context context) {

    // Based on Build service will stop
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
      LogHelper.getInstance().logDebug("WL:CompactServiceHelper", "compactStopService - cancel schedule");
      ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(2321);
    } else {
      LogHelper.getInstance().logDebug("WL:CompactServiceHelper", "compactStopService - upload job stop service");
      Intent uploadUpdateIntent = new Intent(context, UploadService.class);
      context.stopService(uploadUpdateIntent);
    }
  }

  /**
   * The result depends only on both counters being stored, not on their values: 5 uploaded of 5
   * still gives true, and only cleared preferences give false.
   */
  public boolean isUploadRemaining(Context context, Class<?> serviceClass) {

    int fileUploadCount = StorageHelper.getInstance(context).getInt("notification_filesUploaded");
    int totalFiles = StorageHelper.getInstance(context).getInt("notification_totalFiles");

    LogHelper.getInstance().logDebug("WL:CompactServiceHelper", "isUploadRemaining - file upload count " + fileUploadCount);
    LogHelper.getInstance().logDebug("WL:CompactServiceHelper", "isUploadRemaining - total files " + totalFiles);
    if (totalFiles != -1 && fileUploadCount != -1) {
      LogHelper.getInstance().logDebug("WL:CompactServiceHelper", "isUploadRemaining - return true");
      return true;
    }
    LogHelper.getInstance().logDebug("WL:CompactServiceHelper", "isUploadRemaining - return false");
    return false;
  }

  /**
   * Runs the same presence check, then returns true only when nothing is running, meaning an
   * upload was set up but its job or service is gone.
   */
  public boolean isNeedManualResume(Context context, Class<?> serviceClass) {

    int uploadedFiles = StorageHelper.getInstance(context).getInt("notification_filesUploaded");
    int totalFiles = StorageHelper.getInstance(context).getInt("notification_totalFiles");
    LogHelper.getInstance().logDebug("WL:CompactServiceHelper", "isNeedManualResume - file upload count " + uploadedFiles);
    LogHelper.getInstance().logDebug("WL:CompactServiceHelper", "isNeedManualResume - total files " + totalFiles);
    if (totalFiles != -1 && uploadedFiles != -1) {
      LogHelper.getInstance().logDebug("WL:CompactServiceHelper", "isNeedManualResume - isMyServiceRunning return reverse is " + !isMyServiceRunning(context,serviceClass));
      return !isMyServiceRunning(context, serviceClass);
    }
    LogHelper.getInstance().logDebug("WL:CompactServiceHelper", "isNeedManualResume - return false");
    return false;
  }

  /**
   * Above M this checks whether job 2321 is pending, whatever serviceClass is passed. At M and
   * below it scans the running services for serviceClass by class name.
   */
  public boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
    boolean isScheduled = false;
    if (Build.VERSION.SDK_INT  > Build.VERSION_CODES.M) {
      JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
      for (JobInfo jobInfo : scheduler.getAllPendingJobs()) {
        if (jobInfo.getId() == 2321) {
          isScheduled = true;
          break;
        }
      }
      LogHelper.getInstance().logDebug("WL:CompactServiceHelper", "isMyServiceRunning - has been scheduled value is " + isScheduled);
      return isScheduled;
    } else {
      ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      // Integer.MAX_VALUE asks for every running service, so none is left out of the scan.
      for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
        if (serviceClass.getName().equals(service.service.getClassName())) {
          LogHelper.getInstance().logDebug("WL:CompactServiceHelper", "isMyServiceRunning - service is running true");
          return true;
        }
      }
    }
    LogHelper.getInstance().logDebug("WL:CompactServiceHelper", "isMyServiceRunning - service is running false");
    return false;
  }
}
