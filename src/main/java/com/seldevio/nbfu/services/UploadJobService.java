package com.seldevio.nbfu.services;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.util.Log;

import com.seldevio.nbfu.upload.UploadServiceHelper;

/**
 * Job-scheduler entry point. It runs UploadJobController with the job's "message" extra and ends
 * the job through the listener callbacks.
 */
public class UploadJobService extends JobService implements UploadJobController.UploadJobListener {
    private static final String TAG = "WL:UploadJobService";
    private static final int UPLOAD_JOB_ID = 2321;

    private UploadJobController controller;
    private JobParameters jobParams;

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d(TAG, "onStartJob - run on start job");
        jobParams = params;
        controller = new UploadJobController(this, this);
        controller.startJobs(params.getExtras().getString("message"));
        // The uploads run on the controller's executor, so the job stays alive until onFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d(TAG, "onStopJob - job stopped by the system");
        return true;
    }

    /**
     * Cancels the job but keeps the stored upload, so it can be resumed.
     */
    @Override
    public void onError(String message, int fileNumber) {
        Log.e(TAG, "onError - " + message);
        UploadServiceHelper.getInstance().stopService(this);
    }

    @Override
    public void onFinished(int fileNumber) {
        Log.d(TAG, "onFinished - file number " + fileNumber);
        jobFinished(jobParams, false);
        JobScheduler scheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        scheduler.cancel(UPLOAD_JOB_ID);
    }

    @Override
    public void onAllFinished() {
        Log.d(TAG, "onAllFinished - all files uploaded");
    }
}
