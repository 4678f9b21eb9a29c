/*
 * Tests the headset-plug receiver and AudioMonitor against a fake microphone. Each read blocks on
 * a SynchronousQueue until the test hands over one 16-bit sample, which then fills the whole
 * buffer. Because put waits until the monitor's thread takes the value, feed can step the monitor
 * one frame at a time. stop keeps offering quiet frames until that thread ends, and Unity messages
 * are read back through AppTest.unity.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.misavo.cyclinglib.AppTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;
import java.util.concurrent.SynchronousQueue;

/** The headset receiver and the microphone monitor, fed PCM frames one at a time. */
public class HeadsetTest extends AppTest {
    /**
     * Capacity zero: every put waits for a matching take by the monitor's read.
     */
    final SynchronousQueue<Short> frames = new SynchronousQueue<>();

    @Before
    public void microphone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                short value;
                try {
                    // The monitor's thread blocks here until the test supplies a sample, so it
                    // never reads a frame the test did not give.
                    value = frames.take();
                } catch (InterruptedException e) {
                    // An interrupted read returns zero bytes instead of throwing.
                    return 0;
                }
                // Writes the sample low byte first into every two-byte slot; an odd trailing byte
                // is left as it was.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    data[i] = (byte) value;
                    data[i + 1] = (byte) (value >> 8);
                }
                // Reports the full requested size, even when an odd last byte was not written.
                return size;
            }
        });
    }

    @After
    public void stopMonitor() throws Exception {
        AudioMonitor monitor = api.headsetReceiver.monitor;
        if (monitor != null && monitor.isAlive()) {
            // running is cleared first so the loop exits as soon as stop unblocks its pending
            // read.
            monitor.running = false;
            stop(monitor);
        }
    }

    /**
     * Hands a frame of constant samples to the monitor and waits until it has been measured: the
     * next frame is taken then, at 57 dB, which neither fires nor re-arms.
     */
    void feed(int sample) throws InterruptedException {
        frames.put((short) sample);
        frames.put((short) 1000);
    }

    void stop(AudioMonitor monitor) throws InterruptedException {
        while (monitor.isAlive()) {
            // offer with a timeout rather than put, so the loop can re-check isAlive after the
            // thread has already left its read.
            frames.offer((short) 0, 10, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    void awaitRunning(AudioMonitor monitor) throws InterruptedException {
        // Polls for up to 500 × 10 ms = 5 s before the assertion fails.
        for (int i = 0; i < 500 && !monitor.running; i++) Thread.sleep(10);
        assertTrue(monitor.running);
    }

    void plug(Integer state) {
        Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
        // A null state sends the broadcast without the extra; the first test shows this produces
        // no Unity message.
        if (state != null) intent.putExtra("state", state);
        activity.sendBroadcast(intent);
        // The receiver runs on the main looper, so the broadcast is only handled once the looper
        // is idled.
        idle();
    }

    @Test
    public void plugStartsAMonitorAndUnplugStopsIt() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        plug(1);
        assertEquals(Arrays.asList("Data(Clone).OnHeadsetPlugged(true)"), unity());
        AudioMonitor monitor = api.headsetReceiver.monitor;
        awaitRunning(monitor);

        plug(0);
        // Index 1, because unity returns every message so far and the plug message stays at index
        // 0.
        assertEquals("Data(Clone).OnHeadsetPlugged(false)", unity().get(1));
        // Unplugging clears running at once, but the thread ends only after stop feeds it.
        assertFalse(monitor.running);
        stop(monitor);
        assertFalse(api.headsetReceiver.headsetPlugged);

        plug(null);
        assertEquals(2, unity().size());
    }

    @Test
    public void getHeadOnStatusAsksForMicrophoneAndRestartsTheMonitorWhilePlugged() throws Exception {
        // Without RECORD_AUDIO the call returns false, shows the explanation dialog and creates no
        // monitor.
        assertFalse(api.getHeadOnStatus("Data"));
        assertEquals("权限使用目的", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(api.headsetReceiver.monitor);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        plug(1);
        AudioMonitor old = api.headsetReceiver.monitor;
        awaitRunning(old);
        // While the headset is plugged, the call returns true and swaps in a new monitor, stopping
        // the old one.
        assertTrue(api.getHeadOnStatus("Data"));
        assertFalse(old.running);
        AudioMonitor fresh = api.headsetReceiver.monitor;
        assertNotSame(old, fresh);
        stop(old);
        awaitRunning(fresh);
    }

    @Test
    public void loudSoundReachesUnityOnceUntilQuietOrFiveSeconds() throws Exception {
        AudioMonitor silent = new AudioMonitor(activity);
        silent.start();
        // This monitor is started before RECORD_AUDIO is granted, and its thread ends at once.
        assertFalse(silent.isAlive());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        plug(1);
        awaitRunning(api.headsetReceiver.monitor);
        feed(10000);
        // The first loud frame gives one OnVolumeChanged message, at index 1 after the plug
        // message.
        assertTrue(unity().get(1).startsWith("Data(Clone).OnVolumeChanged(76.9"));
        feed(10000);
        // A second loud frame straight after is not reported.
        assertEquals(2, unity().size());
        // A quiet frame re-arms the report, so the next loud frame is sent.
        feed(100);
        feed(10000);
        assertEquals(3, unity().size());
        AudioMonitor monitor = api.headsetReceiver.monitor;
        monitor.lastLoudTime -= 5001; // five seconds since the last loud frame
        // Frames at 57 dB do not re-arm the report, so the next report can only come from the five
        // elapsed seconds.
        feed(1000);
        feed(10000);
        assertEquals(4, unity().size());
    }
}
