/*
 * Tests FingerprintDevice against a recording sensor set as its jni, with a new device opened
 * before each test. The listener turns every callback into a line in callbacks, and any byte
 * payload into an entry in bytes. A test calls the device, takes the next callback with next(),
 * then polls the payload. enrol and download wrap the image upload with store, and the template
 * download, that most tests start from; sent frames are checked as hex from sensor.frames.
 */
package fingerprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.zcs.base.SmartPosJni;
import com.zcs.sdk.fingerprint.FingerprintListener;
import com.zcs.sdk.fingerprint.Result;
import com.zcs.sdk.util.StringUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FingerprintDeviceTest {
    /** The sensor, keeping each frame that it is sent. */
    private static class Sensor extends SmartPosJni {
        final List<String> frames = new ArrayList<>();

        /**
         * Synchronized because sends may come from the test's query thread as well as from the
         * driver's, while frames is a plain ArrayList.
         */
        @Override
        public synchronized int sdkFingerSend(byte[] frame, int length) {
            // Only the first length bytes of the buffer are the frame.
            frames.add(StringUtils.convertBytesToHex(Arrays.copyOf(frame, length)));
            return super.sdkFingerSend(frame, length);
        }

        /** Runs once, on the driver's thread, before the first image chunk's reply is taken. */
        Runnable beforeImageChunk;

        @Override
        public int sdkFingerRecv(byte[] buffer, int length, int timeoutMs) {
            // Taken into a local and cleared before it runs, so the image chunks after the first
            // pass straight through.
            Runnable hook = beforeImageChunk;
            if (hook != null && length == 2350) {
                beforeImageChunk = null;
                hook.run();
            }
            return super.sdkFingerRecv(buffer, length, timeoutMs);
        }
    }

    private final LinkedBlockingQueue<String> callbacks = new LinkedBlockingQueue<>();
    /**
     * Null payloads are queued as empty arrays, since a LinkedBlockingQueue refuses null.
     */
    private final LinkedBlockingQueue<byte[]> bytes = new LinkedBlockingQueue<>();
    private Sensor sensor;
    private FingerprintDevice device;

    @Before
    public void setUp() {
        sensor = new Sensor();
        // The sensor is set directly and the device is built with new, so each test gets its own
        // device and sensor rather than the getInstance singleton.
        FingerprintDevice.jni = sensor;
        device = new FingerprintDevice();
        device.setListener(new FingerprintListener() {
            public void onAuthenticationSucceeded(int fingerId, int score) {
                callbacks.add("succeeded " + fingerId + " " + score);
            }

            public void onAuthenticationFailed(int error) {
                callbacks.add("failed " + error);
            }

            public void onEnrollmentProgress(int fingerId, int remaining, int error) {
                callbacks.add("progress " + fingerId + " " + remaining + " " + error);
            }

            public void onGetImageFeature(int error, byte[] feature) {
                bytes.add(feature == null ? new byte[0] : feature);
                callbacks.add("feature " + error);
            }

            public void onGetImageComplete(int error, byte[] image) {
                bytes.add(image == null ? new byte[0] : image);
                callbacks.add("image " + error);
            }

            public void onGetImageISOFeature(int error, byte[] feature) {
                bytes.add(feature == null ? new byte[0] : feature);
                callbacks.add("iso " + error);
            }
        });
        device.openDevice();
    }

    private String next() throws InterruptedException {
        // Waits up to 10 s and fails instead of returning null.
        String callback = callbacks.poll(10, TimeUnit.SECONDS);
        if (callback == null) {
            throw new AssertionError("no callback");
        }
        return callback;
    }

    /** Enrols the finger for slot index into the sensor and gives the image uploaded. */
    private byte[] enrol(int index) throws InterruptedException {
        device.clearTemplate(index);
        assertEquals("image 0", next());
        // The listener queues the image before the callback line, so once next() has returned the
        // image is already there to poll.
        byte[] image = bytes.poll();
        device.storeTemplate(index, 1, index);
        assertEquals("progress " + index + " 2 0", next());
        return image;
    }

    private byte[] download(int index) throws InterruptedException {
        device.downloadTemplate(index);
        assertEquals("feature 0", next());
        return bytes.poll();
    }

    @Test
    public void openAndCloseTheReader() {
        // Clearing instance lets getInstance build it here; the second call returns the same
        // device and keeps the first jni, so later calls may pass null.
        FingerprintDevice.instance = null;
        SmartPosJni jni = new SmartPosJni();
        assertSame(FingerprintDevice.getInstance(jni), FingerprintDevice.getInstance(new SmartPosJni()));
        assertSame(jni, FingerprintDevice.jni);
        assertEquals(0, FingerprintDevice.getInstance(null).openDevice());
        assertEquals(0, FingerprintDevice.getInstance(null).queryState().error);
        assertEquals(0, FingerprintDevice.getInstance(null).closeDevice());
        assertEquals(-1, FingerprintDevice.getInstance(null).queryState().error);
    }

    @Test
    public void enrolUploadsTheFortyChunksInOrderThenStores() throws InterruptedException {
        byte[] image = enrol(3);
        // 40 chunks of 2304 bytes, 92160 in all, which must equal that many bytes drawn from a
        // Random seeded with 15.
        byte[] expected = new byte[40 * 2304];
        new Random(15).nextBytes(expected);
        assertArrayEquals(expected, image);
        // The slot is sent times five; the length counts content and checksum, the checksum sums them.
        assertEquals(42, sensor.frames.size());
        assertEquals("ef01ffffffff01000571000f0086", sensor.frames.get(0));
        assertEquals("ef01ffffffff0100050a0427003b", sensor.frames.get(40));
        assertEquals("ef01ffffffff010006730f0103008d", sensor.frames.get(41));
    }

    @Test
    public void aQueryDuringTheImageUploadWaitsForIt() throws InterruptedException {
        Result[] state = new Result[1];
        Thread query = new Thread(() -> state[0] = device.queryState());
        // The join is bounded to 300 ms because the hook holds the driver's thread; a query that
        // waits for the upload would otherwise never be let through.
        sensor.beforeImageChunk = () -> {
            query.start();
            try {
                query.join(300);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        };
        device.clearTemplate(3);
        assertEquals("image 0", next());
        byte[] expected = new byte[40 * 2304];
        new Random(15).nextBytes(expected);
        assertArrayEquals(expected, bytes.poll());
        // Joined only after the upload is done, and by then the query must have succeeded.
        query.join();
        assertEquals(0, state[0].error);
    }

    @Test
    public void verifyFindsOnlyAFilledSlot() throws InterruptedException {
        enrol(2);
        device.searchTemplate(7, 2);
        // The first argument comes back as fingerId, with score 10; a search of the empty slot 4
        // fails with error 9.
        assertEquals("succeeded 7 10", next());
        device.searchTemplate(7, 4);
        assertEquals("failed 9", next());
    }

    @Test
    public void queriesCountIndexStateAndSlots() throws InterruptedException {
        assertEquals(0, device.queryTemplateCount().arg1);
        enrol(1);
        enrol(3);
        assertEquals(2, device.queryTemplateCount().arg1);
        assertEquals("ef01ffffffff01000376007a", sensor.frames.get(sensor.frames.size() - 1));
        // Slots 1 and 3 show as indexes 5 and 15, five times the slot, so index 15 is found and
        // index 3 gives error 9.
        assertEquals(0, device.queryTemplateIndex(15).error);
        assertEquals(9, device.queryTemplateIndex(3).error);
        assertEquals(0, device.queryState().error);
        Result capture = device.captureImage();
        assertEquals(0, capture.error);
        assertEquals(Arrays.asList(5, 15), capture.indexes);

        List<Integer> slots = new ArrayList<>();
        // Indexes 0, 5, …, 60 make thirteen in all. 5 and 15 are already filled, and each of the
        // other eleven gets a one-byte upload whose callback is discarded.
        for (int slot = 0; slot < 64; slot += 5) {
            slots.add(slot);
            if (slot != 5 && slot != 15) {
                device.sendUploadTemplate(new byte[]{(byte) slot});
                next();
            }
        }
        // A full table: its checksum's high byte must not be read as slots.
        assertEquals(slots, device.captureImage().indexes);
    }

    @Test
    public void templatesOutGiveTheStoredTemplate() throws InterruptedException {
        enrol(2);
        byte[] template = download(2);
        // A stored template downloads as 32 bytes, and the ISO download gives the same bytes.
        assertEquals(32, template.length);
        device.downloadISOFeature(2);
        assertEquals("iso 0", next());
        assertArrayEquals(template, bytes.poll());
        device.downloadTemplate(4);
        // An empty slot gives error 9 and a null feature, which is queued as an empty array.
        assertEquals("feature 9", next());
        assertArrayEquals(new byte[0], bytes.poll());
    }

    @Test
    public void templatesInSendACommandAndADataFrame() throws InterruptedException {
        enrol(0);
        byte[] template = download(0);
        // Each send answers through onAuthenticationSucceeded with its own fingerId and score; an
        // unknown one-byte template fails with 9.
        device.sendMatchTemplate(template);
        assertEquals("succeeded 0 1", next());
        device.sendVerifyTemplate(template);
        assertEquals("succeeded -1 0", next());
        device.sendUploadTemplate(template);
        assertEquals("succeeded 5 2", next());
        device.sendEnrollTemplate(new byte[]{1, 2, 3});
        assertEquals("succeeded -1 10", next());
        assertEquals("ef01ffffffff010003640068", sensor.frames.get(sensor.frames.size() - 2));
        assertEquals("ef01ffffffff010005010203000c", sensor.frames.get(sensor.frames.size() - 1));
        device.sendMatchTemplate(new byte[]{9});
        assertEquals("failed 9", next());
    }

    @Test
    public void deleteEmptiesTheSlot() throws InterruptedException {
        enrol(1);
        enrol(2);
        device.deleteTemplate(1);
        assertEquals("succeeded 5 1", next());
        device.searchTemplate(1, 1);
        assertEquals("failed 9", next());
    }

    @Test
    public void aReceiveThatFailsGivesError25() throws InterruptedException {
        device.closeDevice();
        // With the device closed the receive fails, so the call gives error 25 with no data, and
        // the listener also hears it as image 25.
        Result result = FingerprintDevice.dispatchSend(device, new String[]{"ef01ffffffff0100050a04000014"}, 1);
        assertEquals(25, result.error);
        assertNull(result.data);
        assertEquals("image 25", next());
    }
}
