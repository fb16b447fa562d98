package com.selteto.backgroundUploads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import com.seldevio.nbfu.upload.UploadPreferences;
import com.selteto.backgroundUploads.engine.StorageHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does Android's part for the example and the tests: runs the job that the library scheduled, and
 * the main looper that the upload results come back on.
 */
public final class AndroidHost {
    public static final int JOB_ID = 2321;

    private AndroidHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Both preference helpers bind the first application they see, and every Robolectric test has a
     * new one, as every run of the app would.
     */
    public static void newProcess() {
        ReflectionHelpers.setStaticField(UploadPreferences.class, "preferences", null);
        ReflectionHelpers.setStaticField(StorageHelper.class, "preferences", null);
    }

    /**
     * An HTTP server on this machine that answers every request with 200 after 250 ms, so that
     * the upload progress reaches the notification before the response does.
     */
    public static MockWebServer server() throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("ok").setHeadersDelay(250, TimeUnit.MILLISECONDS);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return server;
    }

    public static JobInfo pendingJob() {
        return ((JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(JOB_ID);
    }

    /**
     * Creates the pending job's service and starts the job with its extras, as JobScheduler does.
     */
    public static void runPendingJob() throws Exception {
        JobInfo job = pendingJob();
        System.out.println("Android runs " + job);
        @SuppressWarnings("unchecked")
        Class<? extends JobService> serviceClass =
                (Class<? extends JobService>) Class.forName(job.getService().getClassName());
        JobService service = Robolectric.setupService(serviceClass);
        service.onStartJob(new JobParameters(null, null, JOB_ID, job.getExtras(), null, null, 0,
                false, false, false, null, null, null));
    }

    /**
     * Runs the main looper until done holds, for 30 seconds at most.
     */
    public static void loopUntil(Callable<Boolean> done) throws Exception {
        long end = System.nanoTime() + 30_000_000_000L;
        while (!done.call()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("the upload did not end in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * Runs the main looper until the upload job is no longer scheduled, and returns each state
     * that the notification showed on the way.
     */
    public static List<String> untilJobEnds(final int notificationId) throws Exception {
        final List<String> shown = new ArrayList<>();
        loopUntil(() -> {
            String now = describe(notification(notificationId));
            if (shown.isEmpty() || !now.equals(shown.get(shown.size() - 1))) {
                shown.add(now);
            }
            return pendingJob() == null;
        });
        return shown;
    }

    /**
     * Delivers BOOT_COMPLETED to the registered receiver of that class alone, as an explicit
     * broadcast: both modules' receivers react to the same stored state.
     */
    public static void boot(Class<? extends BroadcastReceiver> receiverClass) {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        for (BroadcastReceiver receiver : shadowOf(app()).getReceiversForIntent(boot)) {
            if (receiver.getClass() == receiverClass) {
                receiver.onReceive(app(), boot);
            }
        }
    }

    public static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(app()).getShownToasts()) {
            texts.add(ReflectionHelpers.<String>getField(shadowOf(toast), "text"));
        }
        return texts;
    }

    /**
     * A URL on this machine where nothing listens, so a connection to it is refused.
     */
    public static String refusingUrl() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/upload";
        }
    }

    public static File write(String name, String text) throws IOException {
        File file = new File(app().getCacheDir(), name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file;
    }

    public static Notification notification(int id) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    public static String describe(Notification notification) {
        if (notification == null) {
            return "none";
        }
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " | "
                + notification.extras.getInt(Notification.EXTRA_PROGRESS) + "%";
    }

    /**
     * The parts of a multipart request, each as "name=value" or "name=file(filename, size bytes, type)".
     */
    public static List<String> parts(RecordedRequest request) {
        String contentType = request.getHeader("Content-Type");
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
        List<String> parts = new ArrayList<>();
        for (String part : request.getBody().readUtf8().split("--" + boundary)) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String content = part.substring(split + 4, part.length() - 2);
            String name = head.replaceAll("(?s).*?; name=\"([^\"]*)\".*", "$1");
            if (head.contains("filename=")) {
                parts.add(name + "=file(" + head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1") + ", "
                        + content.length() + " bytes, " + head.replaceAll("(?s).*Content-Type: ([^\r\n]*).*", "$1") + ")");
            } else {
                parts.add(name + "=" + content);
            }
        }
        return parts;
    }
}
