/*
 * Uploads one file of a stored job as a multipart POST and reports back to the job's Handler. The
 * constructor picks this file's headers and form data from the config by fileNumber. run derives
 * the MIME type if none is given, builds the form and enqueues the request with OkHttp. Progress
 * flows from the wrapped request body through a UiProgressListener into sendProgress. The response
 * callback sends one finished message, guarded by the completed flag. Failures post an error
 * message through reportException or sendErrorMessage instead.
 */
package com.seldevio.nbfu.services;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.seldevio.nbfu.progress.ProgressRequestBodies;
import com.seldevio.nbfu.progress.UiProgressListener;
import com.seldevio.nbfu.upload.UploadPreferences;
import com.selteto.backgroundUploads.engine.HeaderParser;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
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

public class UploadTask implements Runnable {
    private static final String TAG = "WL:" + UploadTask.class.getSimpleName();

    //class vars
    private String[] dataKeys;
    private String mimeType;
    private Map<String, String> headers;
    private int fileNumber;
    private String imagePath;
    private Handler handler;
    private String url;
    /**
     * Set once the response has been handled. It is volatile because it is written on an OkHttp
     * callback thread and read in onUiUpdate on another thread.
     */
    private volatile Boolean completed = false;
    private JSONObject config;
    private JSONObject data;
    public long bytes = 0;

    public UploadTask(int fileNumber, String url, JSONObject config, Handler handler) {
        this.fileNumber = fileNumber;
        this.handler = handler;
        this.url = url;
        this.config = config;

        try {
            JSONArray headersArray = config.getJSONArray("headers");
            // fileNumber is 1-based, so file 1 reads index 0 of both the headers and the datas
            // arrays.
            JSONObject headersJsonObject = headersArray.getJSONObject(this.fileNumber - 1);
            headers = HeaderParser.toMap(HeaderParser.normalize(headersJsonObject));

            JSONArray dataArray = config.getJSONArray("datas");
            data = dataArray.getJSONObject(this.fileNumber - 1);
            imagePath = data.getString("image");
            // A missing or null type leaves mimeType null, so run derives it from the file
            // extension.
            mimeType = data.isNull("type") ? null : data.getString("type");

            // Each key of this file's data object becomes one form field in run.
            dataKeys = UploadPreferences.keysToArray(data);
        } catch (JSONException e) {
            // A failure here is only reported. The constructor still completes, and the error
            // message is posted before the task even runs.
            e.printStackTrace();
            reportException(e);
        } catch (Exception e) {
            e.printStackTrace();
            reportException(e);
        }
    }

    @Override
    public void run() {
        File file = new File(imagePath);

        if (mimeType == null) {
            try {
                // An unknown extension makes getMimeType throw, and the task ends after asking for
                // an explicit type.
                mimeType = getMimeType(file.getPath());
            } catch (Exception e) {
                e.printStackTrace();
                sendErrorMessage("Please Send Type in data part for " + file.getName());
                return;
            }
        }

        Log.d(TAG, "run - " + "threadNumber :- " + fileNumber);
        Log.d(TAG, "run - " + "filePath :- " + imagePath);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Connect, write and read each allow five minutes, far longer than OkHttp's ten-second
        // defaults.
        builder.connectTimeout(5, TimeUnit.MINUTES)
                .writeTimeout(5, TimeUnit.MINUTES)
                .readTimeout(5, TimeUnit.MINUTES);

        OkHttpClient client = builder.build();
        RequestBody fileBody = RequestBody.create(MediaType.parse(mimeType), file);

        MultipartBody.Builder multiPartBuilder = new MultipartBody.Builder();
        multiPartBuilder.setType(MultipartBody.FORM);

        try {
            for (int i = 0; i < dataKeys.length; i++) {
                Log.w(TAG, "run - " + "datakeys :- " + dataKeys[i]);
                // The image key becomes the file part, named after the file and carrying its
                // contents. Every other key is sent as a text field holding its string value.
                if ("image".equals(dataKeys[i])) {
                    multiPartBuilder.addFormDataPart("image", file.getName(), fileBody);
                } else {
                    multiPartBuilder.addFormDataPart(dataKeys[i], data.getString(dataKeys[i]));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            sendErrorMessage("Form Data not Valid");
            return;
        }
        //wrap a request body
        RequestBody requestBody = ProgressRequestBodies.wrap(multiPartBuilder.build(), new UiProgressListener() {
            @Override
            public void onUiStart(long totalBytes) {
                super.onUiStart(totalBytes);
                Log.w(TAG, "onUIProgressStart - " + totalBytes);
            }

            @Override
            public void onUiUpdate(long numBytes, long totalBytes, float percent, float speed) {
                Log.w(TAG, "onUIProgressChanged" + " - " + "=============start===============");
                Log.w(TAG, "onUIProgressChanged" + " - " + "fileNumber: " + fileNumber);
                Log.w(TAG, "onUIProgressChanged" + " - " + "numBytes:" + numBytes);
                Log.w(TAG, "onUIProgressChanged" + " - " + "totalBytes:" + totalBytes);
                // percent is a 0-to-1 fraction; for example, 0.374 becomes 37 after the cast drops
                // the remainder.
                int pert = (int) (percent * 100);
                Log.w(TAG, "onUIProgressChanged" + " - " + "percent:" + pert);
                Log.w(TAG, "onUIProgressChanged" + " - " + "speed:" + speed);
                Log.w(TAG, "onUIProgressChanged" + " - " + "============= end ===============");

                // Once the response is in, late progress is no longer forwarded, so the bar
                // doesn't move after the finished message.
                if (!completed) {
                    sendProgress(fileNumber, file.getName(), pert, false, false, "Uploading " + file.getName());
                } else {
                    Log.d(TAG, "onUIProgressChanged - skip send progress because already flag completed or bytes smaller than lastBytes");
                }
            }

            @Override
            public void onUiComplete() {
                super.onUiComplete();
                Log.e(TAG, "onUIProgressFinish - " + "trigger");
            }
        });

        Headers headersList = Headers.of(headers);

        Request request = new Request.Builder().
                url(url).
                headers(headersList).
                post(requestBody).
                build();

        try {

            // enqueue is asynchronous: run returns straight away, and the callbacks below run on
            // an OkHttp thread.
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    try {
                        Log.e(TAG, "onFailure - " + "=============onFailure===============");
                        e.printStackTrace();
                        Log.e(TAG, "onFailure - " + "file number :- " + fileNumber);
                        Log.e(TAG, "onFailure - " + "response Code :- " + e.getMessage());
                        reportException(e);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        reportException(ex);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        Log.d(TAG, "onResponse - " + "=============onResponse===============");
                        Log.d(TAG, "onResponse - " + "thread number :- " + fileNumber);
                        Log.d(TAG, "onResponse - " + "file name :- " + file.getName());
                        Log.d(TAG, "onResponse - " + "request method :- " + response.request().method());
                        Log.d(TAG, "onResponse - " + "response Code :- " + response.networkResponse().code());

                        String responseBody = response.body().string();
                        Log.d(TAG, "onResponse - " + "response body:" + responseBody);

                        String message;

                        // The code only chooses the message. A 200, a 501 or any other code is
                        // still sent as finished with isError false, so the controller moves on to
                        // the next file.
                        if (200 == response.networkResponse().code()) {
                            message = "Files Uploaded Successfully";
                        } else if (501 == response.networkResponse().code()) {
                            message = "Server not Found";
                        } else {
                            message = "Something Went Wrong";
                        }

                        // Only the first response sends the finished message, which is what makes
                        // the controller start the next file.
                        if (!completed) {
                            completed = true;
                            sendProgress(fileNumber, file.getName(), 0, true, false, message);
                        }

                    } catch (Exception e) {
                        reportException(e);
                        e.printStackTrace();
                    } finally {
                        // The body is closed in finally so it is released even when reading it
                        // throws.
                        response.body().close();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            reportException(e);
        }
    }

    private void reportException(Exception e) {
        // A SocketException gets a fixed server message. Any other exception passes its own
        // message, which may be null.
        if (e instanceof SocketException) {
            Log.e(TAG, "errorMessage: socket exception. message " + "Please Check Server."
                    + "Not getting Response from Server ");
            sendErrorMessage("Please Check Server." + "Not getting Response from Server ");
        } else {
            String errorMessage = (e != null) ? e.getMessage() : "Something Went wrong";
            Log.e(TAG, "errorMessage: other exception. message " + errorMessage);
            sendErrorMessage(errorMessage);
        }
    }

    /**
     * Packs one progress or finished report under the keys handleMessage reads; isException is
     * false for every message sent here.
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
        msg.setData(bundle);

        Log.d(TAG, "sendMessage: start");
        Log.d(TAG, "sendMessage: threadNumber " + fileNumber);
        Log.d(TAG, "sendMessage: fileName " + fileName);
        Log.d(TAG, "sendMessage: percentage " + percentage);
        Log.d(TAG, "sendMessage: isFinished " + isFinished);
        Log.d(TAG, "sendMessage: isError " + isError);
        Log.d(TAG, "sendMessage: message " + message);
        Log.d(TAG, "sendMessage: end");

        // The message is handled on the handler's looper thread, not on the thread that called
        // this method.
        handler.sendMessage(msg);
    }

    /**
     * Sets only isException and message. The other keys read as their Bundle defaults, so
     * fileNumber arrives as 0 and isFinished as false.
     */
    private void sendErrorMessage(String message) {
        Log.d(TAG, "sendMessage: only message " + message);
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isException", true);
        bundle.putString("message", message);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    private String getMimeType(String path) throws Exception {
        // MimeTypeMap is tried first; the table below is used only when it finds no type for the
        // extension.
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        String type = null;
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        Log.d(TAG, "getMimeType - " + "extension :- " + extension);
        Log.d(TAG, "getMimeType - " + "type :- " + type);

        if (type == null) {
            // The suffix is the text after the last dot, and a dotless path uses the whole path.
            // Matching is case-sensitive, so photo.tiff gives image/tiff while a capitalised
            // suffix such as JPG falls through to the exception.
            String[] array = path.split("\\.");
            String suffix = array[array.length - 1];

            if (suffix.equals("jpg") || suffix.equals("jpeg")) {
                type = "image/jpeg";
            } else if (suffix.equals("png")) {
                type = "image/png";
            } else if (suffix.equals("gif")) {
                type = "image/gif";
            } else if (suffix.equals("mpeg")) {
                type = "video/mpeg";
            } else if (suffix.equals("ogv")) {
                type = "video/ogg";
            } else if (suffix.equals("svg")) {
                type = "image/svg+xml";
            } else if (suffix.equals("tif") || suffix.equals("tiff")) {
                type = "image/tiff";
            } else if (suffix.equals("mp4")) {
                type = "video/mp4";
            } else if (suffix.equals("pdf")) {
                type = "application/pdf";
            } else if (suffix.equals("doc")) {
                type = "application/msword";
            } else {
                throw new Exception("Enable to Get ContentType");
            }

        }
        return type;
    }
}
