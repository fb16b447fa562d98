/*
 * Checks that the two upload modules, one under com.seldevio.nbfu and one under
 * com.selteto.backgroundUploads, agree on three progress rules, running each rule against both and
 * expecting the same figures or calls. The notification test reads posted notifications back
 * through AndroidHost.notification by id. The other two tests drive a recording listener per
 * module and compare its text log. The recorders keep every callback in order, so a test can check
 * which progress chunks the throttling let through and where start and complete fall among them.
 */
package com.selteto.backgroundUploads;

import static com.selteto.backgroundUploads.AndroidHost.app;
import static com.selteto.backgroundUploads.AndroidHost.notification;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import com.seldevio.nbfu.progress.ProgressRequestBodies;
import com.seldevio.nbfu.progress.ThrottledProgressListener;
import com.selteto.backgroundUploads.engine.StorageHelper;
import com.selteto.backgroundUploads.engine.UploadNotificationHelper;
import com.selteto.backgroundUploads.progress.AbstractProgressListener;
import com.selteto.backgroundUploads.progress.ProgressBodies;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The progress rules of both modules: the notification's share of each file, the throttling of
 * progress callbacks, and the counting of the bytes that a request body writes.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgressTest {

    /**
     * Records every callback of module A's listener as text.
     */
    static class ThrottledRecorder extends ThrottledProgressListener {
        /**
         * One entry per callback, in arrival order; the tests compare this list exactly or by
         * containment.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void onStart(long total) {
            calls.add("start " + total);
        }

        @Override
        public void onUpdate(long progress, long total, float percent, float speed) {
            // The percent is appended through float's string form, so 0.1f prints as "0.1" and 1f
            // as "1.0"; the expected strings depend on that form.
            calls.add(progress + "/" + total + " " + percent);
        }

        @Override
        public void onComplete() {
            calls.add("complete");
        }
    }

    /**
     * Records every callback of module B's listener as text.
     */
    static class AbstractRecorder extends AbstractProgressListener {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onStart(long total) {
            calls.add("start " + total);
        }

        @Override
        public void onUpdate(long progress, long total, float percent, float speed) {
            calls.add(progress + "/" + total + " " + percent);
        }

        @Override
        public void onComplete() {
            calls.add("complete");
        }
    }

    @Test
    public void eachFileFillsItsShareOfTheNotificationBar() {
        AndroidHost.newProcess();
        com.seldevio.nbfu.upload.UploadNotificationHelper moduleA = com.seldevio.nbfu.upload.UploadNotificationHelper.getInstance();
        moduleA.showProgressNotification(app(), 2, 5, "uploads");
        // Two of five files done gives 2 × 100 / 5 = 40 on the bar.
        assertEquals(40, notification(1).extras.getInt(Notification.EXTRA_PROGRESS));
        moduleA.showProgressNotification(app(), 0, 3, "uploads");
        // With three files each file's share comes out at 33: file 1 at 0% gives 0, file 2 at 50%
        // gives 33 + 16 = 49, and file 3 at 100% gives 66 + 33 = 99, so this module never reaches
        // 100.
        assertEquals(Arrays.asList(0, 49, 99), Arrays.asList(moduleA.calculateProgress(1, "a", 0),
                moduleA.calculateProgress(2, "b", 50), moduleA.calculateProgress(3, "c", 100)));

        // Module B's notification is expected under the id stored as orderID, which is why it is
        // read at 9 below rather than 1.
        StorageHelper.getInstance(app()).putInt("orderID", 9);
        UploadNotificationHelper moduleB = UploadNotificationHelper.getInstance();
        moduleB.buildProgressNotification(app(), 3, 8, "orders");
        // Three of eight gives 300 / 8 = 37.5, kept as 37.
        assertEquals(37, notification(9).extras.getInt(Notification.EXTRA_PROGRESS));
        moduleB.buildProgressNotification(app(), 0, 4, "orders");
        // With four files the share is exactly 25: 0 + 0 = 0, 25 + 15 = 40, and 75 + 25 = 100, so
        // this module does reach the full bar.
        assertEquals(Arrays.asList(0, 40, 100), Arrays.asList(moduleB.calculateProgress(1, "a", 0),
                moduleB.calculateProgress(2, "b", 60), moduleB.calculateProgress(4, "d", 100)));
    }

    /**
     * The first chunk, one within 100 ms of it, the final chunk, then a chunk of unknown length.
     */
    private static void feed(com.selteto.backgroundUploads.progress.ProgressListener listener) {
        listener.onProgress(10, 100, 0.1f);
        listener.onProgress(20, 100, 0.2f);
        listener.onProgress(100, 100, 1f);
        listener.onProgress(-1, -1, -1);
    }

    @Test
    public void throttledListenersPassTheFirstAndTheFinalChunkAndUnknownLengths() {
        // The 20/100 chunk is missing because it falls inside the throttle window. Start comes
        // before the first update, complete follows the final one, and the unknown-length chunk
        // still passes after completion.
        List<String> expected = Arrays.asList("start 100", "10/100 0.1", "100/100 1.0", "complete", "-1/-1 -1.0");
        ThrottledRecorder a = new ThrottledRecorder();
        // Module A's listener is not a module B ProgressListener, so a method reference adapts its
        // onProgress; module B's recorder is passed directly.
        feed(a::onProgress);
        assertEquals(expected, a.calls);
        AbstractRecorder b = new AbstractRecorder();
        feed(b);
        assertEquals(expected, b.calls);
    }

    /**
     * A body of known length reports its last byte as the whole; one of unknown length reports
     * -1 for every figure.
     */
    @Test
    public void wrappedBodiesCountEveryByteTheyWrite() throws IOException {
        byte[] content = new byte[20000];
        RequestBody known = RequestBody.create(MediaType.parse("image/png"), content);
        // A body reporting -1 as its length stands for a streamed body of unknown size.
        RequestBody unknown = new RequestBody() {
            @Override
            public MediaType contentType() {
                return null;
            }

            @Override
            public long contentLength() {
                return -1;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // Writes 8 bytes, the extra 8 in the size checks below.
                sink.writeUtf8("streamed");
            }
        };

        ThrottledRecorder a = new ThrottledRecorder();
        Buffer sentByA = new Buffer();
        // Both bodies write into the same buffer and report to the same recorder, so the size adds
        // up to 20000 + 8.
        ProgressRequestBodies.wrap(known, a).writeTo(sentByA);
        ProgressRequestBodies.wrap(unknown, a).writeTo(sentByA);
        assertEquals(20000 + 8, sentByA.size());
        // Uses containsAll rather than equality because how many intermediate updates a 20000-byte
        // write produces is not fixed here; the failure message prints the whole log.
        assertTrue(a.calls.toString(), a.calls.containsAll(Arrays.asList("20000/20000 1.0", "complete", "-1/-1 -1.0")));

        AbstractRecorder b = new AbstractRecorder();
        Buffer sentByB = new Buffer();
        ProgressBodies.wrap(known, b).writeTo(sentByB);
        ProgressBodies.wrap(unknown, b).writeTo(sentByB);
        assertEquals(20000 + 8, sentByB.size());
        assertTrue(b.calls.toString(), b.calls.containsAll(Arrays.asList("20000/20000 1.0", "complete", "-1/-1 -1.0")));
    }
}
