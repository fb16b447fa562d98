/*
 * Runs an UploadTaskManager for the job's "message" extra and serves as its callback. onStartJob
 * keeps the job parameters and returns true, so the job stays active while the manager's tasks run
 * in the background. onFinished ends the job through jobFinished without asking for a reschedule,
 * and onCancelled cancels job id 2321 through JobScheduler. onStopJob returns true in every case,
 * which asks the system to reschedule the job.
 */
package com.selteto.backgroundUploads.services;

import android.app.Notification;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;

import com.selteto.backgroundUploads.engine.LogHelper;

public class UploadJobService extends JobService implements UploadTaskManager.UploadCallback {
    private static final String LOG_TAG = "WL:UploadJobService";
    private static final int UPLOAD_JOB_ID = 2321;
    
    private UploadTaskManager uploader;
    /**
     * Held so onFinished can hand the same parameters to jobFinished.
     */
    private JobParameters jobParams;
    
    public UploadJobService() {
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        LogHelper.getInstance().logDebug(LOG_TAG,"onStartJob - run on start job");
        jobParams = params;
        String message = params.getExtras().getString("message");
        uploader = new UploadTaskManager(this,this);
        // The returned notification is only checked for null; both outcomes return true.
        Notification notification = uploader.start(message);
        if (notification!= null){
            LogHelper.getInstance().logDebug(LOG_TAG,"onStartJob - start foreground");
            return true;
        }
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        LogHelper.getInstance().logDebug(LOG_TAG,"onStopJob: Job Cancelled before Canceled");

        LogHelper.getInstance().logDebug(LOG_TAG,"Checking Connectivity with Current Order ID");
        // checkConnectivity returns false, and both paths return true.
        if(checkConnectivity()){
            return true;
        }
        return true;
    }

    @Override
    public void onFinished() {
        LogHelper.getInstance().logDebug(LOG_TAG,"jobFinished - trigger");
        jobFinished(jobParams,false);
    }

    @Override
    public void onCancelled(int fileNumber) {
        JobScheduler scheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        scheduler.cancel(UPLOAD_JOB_ID);
        LogHelper.getInstance().logDebug(LOG_TAG,"cancelJobs - Job Cancel");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        LogHelper.getInstance().logDebug(LOG_TAG,"onTaskRemoved: trigger");
        super.onTaskRemoved(rootIntent);
        // Drops the service's reference to the manager; tasks already queued in its executor are
        // not stopped here.
        uploader = null;
    }

    private boolean checkConnectivity(){
        return false;
    }

}
