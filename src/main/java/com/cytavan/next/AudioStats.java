/*
 * Tracks whether decoded audio is arriving and whether it carries signal, and reports both as a
 * JSON string. SignalProbeProcessor runs in the sink's processor chain: each non-empty buffer
 * stamps lastBufferTime, a buffer whose peak exceeds a threshold also stamps lastSignalTime, and
 * the audio is copied through unchanged. Its onConfigure publishes the encoding and whether it is
 * one of the two PCM encodings the probe can read. describeState reads these shared volatile
 * statics, and resetTimestamps clears the times when a sink is built.
 */
package com.cytavan.next;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;

import android.os.SystemClock;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AudioStats {
    // Read when the renderers factory builds its audio sink.
    public static volatile boolean passthroughEnabled;

    /**
     * Milliseconds of SystemClock.elapsedRealtime. A value of 0 means nothing has been seen since
     * the last reset, and describeState reports that as -1 rather than as a huge age.
     */
    static volatile long lastBufferTime;
    static volatile long lastSignalTime;
    static volatile boolean pcmActive;
    static volatile String encoding = "";

    static final class SignalProbeProcessor extends BaseAudioProcessor {
        private int encodingType = 0;

        @Override
        public void queueInput(ByteBuffer inputBuffer) {
            int remaining = inputBuffer.remaining();
            if (remaining == 0) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            lastBufferTime = now;
            // Float samples are compared by absolute peak against a fixed threshold. Any other
            // accepted encoding is read as 16-bit samples, so a peak of 4 counts as signal and a
            // peak of 3 does not.
            boolean hasSignal = encodingType == C.ENCODING_PCM_FLOAT
                    ? peakFloat(inputBuffer) > 9.155553e-05F
                    : peakPcm16(inputBuffer) > 3;
            if (hasSignal) {
                lastSignalTime = now;
            }
            ByteBuffer output = replaceOutputBuffer(remaining);
            output.put(inputBuffer);
            ((Buffer) output).flip();
        }

        @Override
        protected AudioProcessor.AudioFormat onConfigure(AudioProcessor.AudioFormat audioFormat) {
            encodingType = audioFormat.encoding;
            encoding = "pcm" + audioFormat.encoding;
            // Returning NOT_SET makes the processor inactive, so the sink bypasses it and
            // queueInput never sees an encoding it cannot read.
            if (audioFormat.encoding == C.ENCODING_PCM_16BIT
                    || audioFormat.encoding == C.ENCODING_PCM_FLOAT) {
                pcmActive = true;
                return audioFormat;
            }
            pcmActive = false;
            return AudioProcessor.AudioFormat.NOT_SET;
        }
    }

    static int peakPcm16(ByteBuffer inputBuffer) {
        // The duplicate has its own position, so scanning leaves the input intact for the copy in
        // queueInput. For example, samples -5 and 2 give a peak of 5.
        ByteBuffer input = inputBuffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int peak = 0;
        while (input.remaining() >= 2) {
            peak = Math.max(peak, Math.abs(input.getShort()));
        }
        return peak;
    }

    static float peakFloat(ByteBuffer inputBuffer) {
        ByteBuffer input = inputBuffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        float peak = 0;
        while (input.remaining() >= 4) {
            float magnitude = Math.abs(input.getFloat());
            if (magnitude > peak) {
                peak = magnitude;
            }
        }
        return peak;
    }

    static AudioProcessor[] createAudioProcessors() {
        return new AudioProcessor[]{new SignalProbeProcessor(), new PcmCaptureProcessor()};
    }

    static void resetTimestamps() {
        lastBufferTime = 0;
        lastSignalTime = 0;
    }

    static String describeState() {
        long now = SystemClock.elapsedRealtime();
        try {
            return new JSONObject()
                    .put("", lastBufferTime == 0 ? -1 : now - lastBufferTime)
                    .put("", lastSignalTime == 0 ? -1 : now - lastSignalTime)
                    .put("pcm", pcmActive)
                    .put("encoding", encoding)
                    .toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

}
