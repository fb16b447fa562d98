/*
 * Runs a stored multi-file upload one file at a time and mirrors its progress in a notification.
 * startJobs restores the saved counters and job JSON, shows the notification and starts the first
 * UploadTask on a thread pool. Each task reports back through a Handler bound to this object.
 * handleMessage then updates progress, starts the next file once one finishes, or reports an
 * error. These methods share uploadedCount, totalFiles and the last-progress fields, and the
 * listener hears onError, onAllFinished and onFinished.
 */
package com.seldevio.nbfu.services;

import android.app.Notification;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.seldevio.nbfu.upload.UploadNotificationHelper;
import com.seldevio.nbfu.upload.UploadPreferences;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Executor for Upload Job
 */
public class UploadJobController implements Handler.Callback {
    public static final String TAG = "WL:" + UploadJobController.class.getSimpleName();
    /**
     * Class Variable
     */
    private JSONObject jobJson;
    private Context context;
    private ThreadPoolExecutor executor;
    private String url;
    private UploadJobListener listener;
    /**
     * Together with lastFileNumber, this holds the last progress shown, so handleMessage can drop
     * reports that would move the bar back.
     */
    private int lastPercentage;
    /**
     * Number of the file most recently handed to a task. It starts from the saved count, so a
     * resumed job continues where it stopped.
     */
    private int uploadedCount = 0;
    private int totalFiles = 1;
    private int lastFileNumber;

    public UploadJobController(UploadJobListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    /**
     * Returns the progress notification, or null when the job can't start. In that case
     * onFinished(0) has already been called if a listener is set.
     */
    public Notification startJobs(String message) {
        if (message == null) message = UploadPreferences.getInstance(context).getString("message");
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

        uploadedCount = UploadPreferences.getInstance(context).getInt("notification_filesUploaded");
        totalFiles = UploadPreferences.getInstance(context).getInt("notification_totalFiles");
        Log.d(TAG, "startJobs - " + "file upload count " + uploadedCount + " total files "
                + totalFiles);

        // A stored total of -1 ends the job at once without reading any upload data.
        if (totalFiles == -1) {
            if (listener != null) {
                Log.d(TAG, "startJobs - cancel listener job total files -1");
                listener.onFinished(0);
            }
            return null;
        }

        jobJson = UploadPreferences.getInstance(context).readUploadData(context);

        if (jobJson == null) {
            if (listener != null) {
                Log.d(TAG, "startJobs - cancel listener job json object null");
                listener.onFinished(0);
            }
            return null;
        }

        try {
            url = jobJson.getString("url");
        } catch (JSONException e) {
            Log.e(TAG, "exception JSON");
            e.printStackTrace();
            if (listener != null) {
                listener.onFinished(0);
            }
            return null;
        }
        String channelId = UploadPreferences.getInstance(context).getString("channel_id");
        Log.d(TAG, "startJobs - " + "channel id " + channelId);

        // The notification starts from the restored count, for example 2 of 5 when two files were
        // uploaded earlier.
        Notification notification = UploadNotificationHelper.getInstance().showProgressNotification(context, uploadedCount, totalFiles, channelId);

        //create thread pool with queue
        int cores = Runtime.getRuntime().availableProcessors();
        int maximumPoolSize = cores * 2;
        // With an unbounded LinkedBlockingQueue the pool stays at its single core thread, since
        // ThreadPoolExecutor adds threads only when the queue is full. Queued tasks wait their
        // turn.
        executor = new ThreadPoolExecutor(1, maximumPoolSize, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // The core thread also ends after 60 idle seconds, so a finished job leaves no thread behind.
        executor.allowCoreThreadTimeOut(true);
        Log.d(TAG, "startJobs - cores setup " + maximumPoolSize);
        // Only the first file starts here; each later one is started from handleMessage.
        executeTask();
        return notification;
    }

    private void executeTask() {
        // Incremented before the task is built, so a saved count of 2 starts file 3, which reads
        // entry 2 of the JSON arrays.
        uploadedCount++;
        // new Handler(this) binds to the looper of the calling thread. handleMessage therefore
        // runs there, and executeTask, called again from it, stays on that thread.
        UploadTask uploadTask = new UploadTask(uploadedCount, url, jobJson, new Handler(this));
        Log.d(TAG, "executeTask - " + "before executor execute upload thread " + uploadedCount);
        executor.execute(uploadTask);
        Log.d(TAG, "executeTask - " + "after executor execute upload thread " + uploadedCount);
    }

    @Override
    public boolean handleMessage(Message msg) {
        int fileNumber = msg.getData().getInt("fileNumber");
        String fileName = msg.getData().getString("fileName");
        int percentage = msg.getData().getInt("percentage");
        boolean isFinished = msg.getData().getBoolean("isFinished");
        boolean isError = msg.getData().getBoolean("isError");
        String message = msg.getData().getString("message");
        boolean isException = msg.getData().getBoolean("isException");

        // Messages from sendErrorMessage carry no fileNumber, so it reads as 0 here.
        if (isError || isException) {
            if (listener != null) {
                Log.d(TAG, "handle message - finish service setup trigger due to one of var true, isError " + isError + " isException " + isException);
                listener.onError(message, fileNumber);
            }
            return true;
        }

        if (!isFinished) {
            int progress = UploadNotificationHelper.getInstance().calculateProgress(fileNumber, fileName, percentage);
            // A report is dropped only when both its progress and its file number are no higher
            // than the last shown. For example, after 40 for file 3, a report of 35 for file 3 is
            // dropped but 10 for file 4 is shown.
            boolean isValidProgress;
            //skip when progress not greater than current progress
            if (progress <= lastPercentage && fileNumber <= lastFileNumber) {
                Log.d(TAG, "handle message - skip change percentage. last percentage greater than new percentage");
                isValidProgress = false;
            } else {
                isValidProgress = true;
                lastPercentage = progress;
                lastFileNumber = fileNumber;
            }
            if (isValidProgress) {
                String statusMessage = "Uploading " + fileNumber + "/" + totalFiles + " image";
                Log.d(TAG, "handle message - " + "job not finished. progress " + progress + "% and content title " + statusMessage);
                UploadNotificationHelper.getInstance().updateProgress(statusMessage, progress);
            }
        } else {
            // The finished file's number is saved before anything else, so a later resume restarts
            // after it.
            Log.d(TAG, "handle message - job finished..");

            //save file number
            UploadPreferences.getInstance(context).putInt("notification_filesUploaded", fileNumber);

            //is finished
            if (totalFiles <= uploadedCount) {
                // uploadedCount counts files started, so reaching totalFiles means the last file
                // has just finished. Preferences and stored data are cleared before the listener
                // hears onAllFinished and then onFinished.
                Log.d(TAG, "handle message - finish notification");
                UploadNotificationHelper.getInstance().setIndeterminateMessage("All Files Uploaded Successfully");
                //remove upload preference
                UploadPreferences.getInstance(context).clear();
                //remove data
                UploadPreferences.deleteUploadData(context);
                Log.d(TAG, "handle message - remove react context file");
                if (listener != null) {
                    Log.d(TAG, "handle message - trigger listener job finished and cancel job file number " + fileNumber);
                    listener.onAllFinished();
                    listener.onFinished(fileNumber);
                }
            } else {
                Log.d(TAG, "handle message - trigger executeTask");
                executeTask();
            }
        }
        return true;
    }

    public interface UploadJobListener {
        void onError(String message, int fileNumber);

        void onFinished(int fileNumber);

        void onAllFinished();
    }
}
