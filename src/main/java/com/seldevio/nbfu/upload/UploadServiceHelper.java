/*
 * Drives the upload lifecycle for the bridge. startService converts the request to JSON, saves it
 * through UploadPreferences, seeds the file counters and channel id, then calls startJobService.
 * On SDKs above M, work runs as a periodic JobScheduler job with id 2321 that needs any network;
 * otherwise a foreground UploadService starts directly. stopService and isServiceRunning use the
 * same id and service class, so the three must agree.
 */
package com.seldevio.nbfu.upload;

import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.ReadableMap;
import com.seldevio.nbfu.services.UploadJobService;
import com.seldevio.nbfu.services.UploadService;
import com.selteto.backgroundUploads.engine.HeaderParser;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadServiceHelper {

    private static final UploadServiceHelper instance = new UploadServiceHelper();

    private UploadServiceHelper() {
    }

    public static UploadServiceHelper getInstance() {
        return instance;
    }

    public void startService(Context context, String channelId, ReadableMap datas) {
        JSONObject datasObject;
        int datasObjectLen = 0;
        try {
            Log.d("WL:CompactServiceHelper", "compactStartService - channel id " + channelId);
            // The request must hold a "datas" array; a missing or non-array value makes
            // getJSONArray below throw, and the catch turns that into a toast.
            datasObject = HeaderParser.toJsonObject(datas);
            // The request is saved before its length is checked, so even a request then rejected
            // for an empty array replaces the stored file.
            UploadPreferences.getInstance(context).writeUploadData(context, datasObject);
            datasObjectLen = datasObject.getJSONArray("datas").length();
            Log.d("WL:CompactServiceHelper", "compactStartService - data length " + datasObjectLen);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("WL:CompactServiceHelper", "compactStartService - JSON Exception");
            Toast.makeText(context, "Not a Valid Data.", Toast.LENGTH_LONG).show();
            return;
        }
        if (datasObjectLen <= 0) {
            Log.e("WL:CompactServiceHelper", "compactStartService - data length 0");
            Toast.makeText(context, "File Array is empty", Toast.LENGTH_LONG).show();
            return;
        }
        // The counters are reset to 0 of the total, for example 0 of 4, only after validation
        // passes; resume and isUploadRemaining rely on them.
        UploadPreferences.getInstance(context).putInt("notification_totalFiles", datasObjectLen);
        UploadPreferences.getInstance(context).putInt("notification_filesUploaded", 0);
        UploadPreferences.getInstance(context).putString("channel_id", channelId);
        Log.d("WL:CompactServiceHelper", "compactStartService - call startJobService");
        startJobService(context, "Starting Upload Data");
    }

    public void startJobService(Context context, String message) {
        // If the job is already pending or the service running, nothing is scheduled. A second
        // startService still rewrites the data and counters, which the existing job then picks up.
        boolean isModuleServiceRunning = isServiceRunning(context, UploadService.class);
        if (isModuleServiceRunning) {
            return;
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            ComponentName jobServiceName = new ComponentName(context, UploadJobService.class);
            PersistableBundle jobBundle = new PersistableBundle();
            // The message gains a suffix, so "Starting Upload Data" becomes "Starting Upload Data
            // Job".
            jobBundle.putString("message", message + " Job");
            // The period converts to 900000 ms, and scheduling again under the same id replaces
            // any job with that id.
            final JobInfo.Builder builder = new JobInfo.Builder(2321, jobServiceName)
                    .setExtras(jobBundle)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(TimeUnit.MINUTES.toMillis(15));

            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            Log.d("WL:CompactServiceHelper", "startJobService - start job scheduler class UploadJobService");
            int result = scheduler.schedule(builder.build());
            if (result == JobScheduler.RESULT_SUCCESS) {
                Log.d("WL:CompactServiceHelper", "startJobService - job scheduler start!");
                onStatusChanged(context, "UploadJob: Upload Job Scheduled");
            } else {
                Log.e("WL:CompactServiceHelper", "startJobService - job scheduler failed!");
                onStatusChanged(context, "UploadJob: Upload Job Failed");
            }
        } else {
            Log.d("WL:CompactServiceHelper", "startJobService - go to else with validation Build.VERSION.SDK_INT >  Build.VERSION_CODES.M (" + Build.VERSION.SDK_INT + " > " + Build.VERSION_CODES.M + ")");
            onStatusChanged(context, message);
            Intent intent = new Intent(context, UploadService.class);
            intent.putExtra("message", message);
            // This branch only runs on M and below, where ContextCompat starts the service without
            // the foreground-start requirement of later versions.
            ContextCompat.startForegroundService(context, intent);
            Log.d("WL:CompactServiceHelper", "startJobService - startForegroundService UploadService.class");
        }
    }

    public void stopService(Context context) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            Log.d("WL:CompactServiceHelper", "compactStopService - cancel schedule");
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Cancels by the same id used when scheduling; cancelling an id with no pending job
            // does nothing.
            scheduler.cancel(2321);
            onStatusChanged(context, "UploadJob: Cancel Job");
        } else {
            onStatusChanged(context, "UploadJob: Job Stopped");
            Log.d("WL:CompactServiceHelper", "compactStopService - upload job stop service");
            context.stopService(new Intent(context, UploadService.class));
        }
    }

    public void onStatusChanged(Context context, String message) {
    }

    /**
     * True while both keys are stored (neither reads as the getInt default -1) and fewer files have
     * been uploaded than the total.
     */
    public boolean isUploadRemaining(Context context, Class<?> service) {
        int filesUploadedCount = UploadPreferences.getInstance(context).getInt("notification_filesUploaded");
        int filesTotal = UploadPreferences.getInstance(context).getInt("notification_totalFiles");
        Log.d("WL:CompactServiceHelper", "isUploadRemaining - file upload count " + filesUploadedCount);
        Log.d("WL:CompactServiceHelper", "isUploadRemaining - total files " + filesTotal);
        if (filesTotal != -1 && filesUploadedCount != -1 && filesUploadedCount < filesTotal) {
            return true;
        }
        Log.d("WL:CompactServiceHelper", "isUploadRemaining - return false step 1");
        return false;
    }

    public boolean isServiceRunning(Context context, Class<?> serviceClass) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // A periodic job stays in the pending list between runs, so this returns true for as
            // long as it is scheduled, and serviceClass plays no part here.
            List<JobInfo> jobs = scheduler.getAllPendingJobs();
            for (JobInfo jobInfo : jobs) {
                if (jobInfo.getId() == 2321) {
                    return true;
                }
            }
        } else {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Compares fully qualified class names against every running service, since
            // Integer.MAX_VALUE places no cap on the list.
            List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo service : services) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
