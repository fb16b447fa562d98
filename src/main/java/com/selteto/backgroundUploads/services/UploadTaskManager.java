/*
 * Drives a run through stored upload orders. start restores counters and the current order from
 * StorageHelper, builds the progress notification, creates a thread pool and queues the first
 * FileUploadTask. Each task reports through a Handler bound to this object. handleMessage updates
 * the per-order success and error counts and the notification, then either queues the next file
 * or, once an order is done, switches to the next entry in "orderFileName.json" by restarting the
 * job service. After the last order, showResult posts the summary and a delete pass walks the
 * orders again, removing their files and clearing storage.
 */
package com.selteto.backgroundUploads.services;

import android.app.Notification;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.selteto.backgroundUploads.engine.LogHelper;
import com.selteto.backgroundUploads.engine.NetworkUtils;
import com.selteto.backgroundUploads.engine.StorageHelper;
import com.selteto.backgroundUploads.engine.UploadNotificationHelper;
import com.selteto.backgroundUploads.engine.UploadServiceHelper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadTaskManager implements Handler.Callback{

    public static final String LOG_TAG = "WL:" + UploadTaskManager.class.getSimpleName();
    /**
     * Order JSON supplying the upload "url"; set by start and loadOrder.
     */
    private JSONObject currentOrder;
    private String uploadUrl;
    private UploadCallback callback;
    private Context context;
    private ThreadPoolExecutor executor;

    /**
     * Incremented before each task is queued, so it equals the 1-based number of the file being
     * handed out.
     */
    private int filesUploaded = 0;
    /**
     * Overwritten by start from storage; a stored -1 means there is nothing to upload.
     */
    private int totalFiles = 1;
    /**
     * The last file number and percentage shown in the notification, kept so the bar never goes
     * backwards.
     */
    private int lastFileNumber;
    private int lastPercentage;
    /**
     * The network type stored at start; in handleMessage the value 2 selects the resume prompt
     * instead of stopping the service.
     */
    private int networkType;

    /**
     * onFinished signals that every order is done; onCancelled tells the owner to stop, with 0
     * passed when an order can't be loaded.
     */
    public interface UploadCallback{
        void onFinished();
        void onCancelled(int errorFileNumber);
    }


    public UploadTaskManager(UploadCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
    }


    /**
     * Returns the progress notification, or null after calling onCancelled(0) when the stored
     * counters or the order can't be used. Owners treat null as "stop". A null message falls back
     * to the stored one.
     */
    public Notification start(String message){
        if (message==null){
            message = StorageHelper.getInstance(context).getString("message");
        }

        // Restores progress: if "notification_filesUploaded" holds 3, queueNextUpload below hands
        // out file 4.
        filesUploaded = StorageHelper.getInstance(context).getInt("notification_filesUploaded");
        totalFiles = StorageHelper.getInstance(context).getInt("notification_totalFiles");

        if (totalFiles == -1){
            if (callback != null) {
                callback.onCancelled(0);
            }
            return null;
        }

        String orderFileName = StorageHelper.getInstance(context).getString("orderFileName");
        this.currentOrder= StorageHelper.getInstance(context).readJsonFile(context, orderFileName);
        if (this.currentOrder == null){
            if (callback != null) {
                callback.onCancelled(0);
            }
            return null;
        }
        try {
            // A missing "url" throws JSONException and cancels the run like an unreadable order.
            uploadUrl = this.currentOrder.getString("url");
            networkType = StorageHelper.getInstance(context).getInt("network_type");
        } catch (JSONException e) {
            Log.e(LOG_TAG, "exception JSON");
            e.printStackTrace();
            if (callback != null) {
                callback.onCancelled(0);
            }
            return null;
        }
        String channel_id = StorageHelper.getInstance(context).getString("channel_id");
        Notification notification = UploadNotificationHelper.getInstance().buildProgressNotification(context,filesUploaded,totalFiles,channel_id);

        // With an unbounded LinkedBlockingQueue, a ThreadPoolExecutor adds threads beyond the core
        // size only when the queue is full, which never happens, so tasks run one at a time on the
        // single core thread.
        int threadCount = Runtime.getRuntime().availableProcessors() * 2;
        executor = new ThreadPoolExecutor(1, threadCount, 60L, TimeUnit.SECONDS,  new LinkedBlockingQueue<Runnable>());
        // The core thread also ends after 60 idle seconds, so a finished job leaves no thread behind.
        executor.allowCoreThreadTimeOut(true);
        LogHelper.getInstance().logDebug(LOG_TAG,"startJobs - cores setup "+threadCount);

        // run jobs
        queueNextUpload();
        return notification;
    }

    /**
     * Stores the entry's index, id and file name, resets the counters to the entry's file count,
     * reloads the order and queues its first delete task, not an upload. It is reached from
     * showResult with index 0 and from the delete path for later indices. A JSONException is only
     * printed, leaving the run without a queued task.
     */
    private void loadOrder(int orderIndex){
        try {
            JSONObject jsonObject = StorageHelper.getInstance(context).getOrderAt(context, "orderFileName.json", orderIndex);
            // A missing or unreadable order file ends the job, as an unreadable order does below.
            if (jsonObject == null) {
                if (callback != null) {
                    callback.onCancelled(0);
                }
                return;
            }
            String orderFileName = jsonObject.getString("fileName");
            int fileLength = jsonObject.getInt("fileLength");
            int orderId = jsonObject.getInt("orderId");
            StorageHelper.getInstance(context).putInt("order_index",orderIndex);
            StorageHelper.getInstance(context).putInt("orderID",orderId);
            StorageHelper.getInstance(context).putString("orderFileName",orderFileName);
            // With filesUploaded at 0, queueDeleteTask makes the first delete task file 1.
            filesUploaded = 0;
            totalFiles = fileLength;
            this.currentOrder = StorageHelper.getInstance(this.context).readJsonFile(context,orderFileName);
            if (this.currentOrder == null){
                if (callback != null) {
                    callback.onCancelled(0);
                }
                return;
            }
            queueDeleteTask();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void queueNextUpload(){
        filesUploaded++;
        // new Handler(this) binds to the calling thread's looper, so results come back to
        // handleMessage on that thread, the one that queued them.
        FileUploadTask task= new FileUploadTask(filesUploaded,uploadUrl,this.currentOrder,new Handler(this));
        executor.execute(task);
    }

    private void queueDeleteTask(){
        filesUploaded++;
        // The delete variant takes no URL; the true flag selects it.
        FileUploadTask task = new FileUploadTask(filesUploaded,this.currentOrder,new Handler(this),true);
        executor.execute(task);
    }

    /**
     * Absent Bundle keys read as false, 0 or null, so each task result sets only the fields its
     * case needs.
     */
    @Override
    public boolean handleMessage(Message message) {
        int fileNumber = message.getData().getInt("fileNumber");
        String currentFileName = message.getData().getString("fileName");
        int percentage = message.getData().getInt("percentage");
        boolean finish = message.getData().getBoolean("isFinished");
        boolean isError = message.getData().getBoolean("isError");
        String errorMessage = message.getData().getString("message");
        boolean isException = message.getData().getBoolean("isException");
        boolean checkNetworkTypeChange = message.getData().getBoolean("checkNetworkTypeChange");
        boolean isFileError = message.getData().getBoolean("isFileError");
        String  deleteError = message.getData().getString("isDeleteError");

        // A non-null "isDeleteError" marks a delete task's result, whatever its text.
        if (deleteError != null){
            LogHelper.getInstance().logDebug(LOG_TAG,"Deleting ......");
            // Delete tasks run one per result until the counter reaches the total, e.g. with
            // totalFiles 3 the third result finishes the order.
            if (totalFiles <= filesUploaded) {
                int order_index = StorageHelper.getInstance(context).getInt("order_index");
                // Next, either the finished order's file is deleted and the next entry is loaded
                // for deletion, or, with none left, storage is reset, the index file is removed
                // and the owner is told to finish.
                boolean hasLeft = StorageHelper.getInstance(context).hasMoreFiles(context,"orderFileName.json",order_index+1);
                if (hasLeft){
                    String oldOrder = StorageHelper.getInstance(context).getString("orderFileName");
                    if (oldOrder != null) {
                        StorageHelper.deleteFile(context, oldOrder);
                    }

                    loadOrder(order_index+1);
                }else{
                    String oldOrder = StorageHelper.getInstance(context).getString("orderFileName");
                    if (oldOrder != null) {
                        StorageHelper.deleteFile(context, oldOrder);
                    }
                    StorageHelper.getInstance(context).resetPreservingAutoRestart(context);
                    StorageHelper.deleteFile(context,"orderFileName.json");
                    if (callback != null) {
                        LogHelper.getInstance().logDebug(LOG_TAG, "handle message - " + fileNumber);
                        // onFinished comes before onCancelled: the job service ends the job first
                        // and then cancels it, while the service stops only in onCancelled.
                        callback.onFinished();
                        callback.onCancelled(fileNumber);
                    }
                }
            }else{
                queueDeleteTask();
            }
            // A delete result carries no upload fields, so it ends here.
            return true;
        }

        // Per-order counters are keyed by order id, e.g. order 42 uses "totalFilesError42" and
        // "totalFileUploaded42".
        int currentOrderID = StorageHelper.getInstance(context).getInt("orderID");
        // A failed file is counted and shown as progress, then the run moves to the next file.
        if(isFileError){
            int fileErrors = StorageHelper.getInstance(context).getInt("totalFilesError"+currentOrderID);
            fileErrors = fileErrors+1;
            StorageHelper.getInstance(context).putInt("totalFilesError"+currentOrderID,fileErrors);
            int newProgress = UploadNotificationHelper.getInstance().calculateProgress(fileNumber, currentFileName, percentage);

            // Shown only when progress rises or a later file starts, e.g. 40% on file 2 followed
            // by 35% on file 2 is skipped, but 10% on file 3 is shown.
            if (newProgress > lastPercentage || fileNumber > lastFileNumber) {
                lastPercentage = newProgress;
                lastFileNumber = fileNumber;
                String contentTitle = "Uploading " + fileNumber + "/" + totalFiles + " image";
                LogHelper.getInstance().logDebug(LOG_TAG, "progress " + newProgress + "% and content title " + contentTitle);
                UploadNotificationHelper.getInstance().updateProgress(context, contentTitle, newProgress);
            }else{
                LogHelper.getInstance().logDebug(LOG_TAG, "handle message - skip change percentage. last percentage greater than new percentage");
            }
            // e.g. totalFiles 5 with filesUploaded 3 queues file 4.
            if (totalFiles > filesUploaded) {
                queueNextUpload();
                return true;
            }
            // After the order's last file, go on to the next order as a finished upload does.
            finish = true;
        }else if (finish){
            // Counts a successful file for this order.
            int filesDone = StorageHelper.getInstance(context).getInt("totalFileUploaded"+currentOrderID);
            filesDone = filesDone+1;
            StorageHelper.getInstance(context).putInt("totalFileUploaded"+currentOrderID,filesDone);
        }

        // For a transfer error, no next task is queued. If the task did not ask for a network-type
        // check, the service is stopped. Otherwise a stored type of 2 shows the resume prompt and
        // leaves the service running, and any other type stops it. Without a callback, the message
        // is simply dropped.
        if (isError || isException){
            if(callback != null){
                // This local value is only logged; the branch below tests the stored field.
                int networkType = NetworkUtils.getNetworkType(context);
                LogHelper.getInstance().logSeparator(LOG_TAG);
                if (!checkNetworkTypeChange){
                    UploadServiceHelper.getInstance().stopUploadService(context);
                    return true;
                }else{
                    if (this.networkType == 2){
                        LogHelper.getInstance().logDebug(LOG_TAG,"Old Type is Wifi");
                        LogHelper.getInstance().logSeparator(LOG_TAG);
                        UploadNotificationHelper.getInstance().showResumePrompt(
                                context,
                                "Do You Want to Use Mobile Data",
                                "Your phone not connected to Wifi. Do you want to use Mobile Data ?"
                        );
                    }else{
                        LogHelper.getInstance().logDebug(LOG_TAG,"New Type :- "+ networkType);
                        LogHelper.getInstance().logSeparator(LOG_TAG);
                        UploadServiceHelper.getInstance().stopUploadService(context);
                        return true;
                    }
                }
            }
            return true;
        }

        // Reached for successful uploads and for a file error on the order's last file, because
        // other file errors and transfer errors have already returned.
        if(finish) {
            // Persisted so a restarted start resumes with the file after this one.
            StorageHelper.getInstance(context).putInt("notification_filesUploaded",fileNumber);

            int totalFileError = StorageHelper.getInstance(context).getInt("totalFilesError"+currentOrderID) ; // with order id
            int totalFileUploaded = StorageHelper.getInstance(context).getInt("totalFileUploaded"+currentOrderID);// with order id

            // Every file of the current order has been handed out.
            if(totalFiles <= filesUploaded){
                int order_index = StorageHelper.getInstance(context).getInt("order_index");
                boolean hasLeft = StorageHelper.getInstance(context).hasMoreFiles(context,"orderFileName.json",order_index+1);

                if (hasLeft){

                    // The finished order's summary is posted before switching to the next order.
                    UploadNotificationHelper.getInstance().showStatusNotification(context,"Upload Result: " + totalFileUploaded + " files success and " +totalFileError+ " file error ");

                    try {
                        JSONObject nextOrder = StorageHelper.getInstance(context).getOrderAt(context, "orderFileName.json", order_index + 1);
                    if (nextOrder != null) {
                            String fileName = nextOrder.getString("fileName");
                            int orderID = nextOrder.getInt("orderId");
                            int index = nextOrder.getInt("index");
                        JSONObject newOrder = StorageHelper.getInstance(context).readJsonFile(context,fileName);
                        // As in start and loadOrder, an order file that can't be read ends the job.
                        if (newOrder == null) {
                            if (callback != null) {
                                callback.onCancelled(0);
                            }
                            return true;
                        }
                        // The next order's file count is taken from its "datas" array and stored,
                        // so the restarted run's start reads it as totalFiles, with filesUploaded
                        // reset to 0.
                        JSONArray dataArray = newOrder.getJSONArray("datas");
                        int fileLength = dataArray.length();

                        StorageHelper.getInstance(context).putInt("notification_totalFiles",fileLength);
                        StorageHelper.getInstance(context).putInt("notification_filesUploaded",0);
                        StorageHelper.getInstance(context).putInt("order_index",index);
                        StorageHelper.getInstance(context).putInt("orderID",orderID);
                        StorageHelper.getInstance(context).putString("orderFileName",fileName);
                        // Reset so the new order's first progress passes the check in the progress
                        // branches.
                        this.lastFileNumber = 0;
                        this.lastPercentage = 0;

                        // store new network type here
                        StorageHelper.getInstance(context).putInt("network_type",newOrder.getInt("network_type"));
                        this.networkType = StorageHelper.getInstance(context).getInt("network_type");
                        // The service is stopped and restarted 5 seconds later; the restarted
                        // run's start reloads everything from the values stored above.
                        UploadServiceHelper.getInstance().stopUploadService(context);
                        Handler h = new Handler();
                        // An effectively final copy for the anonymous Runnable.
                        int finalNetworkType = networkType;
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                UploadServiceHelper.getInstance().startJobService(context,"Fresh Upload with order id :- "+orderID,finalNetworkType,orderID);
                            }
                        },5_000);

                    }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    // No order follows, so the final summary is shown.
                    showResult(fileNumber);
                }
            }else{
                queueNextUpload();
            }

            return true;
        }else{
            // Reached for intermediate progress, with neither a finish nor an error.
            int newProgress = UploadNotificationHelper.getInstance().calculateProgress(fileNumber, currentFileName, percentage);
            if (newProgress > lastPercentage || fileNumber > lastFileNumber) {
                lastPercentage = newProgress;
                lastFileNumber = fileNumber;
                String contentTitle = "Uploading " + fileNumber + "/" + totalFiles + " image";
                UploadNotificationHelper.getInstance().updateProgress(context, contentTitle, newProgress);
            } else {
                LogHelper.getInstance().logDebug(LOG_TAG, "last percentage greater than new percentage");
            }
            return true;
        }
    }

    /**
     * Posts the last order's summary and starts the delete pass. If the success count exceeds
     * totalFiles, it is recomputed as totalFiles minus errors, e.g. 10 files with 12 counted and 2
     * errors shows 8.
     */
    private void showResult(int fileNumber){
        int currentOrderID = StorageHelper.getInstance(context).getInt("orderID");
        int totalFileError = StorageHelper.getInstance(context).getInt("totalFilesError"+currentOrderID) ; // with order id
        int totalFileUploaded = StorageHelper.getInstance(context).getInt("totalFileUploaded"+currentOrderID);// with order id
        LogHelper.getInstance().logDebug(LOG_TAG,"successFiles Previously :- "+totalFileUploaded );
        if (totalFiles < totalFileUploaded) {
            totalFileUploaded = totalFiles - totalFileError;
            LogHelper.getInstance().logDebug(LOG_TAG,"successFiles Now :- "+totalFileUploaded );
        }
        UploadNotificationHelper.getInstance().showStatusNotification(context,"Upload Result: " + totalFileUploaded + " files success and " +totalFileError+ " file error ");
        // Starts the delete pass at the first order; the delete branch of handleMessage walks on
        // through the later ones.
        loadOrder(0);

    }
    
}
