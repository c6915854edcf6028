package com.cytavan.next;

import L.p_2;
import L.r_2;

import android.os.SystemClock;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AudioStats {
    // Read when the renderers factory builds its audio sink.
    public static volatile boolean passthroughEnabled;

    static volatile long lastBufferTime;
    static volatile long lastSignalTime;
    static volatile boolean pcmActive;
    static volatile String encoding = "";

    static final class SignalProbeProcessor extends r_2 {
        private int encodingType = 0;

        @Override
        public void e(ByteBuffer inputBuffer) {
            int remaining = inputBuffer.remaining();
            if (remaining == 0) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            lastBufferTime = now;
            float threshold = encodingType == 4
                    ? peakFloat(inputBuffer) > 9.155553e-05F ? 1f : 0f
                    : peakPcm16(inputBuffer) > 3 ? 1f : 0f;
            if (threshold > 0f) {
                lastSignalTime = now;
            }
            ByteBuffer output = l(remaining);
            output.put(inputBuffer);
            ((Buffer) output).flip();
        }

        @Override
        protected p_2.a_2 h(p_2.a_2 audioFormat) {
            encodingType = audioFormat.c;
            encoding = "pcm" + audioFormat.c;
            if (audioFormat.c == 2
                    || audioFormat.c == 4) {
                pcmActive = true;
                return audioFormat;
            }
            pcmActive = false;
            return p_2.a_2.e;
        }
    }

    static int peakPcm16(ByteBuffer inputBuffer) {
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

    static p_2[] createAudioProcessors() {
        return new p_2[]{new SignalProbeProcessor(), new PcmCaptureProcessor()};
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
