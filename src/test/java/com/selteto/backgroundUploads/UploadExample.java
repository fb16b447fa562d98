/*
 * Runs a scripted session against both modules and prints what happens instead of asserting. A
 * fresh host process and a mock web server are set up first, along with two small files whose
 * paths go into each upload's "datas". Each module is taken from its package's
 * createNativeModules, and every JavaScript callback is printed by the callback from print.
 * Scheduled uploads run only when runPendingJob is called, so what a module reports before and
 * after that call shows the queued and finished states. Server requests, notifications and toasts
 * are printed only after the job that produces them has run.
 */
package com.selteto.backgroundUploads;

import static com.selteto.backgroundUploads.AndroidHost.app;
import static com.selteto.backgroundUploads.AndroidHost.parts;
import static com.selteto.backgroundUploads.AndroidHost.pendingJob;
import static com.selteto.backgroundUploads.AndroidHost.runPendingJob;
import static com.selteto.backgroundUploads.AndroidHost.toasts;
import static com.selteto.backgroundUploads.AndroidHost.untilJobEnds;
import static com.selteto.backgroundUploads.AndroidHost.write;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.seldevio.nbfu.RNNotificationBackgroundFilesUploadModule;
import com.seldevio.nbfu.UploadPackage;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays React Native's and Android's part for both modules in one run, and prints what each side
 * sees. The app registers both packages and calls their methods as JavaScript would; Android runs
 * the jobs they schedule, the main looper, and the boot broadcast. It asserts nothing; run it with
 * ./build.sh -Dtest=UploadExample.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadExample {

    @Test
    public void run() throws Exception {
        AndroidHost.newProcess();
        MockWebServer server = AndroidHost.server();
        File first = write("first.png", "a small picture");
        File second = write("second.txt", "some notes of the day");

        ReactApplicationContext reactContext = new ReactApplicationContext(app());
        // Takes the first native module from each package's list and casts it, so each package is
        // expected to list its upload module first.
        RNNotificationBackgroundFilesUploadModule uploads =
                (RNNotificationBackgroundFilesUploadModule) new UploadPackage().createNativeModules(reactContext).get(0);
        RNAndroidBackroundUploadsModule backgroundUploads =
                (RNAndroidBackroundUploadsModule) new UploadsPackage().createNativeModules(reactContext).get(0);

        System.out.println("== " + uploads.getName());
        uploads.isConnected(print("isConnected"));
        uploads.isUploadRemaining(print("isUploadRemaining"));
        // Numbers are given as doubles, the form JavaScript numbers take on the bridge. Only the
        // first header map carries X-Try, and each datas entry pairs a file path under "image"
        // with extra fields.
        uploads.startService("uploads", JavaOnlyMap.of(
                "url", server.url("/photos").toString(),
                "headers", JavaOnlyArray.of(JavaOnlyMap.of("Authorization", "Bearer one", "X-Try", 1.0),
                        JavaOnlyMap.of("Authorization", "Bearer two")),
                "datas", JavaOnlyArray.of(JavaOnlyMap.of("image", first.getPath(), "caption", "first"),
                        JavaOnlyMap.of("image", second.getPath(), "type", "text/plain", "caption", "second"))));
        // The job is only scheduled at this point, so this answer reflects an upload that has not
        // run yet.
        uploads.isUploadRemaining(print("isUploadRemaining"));
        runPendingJob();
        printNotification(1);
        // Two requests are taken, matching the two entries of datas.
        printRequests(server, 2);
        uploads.isUploadRemaining(print("isUploadRemaining"));
        printToasts();

        System.out.println("== " + backgroundUploads.getName());
        backgroundUploads.isConnected(print("isConnected"));
        JavaOnlyMap order = JavaOnlyMap.of(
                "url", server.url("/orders").toString(),
                "network_type", 2.0,
                "headers", JavaOnlyArray.of(JavaOnlyMap.of("Authorization", "Bearer one"),
                        JavaOnlyMap.of("Authorization", "Bearer two")),
                "datas", JavaOnlyArray.of(JavaOnlyMap.of("image", first.getPath(), "type", "image/png"),
                        JavaOnlyMap.of("image", second.getPath())));
        // The same id is started twice to show what the module answers for a duplicate.
        backgroundUploads.startService("orders", order, 101, print("startService 101"));
        backgroundUploads.startService("orders", order, 101, print("startService 101 again"));
        backgroundUploads.isUploadRemaining(print("isUploadRemaining"));
        backgroundUploads.isNeedManualResume(print("isNeedManualResume"));
        // The same map is edited and reused, so the start for id 102 below carries the new url and
        // a single file.
        order.putString("url", server.url("/orders/second").toString());
        order.putArray("datas", JavaOnlyArray.of(JavaOnlyMap.of("image", second.getPath(), "note", "queued")));
        runPendingJob();
        backgroundUploads.startService("orders", order, 102, print("startService 102, while 101 runs"));
        printNotification(101);
        // Lets delayed work posted to the main looper run before the next pending job is executed.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        runPendingJob();
        printNotification(102);
        // Three requests: two for order 101's files and one for order 102's.
        printRequests(server, 3);
        backgroundUploads.isUploadRemaining(print("isUploadRemaining"));
        backgroundUploads.isNeedManualResume(print("isNeedManualResume"));
        printToasts();

        System.out.println("== boot");
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Lets the boot receiver's main-thread work finish before checking whether it scheduled a
        // job.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        System.out.println("pending job after boot: " + pendingJob() + " (no upload remains)");
        server.shutdown();
    }

    /**
     * Prints each state of the notification until the upload job ends.
     */
    private static void printNotification(int notificationId) throws Exception {
        for (String shown : untilJobEnds(notificationId)) {
            System.out.println("notification " + notificationId + ": " + shown);
        }
    }

    private static void printRequests(MockWebServer server, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            // Waits up to five seconds per request, since the uploads are sent from the job's own
            // thread.
            RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
            System.out.println("server got " + request.getMethod() + " " + request.getPath()
                    + " Authorization=" + request.getHeader("Authorization")
                    + (request.getHeader("X-Try") != null ? " X-Try=" + request.getHeader("X-Try") : "")
                    + " " + parts(request));
        }
    }

    private static void printToasts() {
        for (String toast : toasts()) {
            System.out.println("toast: " + toast);
        }
        // Clears the shown toasts so the next call prints only toasts raised since this one.
        shadowOf(app()).getShownToasts().clear();
    }

    private static Callback print(final String method) {
        // Prints the method name with the arguments in the order the module passes them back to
        // JavaScript.
        return args -> System.out.println(method + " -> " + Arrays.toString(args));
    }
}
