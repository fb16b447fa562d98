/*
 * Exercises the RNAndroidBackroundUploads module under Robolectric as JavaScript calls it.
 * startService queues orders by id, and a scheduled job uploads each order's files to a local
 * MockWebServer. Notifications posted under the order id show the progress, a result line or a
 * resume prompt. State lives in orderFileName.json, per-order data files and StorageHelper
 * preferences, and is read back through isUploadRemaining, isNeedManualResume and the app's file
 * list. Delayed restarts after a resume, a boot, a finished order or the prompt's YES are run by
 * idling the main looper for 5 seconds before AndroidHost runs the rescheduled job.
 */
package com.selteto.backgroundUploads;

import static com.selteto.backgroundUploads.AndroidHost.app;
import static com.selteto.backgroundUploads.AndroidHost.boot;
import static com.selteto.backgroundUploads.AndroidHost.loopUntil;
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

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.selteto.backgroundUploads.broadcast.UploadBroadCast;
import com.selteto.backgroundUploads.engine.StorageHelper;
import com.selteto.backgroundUploads.services.UploadService;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs of RNAndroidBackroundUploads, called as JavaScript calls them, with the jobs, the delayed
 * restarts and the prompt's buttons run as Android runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundUploadsTest {
    /**
     * A new server for each test, which answers 200 after 250 ms unless a test installs a
     * QueueDispatcher.
     */
    private MockWebServer server;
    /**
     * Kept so the showToast test can give the module a resumed activity through onHostResume.
     */
    private ReactApplicationContext reactContext;
    private RNAndroidBackroundUploadsModule module;
    /**
     * Arguments of the last callback, read straight after each call, so the module's callbacks
     * must run before its methods return.
     */
    private Object[] answer;

    @Before
    public void setUp() throws Exception {
        AndroidHost.newProcess();
        server = AndroidHost.server();
        reactContext = new ReactApplicationContext(app());
        module = (RNAndroidBackroundUploadsModule) new UploadsPackage().createNativeModules(reactContext).get(0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * An order with one header and one caption for each file.
     */
    private JavaOnlyMap order(String url, int networkType, File... files) {
        // Headers and datas are paired by index: file i gets "Bearer i" and caption "file i".
        JavaOnlyArray headers = new JavaOnlyArray();
        JavaOnlyArray datas = new JavaOnlyArray();
        for (int i = 0; i < files.length; i++) {
            headers.pushMap(JavaOnlyMap.of("Authorization", "Bearer " + i));
            datas.pushMap(JavaOnlyMap.of("image", files[i].getPath(), "caption", "file " + i));
        }
        // network_type is put as a double, the way a JavaScript number arrives; a map without it,
        // or with a string in its place, is refused.
        return JavaOnlyMap.of("url", url, "network_type", (double) networkType, "headers", headers, "datas", datas);
    }

    /**
     * Returns the callback's [accepted, message] pair for the call.
     */
    private Object[] start(JavaOnlyMap order, int orderId) {
        module.startService("orders", order, orderId, args -> answer = args);
        return answer;
    }

    /**
     * Any name other than isUploadRemaining asks isNeedManualResume.
     */
    private boolean ask(String method) {
        if (method.equals("isUploadRemaining")) {
            module.isUploadRemaining(args -> answer = args);
        } else {
            module.isNeedManualResume(args -> answer = args);
        }
        return (Boolean) answer[0];
    }

    /**
     * The text line of the order's notification, such as the upload result.
     */
    private static String text(int notificationId) {
        return notification(notificationId).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * Advances the main looper's clock by 5 seconds; the tests show that restarts are posted with
     * this delay, since no job is pending before it and one is pending after.
     */
    private static void after5Seconds() {
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
    }

    @Test
    public void startServiceUploadsTheOrderAndRefusesARepeatedId() throws Exception {
        JavaOnlyMap order = order(server.url("/orders").toString(), 2, write("first.png", "picture"), write("second.jpg", "photo"));
        // An explicit type overrides the extension (image/x-test for a .png) and is also sent as a
        // part of its own.
        order.getArray("datas").getMap(0).putString("type", "image/x-test");

        assertArrayEquals(new Object[]{true, "Service Start."}, start(order, 101));
        // A second order under an id already queued is refused, and the callback reports false.
        assertArrayEquals(new Object[]{false, "Order Id already exists."}, start(order, 101));
        runPendingJob();

        // The notification is posted under order id 101; with two files the progress goes 0, 50
        // and then 100%, and the result line ends with a space.
        assertEquals(Arrays.asList("Uploading Files | OrderID 101 | 0%",
                "Uploading 1/2 image | OrderID 101 | 50%", "Uploading 2/2 image | OrderID 101 | 100%",
                "Uploading 2/2 image | Upload Result: 2 files success and 0 file error  | 0%"),
                untilJobEnds(101));
        RecordedRequest first = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("Bearer 0", first.getHeader("Authorization"));
        assertEquals(Arrays.asList("image=file(first.png, 7 bytes, image/x-test)", "caption=file 0", "type=image/x-test"), parts(first));
        // "photo" is 5 bytes; with no type given, .jpg yields image/jpeg.
        assertEquals(Arrays.asList("image=file(second.jpg, 5 bytes, image/jpeg)", "caption=file 1"), parts(server.takeRequest(5, TimeUnit.SECONDS)));
        assertTrue(!ask("isUploadRemaining"));
        // After the last order, every file the module wrote to the files directory is deleted.
        assertEquals(0, app().fileList().length);
    }

    @Test
    public void invalidDataIsRefusedAndChangesNothingStored() throws Exception {
        // An order without network_type is refused with a toast, and nothing is written or
        // scheduled.
        JavaOnlyMap noNetworkType = JavaOnlyMap.of("url", "http://127.0.0.1/", "headers", new JavaOnlyArray(),
                "datas", new JavaOnlyArray());
        assertArrayEquals(new Object[]{false, "Enable to Start Service check your data or Internet Connection."},
                start(noNetworkType, 5));
        assertEquals(Collections.singletonList("Not a Valid Data."), toasts());
        assertEquals(0, app().fileList().length);
        assertNull(pendingJob());

        // A refused order leaves the orders queued before it in place.
        start(order(server.url("/").toString(), 4, write("a.png", "1")), 6);
        // The word "wifi" in place of a number is refused too, and the queue still holds only
        // order 6.
        JavaOnlyMap wordNetworkType = order(server.url("/").toString(), 4, write("b.png", "2"));
        wordNetworkType.putString("network_type", "wifi");
        assertArrayEquals(new Object[]{false, "Enable to Start Service check your data or Internet Connection."},
                start(wordNetworkType, 7));
        // The queue is a JSON array kept as a string under notification_order in
        // orderFileName.json.
        JSONArray queue = new JSONArray(StorageHelper.getInstance(app())
                .readJsonFile(app(), "orderFileName.json").getString("notification_order"));
        assertEquals(1, queue.length());
        assertEquals(6, queue.getJSONObject(0).getInt("orderId"));
    }

    /**
     * The second order is queued while the first runs, and the first's last file is missing: it
     * counts as a file error, the second order still runs next, and the delete pass then clears
     * the queue, the data files and the stored state.
     */
    @Test
    public void queuedOrdersRunInTurnAndTheDeletePassClearsAllState() throws Exception {
        // The second file does not exist; the job for order 101 is started before order 102 is
        // queued.
        start(order(server.url("/first").toString(), 4, write("a.png", "aa"), new File("/no/such/file.png")), 101);
        runPendingJob();
        start(order(server.url("/second").toString(), 4, write("b.png", "bbb")), 102);
        JSONArray queue = new JSONArray(StorageHelper.getInstance(app())
                .readJsonFile(app(), "orderFileName.json").getString("notification_order"));
        // Each queue entry records its position (index), the orderId and the number of files
        // (fileLength).
        assertEquals(2, queue.length());
        assertEquals(1, queue.getJSONObject(1).getInt("index"));
        assertEquals(102, queue.getJSONObject(1).getInt("orderId"));
        assertEquals(1, queue.getJSONObject(1).getInt("fileLength"));

        untilJobEnds(101);
        // The missing file counts as one error next to one success.
        assertEquals("Upload Result: 1 files success and 1 file error ", text(101));
        // The next queued order starts only after a 5-second delay, in a newly scheduled job.
        after5Seconds();
        runPendingJob();
        untilJobEnds(102);
        assertEquals("Upload Result: 1 files success and 0 file error ", text(102));

        // The first order's request arrives before the second's; the missing file adds no request.
        assertEquals("/first", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        assertEquals("/second", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        assertEquals(0, app().fileList().length);
        // Both queries are false once the delete pass has run.
        assertTrue(!ask("isUploadRemaining") && !ask("isNeedManualResume"));
    }

    /**
     * When an order ends, the order file, or the data file of the order queued next, is gone: the
     * result still shows and the job ends.
     */
    @Test
    public void anOrderFileThatIsGoneWhenAnOrderEndsEndsTheJob() throws Exception {
        start(order(server.url("/").toString(), 4, write("a.png", "1")), 7);
        runPendingJob();
        // The order file is deleted while order 7 is running; the result line is still posted and
        // the job still ends.
        StorageHelper.deleteFile(app(), "orderFileName.json");
        untilJobEnds(7);
        assertEquals("Upload Result: 1 files success and 0 file error ", text(7));

        start(order(server.url("/").toString(), 4, write("b.png", "2")), 101);
        runPendingJob();
        start(order(server.url("/").toString(), 4, write("c.png", "3")), 102);
        // getOrderAt(…, 1) is the queue entry of order 102; its fileName is the data file deleted
        // before order 101 ends.
        StorageHelper.deleteFile(app(), StorageHelper.getInstance(app())
                .getOrderAt(app(), "orderFileName.json", 1).getString("fileName"));
        untilJobEnds(101);
        assertEquals("Upload Result: 1 files success and 0 file error ", text(101));
    }

    /**
     * A restart of the sticky service after its process was killed brings no intent.
     */
    @Test
    public void aStickyRestartOfTheServiceUploadsTheStoredOrder() throws Exception {
        start(order(server.url("/").toString(), 4, write("a.png", "1")), 7);
        // The job is cancelled, so only the restarted service below can send the stored order.
        module.stopService();
        UploadService service = Robolectric.setupService(UploadService.class);
        // A null intent stands for the sticky restart; the service still answers START_STICKY and
        // sends the stored order's one file.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, Service.START_FLAG_RETRY, 1));
        loopUntil(() -> server.getRequestCount() == 1);
    }

    /**
     * Android 6 runs the upload service instead of the job, and stopService stops that service.
     */
    @Test
    public void onAndroid6TheServiceRunsTheOrderAndStopServiceStopsIt() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to API 23 and restored in the finally block, so later tests see the real
        // level again.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            start(order(server.url("/").toString(), 4, write("a.png", "1")), 7);
            // On this level startService starts UploadService directly and schedules no job.
            assertNull(pendingJob());
            assertEquals(UploadService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
            module.stopService();
            assertEquals(UploadService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void resumeServiceRestartsAfterFiveSecondsAndContinuesAfterTheLastUploadedFile() throws Exception {
        // Answers in order: 200 for a.png, a dropped connection for b.png, then 200 for the retry
        // of b.png.
        server.setDispatcher(new QueueDispatcher());
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        server.enqueue(new MockResponse());
        start(order(server.url("/orders").toString(), 4, write("a.png", "1"), write("b.png", "2")), 7);
        runPendingJob();
        untilJobEnds(7);
        // The failed run ends the job with the order still stored, so a manual resume is needed.
        assertTrue(ask("isNeedManualResume"));

        // resumeService schedules nothing at once; the job appears only after the 5-second delay.
        module.resumeService();
        assertNull(pendingJob());
        after5Seconds();
        assertNotNull(pendingJob());
        runPendingJob();
        untilJobEnds(7);
        // Three requests in all: file 0, the dropped file 1, then file 1 again; file 0 is not
        // resent.
        assertEquals("caption=file 0", parts(server.takeRequest(5, TimeUnit.SECONDS)).get(1));
        server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("caption=file 1", parts(server.takeRequest(5, TimeUnit.SECONDS)).get(1));
        // After the resume the result counts both files as successes, not the earlier failure as
        // an error.
        assertEquals("Upload Result: 2 files success and 0 file error ", text(7));
    }

    @Test
    public void stopServiceCancelsTheJobAndKeepsTheOrders() throws Exception {
        start(order(server.url("/").toString(), 4, write("a.png", "1")), 7);
        // The job is cancelled, but the order file and the remaining flag stay.
        module.stopService();
        assertNull(pendingJob());
        assertTrue(ask("isUploadRemaining"));
        assertTrue(Arrays.asList(app().fileList()).contains("orderFileName.json"));
    }

    @Test
    public void isConnectedReportsMobileData() {
        // Robolectric's default active network is mobile, so isConnected reports mobile data.
        module.isConnected(args -> answer = args);
        assertArrayEquals(new Object[]{true, "Device is Connected by Mobile Data", "TYPE_MOBILE"}, answer);
    }

    @Test
    public void isUploadRemainingIsTrueOnceAnOrderIsStored() throws Exception {
        assertTrue(!ask("isUploadRemaining"));
        start(order(server.url("/").toString(), 4, write("a.png", "1")), 7);
        assertTrue(ask("isUploadRemaining"));
    }

    @Test
    public void isNeedManualResumeOnlyWhenAnOrderIsStoredAndNoJobIsScheduled() throws Exception {
        // A manual resume is needed only while an order is stored and no job is scheduled: false
        // before any order, false while the job is pending, true after stopService.
        assertTrue(!ask("isNeedManualResume"));
        start(order(server.url("/").toString(), 4, write("a.png", "1")), 7);
        assertTrue(!ask("isNeedManualResume"));
        module.stopService();
        assertTrue(ask("isNeedManualResume"));
    }

    @Test
    public void showToastNamesTheForegroundActivityAndOpensTheAppSettings() {
        // showToast uses the resumed activity to open this app's details settings, and toasts the
        // class name of the running task's top activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        reactContext.onHostResume(activity);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app(), "com.example.MainActivity");
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));

        module.showToast();
        assertEquals(Collections.singletonList("Check Toast :- com.example.MainActivity"), toasts());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app().getPackageName(), settings.getDataString());
    }

    @Test
    public void bootResumesARemainingOrderFiveSecondsLater() throws Exception {
        start(order(server.url("/orders").toString(), 4, write("a.png", "1"), write("b.png", "2")), 7);
        module.stopService();

        // Unlike the other module's receiver, this boot schedules the job only after 5 seconds.
        boot(UploadBroadCast.class);
        assertNull(pendingJob());
        after5Seconds();
        runPendingJob();
        untilJobEnds(7);
        assertEquals(2, server.getRequestCount());
        assertEquals("Upload Result: 2 files success and 0 file error ", text(7));
    }

    /**
     * A refused connection on an order that wanted wifi asks whether to go on with mobile data;
     * YES restarts the job on mobile data, where the next refusal stops the job.
     */
    @Test
    public void theResumePromptsYesRestartsTheJobOnMobileData() throws Exception {
        // Every connection to refusingUrl fails, so an order with network_type 2 leads to the
        // prompt instead of a result line.
        start(order(refusingUrl(), 2, write("a.png", "1"), write("b.png", "2")), 7);
        runPendingJob();
        loopUntil(() -> notification(7).actions != null);
        Notification prompt = notification(7);
        assertEquals("Do You Want to Use Mobile Data", prompt.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("NO", prompt.actions[0].title.toString());
        assertEquals("YES", prompt.actions[1].title.toString());
        // Both buttons carry immutable PendingIntents, and the job stays scheduled while the
        // prompt shows.
        assertTrue(shadowOf(prompt.actions[0].actionIntent).isImmutable()
                && shadowOf(prompt.actions[1].actionIntent).isImmutable());
        assertNotNull(pendingJob());

        prompt.actions[1].actionIntent.send();
        // YES opens RestartJobActivity, which cancels the job and schedules it again after 5
        // seconds with network_type stored as 1.
        Robolectric.buildActivity(RestartJobActivity.class, shadowOf(app()).getNextStartedActivity()).create();
        assertNull(pendingJob());
        after5Seconds();
        assertEquals(1, StorageHelper.getInstance(app()).getInt("network_type"));

        runPendingJob();
        untilJobEnds(7);
        // On network_type 1 the next refusal ends the job with no prompt and leaves the order for
        // a manual resume.
        assertTrue(ask("isNeedManualResume"));
    }

    @Test
    public void theResumePromptsNoStopsTheJobUntilAManualResume() throws Exception {
        start(order(refusingUrl(), 2, write("a.png", "1")), 7);
        runPendingJob();
        loopUntil(() -> notification(7).actions != null);

        // NO opens NotificationActivity, which cancels the job and removes the prompt posted under
        // order id 7.
        notification(7).actions[0].actionIntent.send();
        Robolectric.buildActivity(NotificationActivity.class, shadowOf(app()).getNextStartedActivity()).create();
        assertNull(pendingJob());
        assertNull(notification(7));
        assertTrue(ask("isNeedManualResume"));
    }
}
