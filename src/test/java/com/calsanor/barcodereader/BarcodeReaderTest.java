/*
 * Drives BarcodeReader under Robolectric with a shadowed camera. Each test binds a map of
 * JavaScript-side functions, builds a ReaderCallback binding and initialises the reader with
 * format names and a scan interval. Frames are 640x480 Y planes drawn from ZXing-encoded codes and
 * pushed through the camera's preview callback. frame then waits on the serial AsyncTask executor
 * and idles the main looper, so a decode result can reach the scanned list before the assertions
 * read it.
 */
package com.calsanor.barcodereader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.pelmeria.Runtime;
import com.pelmeria.gen.android.hardware.Camera_PictureCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class BarcodeReaderTest {

    /**
     * A valid EAN-13 value whose last digit is the check digit: the odd positions of 590123412345
     * sum to 17, the even ones to 22, and 17+3*22=83 needs 7 to reach 90.
     */
    private static final String EAN = "5901234123457";

    private final Camera camera = Camera.open();
    private final BarcodeReader reader = new BarcodeReader();
    private final List<String> scanned = new ArrayList<>();

    /** Sets the reader going as the app does: its callback is the binding, with a JavaScript side. */
    private void start(int scanInterval, String... formats) {
        // bindNext must come before the ReaderCallback is built, because Runtime.initInstance
        // gives its pending map to the next instance it is called for and then clears it. Each
        // result is logged as "FORMAT text", for example "QR_CODE hello".
        Runtime.bindNext(Collections.singletonMap("onScanResult",
                args -> scanned.add(((Result) args[0]).getBarcodeFormat() + " " + ((Result) args[0]).getText())));
        reader.setReaderCallback(new com.pelmeria.gen.com.calsanor.barcodereader.ReaderCallback());
        reader.initReader(camera, formats, scanInterval);
    }

    /** The Y plane of a 640x480 preview frame showing the code drawn by ZXing, upright or turned. */
    private static byte[] code(BarcodeFormat format, String text, boolean turned) throws Exception {
        // Width and height swap when turned, so the 480x640 code, read with its axes swapped
        // below, fills the 640x480 frame at a quarter turn.
        BitMatrix code = new MultiFormatWriter().encode(text, format, turned ? 480 : 640, turned ? 640 : 480);
        byte[] frame = new byte[640 * 480];
        for (int i = 0; i < frame.length; i++) {
            // Upright, index 645 reads get(5, 1), which is column 5 of row 1; turned, the same
            // index reads get(1, 5).
            boolean black = turned ? code.get(i / 640, i % 640) : code.get(i % 640, i / 640);
            frame[i] = black ? 0 : (byte) 255;
        }
        return frame;
    }

    /**
     * Hands a preview frame to the camera more than 0 ms after the last decode's start, and lets
     * its decode, if one starts, finish on its background thread and report on the main looper.
     */
    static void frame(Camera camera, byte[] frame) throws Exception {
        Thread.sleep(2);
        shadowOf(camera).invokePreviewCallback(frame);
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so once this task runs, every
        // task queued before it on that executor has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await();
        // Idling runs whatever the decode posted to the main thread, so its callback lands before
        // this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanReportsListedCodesUprightAndTurnedToJavaScript() throws Exception {
        start(0, "QR_CODE", "EAN_13");
        frame(camera, code(BarcodeFormat.QR_CODE, "hello", false));
        // An all-black frame holds no code and must add nothing.
        frame(camera, new byte[640 * 480]);
        byte[] top = code(BarcodeFormat.EAN_13, EAN, false);
        // Fast decoding reads a 1D code only near the frame's middle rows.
        Arrays.fill(top, 640 * 60, top.length, (byte) 255);
        // This top-only frame is expected to yield nothing, so the single EAN entry asserted below
        // has to come from the turned frame.
        frame(camera, top);
        frame(camera, code(BarcodeFormat.EAN_13, EAN, true));
        assertEquals(Arrays.asList("QR_CODE hello", "EAN_13 " + EAN), scanned);
    }

    @Test
    public void unlistedFormatIsNotReadAndUnknownNameThrows() throws Exception {
        start(0, "QR_CODE");
        frame(camera, code(BarcodeFormat.EAN_13, EAN, false));
        assertEquals(Collections.emptyList(), scanned);
        // "QR" is not a BarcodeFormat constant name.
        assertThrows(IllegalArgumentException.class, () -> start(0, "QR"));
    }

    @Test
    public void framesAreSkippedWhileDecodingAndWithinScanInterval() throws Exception {
        start(0, "QR_CODE");
        byte[] frame = code(BarcodeFormat.QR_CODE, "hello", false);
        // Calling the preview callback without frame's wait leaves this decode running when the
        // next frame arrives, so that frame is expected to be skipped.
        shadowOf(camera).invokePreviewCallback(frame);
        frame(camera, frame);
        // With a 60000 ms interval, the next frame arrives well inside a minute of the last
        // decode, so the list stays at one entry.
        start(60000, "QR_CODE");
        frame(camera, frame);
        assertEquals(Arrays.asList("QR_CODE hello"), scanned);
    }

    @Test
    public void stopSkipsFramesUntilResume() throws Exception {
        start(0, "QR_CODE");
        byte[] frame = code(BarcodeFormat.QR_CODE, "hello", false);
        reader.stop();
        frame(camera, frame);
        assertEquals(Collections.emptyList(), scanned);
        reader.resume();
        frame(camera, frame);
        assertEquals(Arrays.asList("QR_CODE hello"), scanned);
    }

    @Test
    public void takenPictureReachesJavaScript() {
        List<Object[]> taken = new ArrayList<>();
        Runtime.bindNext(Collections.singletonMap("onPictureTaken", taken::add));
        camera.takePicture(null, null, new Camera_PictureCallback());
        assertEquals(1, taken.size());
        // The data is expected to be an empty byte array, and the second argument the camera
        // itself.
        assertArrayEquals(new byte[0], (byte[]) taken.get(0)[0]);
        assertSame(camera, taken.get(0)[1]);
    }
}
