/*
 * Uploads one file from a batch described by a JSON parameters object as a multipart POST, and
 * reports progress and outcome as Message objects sent to a supplied Handler. A constructor picks
 * entry fileNumber from the "headers" and "datas" arrays. run() then either inspects the file on
 * the delete path, or builds an OkHttp client and a multipart form in which the "image" key
 * carries the file and every other key of the entry becomes a text field. The body is wrapped so
 * that upload progress reaches sendProgress, and the asynchronous call's callbacks send a finished
 * message or an error, each as a Bundle whose keys (isFileError, isException, isDeleteError,
 * isFinished, percentage, message) the receiving handler must tell apart.
 */
package com.selteto.backgroundUploads.services;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.selteto.backgroundUploads.engine.HeaderParser;
import com.selteto.backgroundUploads.engine.LogHelper;
import com.selteto.backgroundUploads.engine.StorageHelper;
import com.selteto.backgroundUploads.progress.HandlerProgressListener;
import com.selteto.backgroundUploads.progress.ProgressBodies;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance handles one file. Fields are filled by a constructor, then read by run() on the
 * executing thread and by the OkHttp callbacks on OkHttp's dispatcher threads.
 */
public class FileUploadTask implements Runnable {

    private static final String TAG = "WL:" + FileUploadTask.class.getSimpleName();
    private Map<String, String> requestHeaders;
    private String uploadUrl;
    /**
     * Set by onResponse. Once true, later progress updates are dropped and no second finished
     * message is sent for this file.
     */
    private Boolean isCompleted = false;
    private int fileNumber;
    private String filePath;
    public long lastBytes = 0;
    private String mimeType;
    private Handler handler;
    /**
     * Keys of this file's data entry. run() turns each one into exactly one form part, in this
     * order.
     */
    private String[] dataKeys;
    private JSONObject requestData;
    /**
     * The data entry for this file, read again in run() to supply the text value of each non-image
     * key.
     */
    private JSONObject fileData;
    /**
     * Chosen by the second constructor and checked first in run(). When true, no network request
     * is made.
     */
    private boolean isDelete = false;
    /**
     * The entry's "delete" flag. It stays false when the key is absent.
     */
    private boolean isForDelete = false;
    /**
     * Parses everything eagerly so that run() only does file and network work. If parsing fails,
     * an exception message goes to the handler, and every field assigned after the failing step
     * stays null.
     */
    public FileUploadTask(int fileNumber, String uploadUrl, JSONObject paramsObj, Handler handler) {
        this.fileNumber = fileNumber;
        this.handler = handler;
        this.uploadUrl = uploadUrl;
        this.requestData =paramsObj;
        try{
            JSONArray header = paramsObj.getJSONArray("headers");
            // fileNumber is 1-based: file 1 reads index 0 of both "headers" and "datas". A
            // number outside the arrays throws here, is reported through handleException and
            // leaves the fields unset.
            JSONObject headerData= header.getJSONObject(fileNumber-1);
            Log.d(TAG,"Header Object :- "+headerData.toString());
            // The normalized header object becomes a Map that run() later turns into the request's
            // Headers.
            requestHeaders = HeaderParser.toMap(HeaderParser.normalize(headerData));
            JSONObject data = paramsObj.getJSONArray("datas").getJSONObject(fileNumber-1);
            fileData= data;
            this.filePath = data.getString("image");
            // An absent or JSON-null "type" leaves mimeType null, so run() takes it from the
            // file extension.
            this.mimeType = data.isNull("type") ? null : data.getString("type");
            // Only this constructor computes dataKeys and mimeType. A task built with the delete
            // constructor has neither, so it is only usable when isDelete is true.
            this.dataKeys = StorageHelper.getKeys(data);
        } catch (JSONException e) {
            e.printStackTrace();
            handleException(e);
        }catch (Exception e) {
            e.printStackTrace();
            handleException(e);
        }
    }

    // Task that only inspects the file flagged for deletion instead of uploading it
    public FileUploadTask(int fileNumber, JSONObject fileObject, Handler handler, boolean isDelete) {
        this.isDelete = isDelete;
        this.fileNumber = fileNumber;
        this.handler = handler;
        this.requestData =fileObject;
        try{
            JSONArray header = fileObject.getJSONArray("headers");
            JSONObject headerData = header.getJSONObject(fileNumber-1);                 Log.d(TAG,"Header Object :- "+headerData.toString());
            requestHeaders = HeaderParser.toMap(HeaderParser.normalize(headerData));
            JSONObject data = fileObject.getJSONArray("datas").getJSONObject(fileNumber-1);
            fileData= data;
            this.filePath = data.getString("image");
            // getBoolean throws for a value that is not boolean-like. That lands in the catch
            // below, and isForDelete stays false.
            if(data.has("delete")){
                isForDelete = data.getBoolean("delete");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            handleException(e);
        }catch (Exception e) {
            e.printStackTrace();
            handleException(e);
        }
    }

    @Override
    public void run() {
        // The delete path returns after one handler message. The upload path continues below.
        if(isDelete){
            handleDelete();
        }else{
            final File file = new File(filePath);

            LogHelper.getInstance().logDebug(TAG,"File Exist :- "+file.exists());
            // A missing file is reported as a file error with percentage 100 and an empty name,
            // and no request is built.
            if(!file.exists()){
                sendFileError();
                return;
            }
            // The MIME type comes from the file path only when the entry gave none. If getMimeType
            // throws because the type is unknown, the task is reported as a file error, not as an
            // exception.
            if(mimeType==null) {
                try {
                    mimeType = getMimeType(file.getPath());
                } catch (Exception e){
                    e.printStackTrace();
                    sendFileError();
                    return;
                }
            }
            LogHelper.getInstance().logDebug(TAG,"run - fileNumber :- "+fileNumber);
            LogHelper.getInstance().logDebug(TAG,"run - filePath :- "+filePath);

            // A fresh client per task means each file gets its own connection pool and dispatcher.
            OkHttpClient.Builder b = new OkHttpClient.Builder();
            // All three timeouts are five minutes, so a large file on a slow link is not cut off
            // early. retryOnConnectionFailure lets OkHttp retry some connection failures before
            // onFailure is called.
            b.connectTimeout(5, TimeUnit.MINUTES)
                    .retryOnConnectionFailure(true)
                    .writeTimeout(5, TimeUnit.MINUTES)
                    .readTimeout(5, TimeUnit.MINUTES);
            OkHttpClient client = b.build();
            RequestBody fileBody = RequestBody.create(MediaType.parse(mimeType), file);
            MultipartBody.Builder multiPartBuilder =new MultipartBody.Builder();
            multiPartBuilder.setType(MultipartBody.FORM);

            try{
                // Example: the entry {"image":"/sdcard/a.jpg","title":"x"} yields two parts:
                // "image" with filename a.jpg carrying the file bytes, and "title" with value "x".
                // A key whose value getString cannot read aborts the task with "Form Data not
                // Valid".
                for(int i =0;i<dataKeys.length;i++){
                    LogHelper.getInstance().logWarning(TAG,"run - dataKeys :- "+dataKeys[i]);
                    if("image".equals(dataKeys[i])){
                        multiPartBuilder.addFormDataPart("image", file.getName(), fileBody);
                    }else{
                        multiPartBuilder.addFormDataPart(dataKeys[i], fileData.getString(dataKeys[i]));
                    }
                }
            }catch (JSONException e) {
                e.printStackTrace();
                sendErrorMessage("Form Data not Valid",false);
                return;
            }

            // The wrapper reports bytes as they are written to the socket. percent is a fraction,
            // so 0.375 is sent as 37 after the int cast truncates 37.5.
            RequestBody requestBody = ProgressBodies.wrap(multiPartBuilder.build(), new HandlerProgressListener() {
                @Override
                public void notifyStart(long bytesComplete) {
                    super.notifyStart(bytesComplete);
                    LogHelper.getInstance().logWarning(TAG,"onUIProgressStart - "+bytesComplete);
                }

                @Override
                public void notifyUpdate(long numBytes, long totalBytes, float percent, float speed) {


                    LogHelper.getInstance().logWarning(TAG,"onUIProgressChanged - " + "=============start===============");
                    LogHelper.getInstance().logWarning(TAG,"onUIProgressChanged - " + "fileNumber: "+ fileNumber);
                    LogHelper.getInstance().logWarning(TAG,"onUIProgressChanged - " + "numBytes:" + numBytes);
                    LogHelper.getInstance().logWarning(TAG,"onUIProgressChanged - " + "totalBytes:" + totalBytes);
                    LogHelper.getInstance().logWarning(TAG,"onUIProgressChanged - " + "percent:" + (int) (100 * percent));
                    LogHelper.getInstance().logWarning(TAG,"onUIProgressChanged - " + "speed:" + speed);
                    LogHelper.getInstance().logWarning(TAG,"onUIProgressChanged - " + "============= end ===============");

                    // Progress is forwarded only until the response has marked the file completed,
                    // so a finished message is never followed by a progress one.
                    if(!isCompleted) {
                        sendProgress(fileNumber,file.getName(),(int) (100 * percent),false,false,"Uploading "+ file.getName());
                    }else{
                        LogHelper.getInstance().logDebug(TAG, "onUIProgressChanged - skip send progress because already flag completed or bytes smaller than lastBytes");
                    }
                }

                @Override
                public void notifyComplete() {
                    super.notifyComplete();
                    LogHelper.getInstance().logError(TAG,"onUIProgressFinish - trigger");
                }
            });

            Headers headers = Headers.of(requestHeaders);

            Request request = new Request.Builder()
                    .url(uploadUrl)
                    .headers(headers)
                    .post(requestBody)
                    .build();
            try{
                // enqueue returns at once, so run() ends before the upload does. Every result
                // after this point is delivered from the callbacks below.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e){
                        try {
                            LogHelper.getInstance().logError(TAG,"onFailure - " + "=============onFailure===============");
                            e.printStackTrace();
                            LogHelper.getInstance().logError(TAG,"onFailure - " + "file number :- " + fileNumber);
                            LogHelper.getInstance().logError(TAG,"onFailure - " + "response Code :- " + e.getMessage());

                            handleException(e);
                        }catch(Exception ex){
                            ex.printStackTrace();
                            handleException(ex);
                        }
                    }
                    @Override
                    public void onResponse(Call call, Response response) {
                        try{
                            LogHelper.getInstance().logDebug(TAG,"onResponse - " + "=============onResponse===============");
                            LogHelper.getInstance().logDebug(TAG,"onResponse - " + "thread number :- " + fileNumber);
                            LogHelper.getInstance().logDebug(TAG,"onResponse - " + "file name :- " + file.getName());
                            LogHelper.getInstance().logDebug(TAG,"onResponse - " + "request method :- " + response.request().method());
                            LogHelper.getInstance().logDebug(TAG,"onResponse - " + "response Code :- " + response.networkResponse().code());
                            // string() reads the whole body. This must happen inside the try so
                            // that the finally below still closes the response if reading fails.
                            LogHelper.getInstance().logDebug(TAG,"onResponse - " + "response body:"+response.body().string());

                            String message;
                            // Only 200 counts as success, and 501 gets its own text. Every status,
                            // even 404, is still sent with isFinished true, isError false and
                            // percentage 0; only the message differs.
                            if(response.networkResponse().code()==200){
                                message="Files Uploaded Successfully";
                            }else if(response.networkResponse().code()==501){
                                message="Server not Found";
                            }else{
                                message="Something Went Wrong";
                            }
                            // Marks completion before sending, so at most one finished message
                            // leaves this callback.
                            if(!isCompleted){
                                isCompleted=true;
                                sendProgress(fileNumber,file.getName(),0,true,false, message);
                            }

                        }catch(Exception e){
                            handleException(e);
                            e.printStackTrace();
                        }finally {
                            // Closing in finally releases the connection even when logging or
                            // sending threw.
                            response.body().close();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                handleException(e);
            }
        }
    }

    /**
     * A null filePath means the delete constructor failed to parse the entry. Every branch here
     * ends in the same isDeleteError message; the branches differ only in what they log.
     */
    private void handleDelete() {
        if(filePath == null) {
            LogHelper.getInstance().logDebug(TAG,"File Null or Error : "+filePath);
            sendDeleteError();
            return;
        }
        final File file = new File(filePath);
        LogHelper.getInstance().logDebug(TAG," For Delete File Exist :- "+file.exists());
        LogHelper.getInstance().logDebug(TAG,"fileNumber :- "+fileNumber+" and FileName :- "+filePath);
        if(!file.exists()){
            sendDeleteError();
        }else{
            if(isForDelete) {
                LogHelper.getInstance().logDebug(TAG,"file not Deleted :" + filePath);
                sendDeleteError();
            }else{
                LogHelper.getInstance().logSeparator(TAG);
                LogHelper.getInstance().logDebug(TAG,"File Not for Delete");
                LogHelper.getInstance().logSeparator(TAG);
                sendDeleteError();
            }
        }
    }

    /**
     * The flag is stored as the string "true", not a boolean. The receiver has to read it with
     * getString.
     */
    private void sendDeleteError() {
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("isDeleteError","true");
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * SocketException is tested before IOException because it is a subclass. For example,
     * ConnectException is a SocketException and gets checkNetworkTypeChange true, while
     * SocketTimeoutException is only an IOException and gets the server message with the flag
     * false.
     */
    private void handleException(Exception exceptionObject){
        String errorMessage;
        if(exceptionObject instanceof SocketException){
            errorMessage="Connectivty Changes Issue" ;
            LogHelper.getInstance().logError(TAG, "errorMessage: socket exception. message " + errorMessage);
            sendErrorMessage(errorMessage,true);
        }else if(exceptionObject instanceof IOException){
            errorMessage="Please Check Server.Not getting Response from Server ";
            LogHelper.getInstance().logError(TAG, "errorMessage: socket exception. message " + errorMessage);
            sendErrorMessage(errorMessage,false);
        }else {
            // Any other exception passes its own message through, which can be null.
            errorMessage = exceptionObject != null ? exceptionObject.getMessage() : "Something Went wrong";
            LogHelper.getInstance().logError(TAG, "errorMessage: other exception. message " + errorMessage);
            sendErrorMessage(errorMessage,false);
        }
    }
    /**
     * Carries fileNumber but no message, and sets percentage to 100 so the receiver can treat the
     * file as done.
     */
    private void sendFileError(){
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isFileError", true);
        bundle.putInt("fileNumber", fileNumber);
        bundle.putString("fileName", "");
        bundle.putInt("percentage", 100);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Sets isException and isFileError to false explicitly, so the receiver can tell a progress or
     * finished message from an error bundle by the same keys.
     */
    private void sendProgress(int fileNumber, String fileName, int percentage, boolean isFinished, boolean isError, String message) {
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putInt("fileNumber", fileNumber);
        bundle.putString("fileName", fileName);
        bundle.putInt("percentage", percentage);
        bundle.putBoolean("isFinished", isFinished);
        bundle.putBoolean("isError", isError);
        bundle.putBoolean("isException", false);
        bundle.putString("message", message);
        bundle.putBoolean("isFileError", false);
        msg.setData(bundle);

        LogHelper.getInstance().logDebug(TAG,"sendMessage: start");
        LogHelper.getInstance().logDebug(TAG,"sendMessage: fileNumber " + fileNumber);
        LogHelper.getInstance().logDebug(TAG,"sendMessage: fileName " + fileName);
        LogHelper.getInstance().logDebug(TAG,"sendMessage: percentage " + percentage);
        LogHelper.getInstance().logDebug(TAG,"sendMessage: isFinished " + isFinished);
        LogHelper.getInstance().logDebug(TAG,"sendMessage: isError " + isError);
        LogHelper.getInstance().logDebug(TAG,"sendMessage: message " + message);
        LogHelper.getInstance().logDebug(TAG,"sendMessage: end");
        handler.sendMessage(msg);
    }

    /**
     * Carries no fileNumber or fileName, so the receiver cannot tell from this bundle which file
     * failed.
     */
    private void sendErrorMessage(String message,boolean checkNetworkTypeChange){

        LogHelper.getInstance().logDebug(TAG,"sendMessage: only message " + message);
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isException", true);
        bundle.putString("message", message);
        bundle.putBoolean("checkNetworkTypeChange", checkNetworkTypeChange);
        bundle.putBoolean("isFileError", false);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }
    /**
     * The platform map is tried first, and the suffix table below runs only when it finds nothing.
     * Suffix comparisons are case-sensitive. For "/sdcard/a.b/photo" the split ends in "b/photo",
     * which matches no suffix, so the method throws.
     */
    private String getMimeType(String url) throws Exception{
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        LogHelper.getInstance().logDebug(TAG,"getMimeType - extension :- "+extension);
        LogHelper.getInstance().logDebug(TAG,"getMimeType - type :- "+type);
        // Fall back to the last dot-separated part of the path
        if (type == null){
            String [] parts = url.split("\\.");
            String suffix = parts[parts.length-1];
            if(suffix.equals("jpg") || suffix.equals("jpeg") ){
                type = "image/jpeg";
            }else if(suffix.equals("png")){
                type = "image/png";
            }else if(suffix.equals("gif")){
                type = "image/gif";
            }else if(suffix.equals("mpeg")){
                type = "video/mpeg";
            }else if(suffix.equals("ogv")){
                type = "video/ogg";
            }else if(suffix.equals("svg")){
                type = "image/svg+xml";
            }else if(suffix.equals("tif") || suffix.equals("tiff")){
                type = "image/tiff";
            }else if(suffix.equals("mp4")){
                type = "video/mp4";
            }else if(suffix.equals("pdf")){
                type = "application/pdf";
            }else if(suffix.equals("doc")){
                type = "application/msword";
            }else{
                // The exception propagates to run(), which reports it through sendFileError.
                throw new Exception("Enable to Get ContentType");
            }
        }
        return type;
    }
}
