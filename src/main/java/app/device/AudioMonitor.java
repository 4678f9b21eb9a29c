/*
 * Listens to the microphone on a background thread and reports loud sounds to the Unity object
 * "Data(Clone)" through OnVolumeChanged. The constructor builds the AudioRecord and turns on the
 * platform gain, noise and echo effects. start() then runs the read loop in run(). Each frame
 * becomes a mean-square level in decibels. A peak over 70 dB fires once, and the monitor stays
 * disarmed until the level drops under 50 dB or 5 s pass. Clearing running from another thread
 * ends the loop, after which the recorder is stopped and released.
 */
package app.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

import androidx.core.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class AudioMonitor extends Thread {
    public AudioRecord recorder;
    public int bufferSize;
    public volatile boolean running = false;
    public boolean armed = true; // 防抖控制
    public long lastLoudTime = 0;

    public AudioMonitor(Context context) {
        // This is the minimum buffer for 44100 Hz mono 16-bit PCM. It only sizes the AudioRecord,
        // because run() replaces it.
        bufferSize = AudioRecord.getMinBufferSize(44100, 
                AudioFormat.CHANNEL_CONFIGURATION_MONO, 
                AudioFormat.ENCODING_PCM_16BIT);
        // Without RECORD_AUDIO the recorder stays null, and start() then does nothing.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        recorder = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                44100,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize);

        if (AutomaticGainControl.isAvailable()) {
            AutomaticGainControl.create(recorder.getAudioSessionId()).setEnabled(true);
        }
        if (NoiseSuppressor.isAvailable()) {
            NoiseSuppressor.create(recorder.getAudioSessionId()).setEnabled(true);
        }
        if (AcousticEchoCanceler.isAvailable()) {
            AcousticEchoCanceler.create(recorder.getAudioSessionId()).setEnabled(true);
        }
    }

    @Override
    public void start() {
        if (recorder == null) return;
        if (!running) {
            super.start();
        }
    }

    @Override
    public void run() {
        super.run();
        recorder.startRecording();
        // Each read fills 1764 bytes, which hold 882 16-bit samples.
        bufferSize = 1764;
        byte[] buffer = new byte[bufferSize];
        running = true;

        float amplitude;
        while (running) {
            long now = System.currentTimeMillis();
            
            // 自动重置防抖
            if (!armed && lastLoudTime > 0 && now - lastLoudTime > 5000) {
                armed = true;
            }

            int read = recorder.read(buffer, 0, bufferSize);
            short[] shorts = new short[buffer.length / 2];
            // The whole buffer is decoded little-endian, whatever count read returned.
            ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);

            long vol = 0L;
            for (int i = 0; i < shorts.length; i++) {
                // Each square is at most 32768², which still fits in an int before it is added to
                // the long sum.
                vol += shorts[i] * shorts[i];
            }

            // A zero read is replaced by 10000 to avoid dividing by zero. Quiet frames are skipped
            // while armed; otherwise they go on to re-arm below. A negative read gives a negative
            // amplitude, whose NaN level fires nothing.
            if (read == 0) read = 10000;
            amplitude = vol / (float) read;
            // An amplitude of 200 is about 23 dB, far below either threshold.
            if (amplitude <= 200F && armed) continue;

            // For example, a mean square of 2e7 gives about 73 dB and fires while armed, while
            // exactly 1e7 gives 70 dB and does not.
            double db = 10.0 * Math.log10(amplitude);
            if (db > 70 && armed) {  // 音量阈值为70分贝
                lastLoudTime = System.currentTimeMillis();
                armed = false;
                UnityPlayer.UnitySendMessage("Data(Clone)", "OnVolumeChanged", String.valueOf(db));
            } else if(db < 50 && !armed) // 音量低于50分贝恢复armed
                armed = true;
        }
        recorder.stop();
        recorder.release();
    }
}
