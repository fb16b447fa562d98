/*
 * Drives the NotificationBackgroundFilesUpload module end to end under Robolectric, calling its
 * methods as the JavaScript side would. Each test uses AndroidHost to run the job that
 * JobScheduler holds, then loops the main looper until that job is unscheduled. It then reads back
 * what a local MockWebServer received, along with the notifications, toasts and log lines. setUp
 * resets the preference singletons before building the module, so they bind this test's new
 * application. Stored upload state is checked through isUploadRemaining and through the
 * uploadData.json file in the app's files directory.
 */
package com.seldevio.nbfu;

import static com.selteto.backgroundUploads.AndroidHost.app;
import static com.selteto.backgroundUploads.AndroidHost.boot;
import static com.selteto.backgroundUploads.AndroidHost.notification;
import static com.selteto.backgroundUploads.AndroidHost.parts;
import static com.selteto.backgroundUploads.AndroidHost.pendingJob;
import static com.selteto.backgroundUploads.AndroidHost.refusingUrl;
import static com.selteto.backgroundUploads.AndroidHost.runPendingJob;
import static com.selteto.backgroundUploads.AndroidHost.toasts;
import static com.selteto.backgroundUploads.AndroidHost.untilJobEnds;
import static com.selteto.backgroundUploads.AndroidHost.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.seldevio.nbfu.broadcast.UploadBroadCast;
import com.seldevio.nbfu.upload.UploadPreferences;
import com.selteto.backgroundUploads.AndroidHost;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The jobs of NotificationBackgroundFilesUpload, called as JavaScript calls them, with the job run
 * as JobScheduler runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationBackgroundFilesUploadTest {
    /**
     * A new server for each test; by default it answers every request with 200 after 250 ms, so
     * progress notifications are posted before each response arrives.
     */
    private MockWebServer server;
    /**
     * The package's first native module, cast to the module type; the cast fails if the package
     * lists its modules in another order.
     */
    private RNNotificationBackgroundFilesUploadModule module;
    /**
     * Arguments of the last callback; uploadRemaining reads them straight after the call, so it
     * relies on the module calling back before its method returns.
     */
    private Object[] answer;

    /**
     * newProcess must run before the module is built, or the preference helpers would stay bound
     * to an earlier test's application.
     */
    @Before
    public void setUp() throws Exception {
        AndroidHost.newProcess();
        server = AndroidHost.server();
        // The module is created through the package, the way React Native registers it.
        module = (RNNotificationBackgroundFilesUploadModule)
                new UploadPackage().createNativeModules(new ReactApplicationContext(app())).get(0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Builds the map that startService takes, pairing one header map with one data map by index,
     * so file i is sent with "Bearer i" and caption "file i".
     */
    private WritableMap upload(String url, File... files) {
        JavaOnlyArray headers = new JavaOnlyArray();
        JavaOnlyArray datas = new JavaOnlyArray();
        for (int i = 0; i < files.length; i++) {
            // X-Try is a double (1.0 for file 0, 2.0 for file 1), as a JavaScript number arrives;
            // the first test expects the headers "1" and "2".
            headers.pushMap(JavaOnlyMap.of("Authorization", "Bearer " + i, "X-Try", 1.0 + i));
            datas.pushMap(JavaOnlyMap.of("image", files[i].getPath(), "caption", "file " + i));
        }
        return JavaOnlyMap.of("url", url, "headers", headers, "datas", datas);
    }

    /**
     * True while the stored upload still has files left to send.
     */
    private boolean uploadRemaining() {
        module.isUploadRemaining(args -> answer = args);
        return (Boolean) answer[0];
    }

    /**
     * The file where the module keeps the started upload: it must outlive failures and stops, and
     * be gone after a full success.
     */
    private File uploadData() {
        return new File(app().getFilesDir(), "uploadData.json");
    }

    @Test
    public void startServiceUploadsEveryFileInOrderAndClearsTheUpload() throws Exception {
        module.startService("uploads", upload(server.url("/photos").toString(),
                write("first.png", "picture"), write("second.jpg", "another picture")));
        // Starts the job that startService scheduled, then collects each distinct state of
        // notification 1 until the job is unscheduled.
        runPendingJob();
        List<String> shown = untilJobEnds(1);

        RecordedRequest first = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/photos", first.getPath());
        assertEquals("Bearer 0", first.getHeader("Authorization"));
        assertEquals("1", first.getHeader("X-Try"));
        // "picture" is 7 bytes; the .png extension yields image/png.
        assertEquals(Arrays.asList("image=file(first.png, 7 bytes, image/png)", "caption=file 0"), parts(first));
        RecordedRequest second = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("2", second.getHeader("X-Try"));
        // "another picture" is 15 bytes.
        assertEquals(Arrays.asList("image=file(second.jpg, 15 bytes, image/jpeg)", "caption=file 1"), parts(second));
        // With two files each finished file adds 50%; the final success text shows 0% because that
        // notification carries no progress.
        assertEquals(Arrays.asList("Uploading Files | Uploading in Progress | 0%",
                "Uploading 1/2 image | Uploading in Progress | 50%",
                "Uploading 2/2 image | Uploading in Progress | 100%",
                "Uploading 2/2 image | All Files Uploaded Successfully | 0%"), shown);
        // Only the start of the job toasts; a successful run shows no toast.
        assertEquals(Arrays.asList("Starting Upload Data Job"), toasts());
        assertTrue(!uploadRemaining() && !uploadData().exists());
    }

    @Test
    public void startServiceToastsInvalidOrEmptyDataAndSchedulesNothing() {
        // With no headers or datas the map is refused; with empty arrays it is refused with a
        // different toast, and neither call schedules a job.
        module.startService("uploads", JavaOnlyMap.of("url", "http://127.0.0.1/"));
        module.startService("uploads", JavaOnlyMap.of("url", "http://127.0.0.1/", "headers", new JavaOnlyArray(),
                "datas", new JavaOnlyArray()));
        assertEquals(Arrays.asList("Not a Valid Data.", "File Array is empty"), toasts());
        assertNull(pendingJob());
        assertTrue(!uploadRemaining());
    }

    /**
     * The first two files get their types from .pdf and .mp4; the unknown .xyz stops the job
     * before a third request, and the upload stays stored.
     */
    @Test
    public void theTypeComesFromTheExtensionAndAnUnknownOneStopsTheJob() throws Exception {
        // Android's MimeTypeMap finds no extension in a name with a space, so the project's own
        // table decides.
        module.startService("uploads", upload(server.url("/files").toString(),
                write("my scan.pdf", "%PDF"), write("my clip.mp4", "movie"), write("my notes.xyz", "?")));
        runPendingJob();
        untilJobEnds(1);

        assertEquals("image=file(my scan.pdf, 4 bytes, application/pdf)", parts(server.takeRequest(5, TimeUnit.SECONDS)).get(0));
        assertEquals("image=file(my clip.mp4, 5 bytes, video/mp4)", parts(server.takeRequest(5, TimeUnit.SECONDS)).get(0));
        // Exactly two requests, so the .xyz file is never sent.
        assertEquals(2, server.getRequestCount());
        assertTrue(logged("Please Send Type in data part for my notes.xyz"));
        assertTrue(uploadRemaining());
    }

    @Test
    public void aRefusedConnectionIsReportedAndStopsTheJobButKeepsTheUpload() throws Exception {
        // refusingUrl frees its port before returning, so every connection is refused; the job
        // stops at the first file.
        module.startService("uploads", upload(refusingUrl(), write("first.png", "picture"), write("second.png", "picture")));
        runPendingJob();
        untilJobEnds(1);

        // The logged message ends with a space, so it is matched as a substring.
        assertTrue(logged("Please Check Server.Not getting Response from Server "));
        assertTrue(uploadRemaining() && uploadData().exists());
    }

    @Test
    public void resumeServiceContinuesAfterTheLastUploadedFile() throws Exception {
        // A QueueDispatcher replaces the delayed default and answers in order: 200 for file 0, a
        // connection dropped before any response for file 1, then 200 for each of the two retries.
        server.setDispatcher(new QueueDispatcher());
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        module.startService("uploads", upload(server.url("/photos").toString(),
                write("one.png", "1"), write("two.png", "22"), write("three.png", "333")));
        runPendingJob();
        untilJobEnds(1);
        assertEquals("caption=file 0", parts(server.takeRequest(5, TimeUnit.SECONDS)).get(1));
        // The dropped request is recorded without headers.
        assertNull(server.takeRequest(5, TimeUnit.SECONDS).getHeaders());
        assertTrue(uploadRemaining());

        // resumeService schedules a job at once; it restarts at file 1, the one that failed, not
        // at file 0.
        module.resumeService();
        runPendingJob();
        untilJobEnds(1);
        assertEquals("caption=file 1", parts(server.takeRequest(5, TimeUnit.SECONDS)).get(1));
        assertEquals("caption=file 2", parts(server.takeRequest(5, TimeUnit.SECONDS)).get(1));
        // Two requests in the first run plus two after the resume; file 0 is not sent again.
        assertEquals(4, server.getRequestCount());
        assertTrue(!uploadRemaining());
    }

    @Test
    public void stopServiceCancelsTheJobAndKeepsTheUpload() throws Exception {
        module.startService("uploads", upload(server.url("/").toString(), write("first.png", "picture")));
        assertNotNull(pendingJob());
        // stopService removes the pending job without deleting the stored upload.
        module.stopService();
        assertNull(pendingJob());
        assertTrue(uploadRemaining() && uploadData().exists());
    }

    @Test
    public void isConnectedNamesTheConnection() {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A wifi NetworkInfo made the active one, so isConnected answers with the wifi message and
        // type name.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).clearAllNetworks();
        shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(1), wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        module.isConnected(args -> answer = args);
        assertArrayEquals(new Object[]{true, "Device is Connected by Wifi", "TYPE_WIFI"}, answer);

        // With no active network the answer is false with TYPE_NONE.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        module.isConnected(args -> answer = args);
        assertArrayEquals(new Object[]{false, "No Internet Connection Detected", "TYPE_NONE"}, answer);
    }

    @Test
    public void isUploadRemainingIsTrueFromStartUntilTheLastFile() throws Exception {
        assertTrue(!uploadRemaining());
        module.startService("uploads", upload(server.url("/").toString(), write("first.png", "picture")));
        assertTrue(uploadRemaining());
        // Marking one file as uploaded finishes this one-file upload, so isUploadRemaining turns
        // false without any job having run.
        UploadPreferences.getInstance(app()).putInt("notification_filesUploaded", 1);
        assertTrue(!uploadRemaining());
    }

    @Test
    public void bootResumesARemainingUpload() throws Exception {
        module.startService("uploads", upload(server.url("/photos").toString(),
                write("first.png", "picture"), write("second.png", "picture")));
        module.stopService();

        // Only this module's receiver gets the boot; it schedules the job at once, with no delay
        // to advance.
        boot(UploadBroadCast.class);
        runPendingJob();
        untilJobEnds(1);
        assertEquals(2, server.getRequestCount());
        // Notification 1 ends on the success text once both files are sent.
        assertEquals("All Files Uploaded Successfully",
                notification(1).extras.getCharSequence("android.text").toString());

        // After a finished upload, a second boot schedules nothing.
        boot(UploadBroadCast.class);
        assertNull(pendingJob());
    }

    /**
     * Searches every message Robolectric captured from Log for the given text.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(message)) {
                return true;
            }
        }
        return false;
    }
}
