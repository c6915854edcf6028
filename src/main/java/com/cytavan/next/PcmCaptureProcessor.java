/*
 * Holds one capture session in static state shared by every processor instance and guarded by the
 * class lock. CapturingAudioSink drives it: resetCapture runs when a sink is built, setClockOffset
 * stores the stream offset, the first handleBuffer after idle fixes the start time, and flush
 * stops capture. Each processor instance keeps its own downmix and decimation state and hands
 * finished 16 kHz samples to appendToRing, which writes only while capture runs. extractSegment
 * copies the most recent samples into a WAV byte array with an end timestamp.
 */
package com.cytavan.next;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;

import androidx.media3.exoplayer.audio.ForwardingAudioSink;
import androidx.media3.exoplayer.audio.AudioSink;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Taps the decoded PCM ahead of the audio sink. Each buffer passes through
 * unchanged, while a mono, 16 kHz copy goes into a ring buffer holding the
 * last 20 seconds, from which recent audio can be cut out as a WAV segment.
 *
 * Time stamps are derived by counting consumed input frames
 * (start + frames / sample rate).
 */
final class PcmCaptureProcessor extends BaseAudioProcessor {
    static final class CapturedSegment {
        final byte[] data;
        final double timestampSeconds;
        final double durationSeconds;

        CapturedSegment(byte[] data, double timestampSeconds, double durationSeconds) {
            this.data = data;
            this.timestampSeconds = timestampSeconds;
            this.durationSeconds = durationSeconds;
        }
    }

    // Logs when capture starts.
    static boolean verbose = true;

    private static final double SAMPLE_RATE = 16_000;
    /**
     * 20 × 16,000 = 320,000 samples, so the ring holds 640,000 bytes of 16-bit data.
     */
    private static final int RING_CAPACITY = (int) (20 * SAMPLE_RATE);
    private static final short[] ringBuffer = new short[RING_CAPACITY];
    /**
     * The next slot to write, wrapping to 0 at capacity. Neither start nor reset moves it; zeroing
     * filledCount is what hides older samples.
     */
    private static int writeIndex;
    private static int filledCount;
    /**
     * Counted at the source rate, not at 16 kHz. At 48 kHz, 48,000 consumed frames move the
     * timestamp 1,000,000 µs past startUs.
     */
    private static long consumedFrames;
    private static long startUs;
    private static long timestampMicros;
    private static boolean idle = true;
    private static long clockOffsetUs;

    /**
     * Only the first call after idle acts, so later buffers cannot move the start. For example,
     * presentation 5,000,000 µs with offset 1,000,000 gives startUs 4,000,000; negative results
     * clamp to 0.
     */
    static synchronized void startCapture(long presentationUs) {
        if (!idle) {
            return;
        }
        idle = false;
        startUs = Math.max(0, presentationUs - clockOffsetUs);
        consumedFrames = 0;
        // The ring contents stay, but the fill count drops to 0, so a segment never spans two
        // capture sessions.
        filledCount = 0;
        if (verbose) {
            Log.i("CytavanPlayer", "audio heard from " + startUs / 1000L + "");
        }
    }

    // Clears capture state and the clock offset for a newly built sink.
    static synchronized void resetCapture() {
        idle = true;
        filledCount = 0;
        clockOffsetUs = 0;
    }

    /**
     * Asks for round(preSeconds × 16,000) samples, capped by what is filled. preSeconds 5 asks for
     * 80,000; with 30,000 filled and minSeconds 3, 30,000 < 48,000, so the result is null.
     */
    static synchronized CapturedSegment extractSegment(double preSeconds, double minSeconds) {
        int requested = Math.min(filledCount, (int) Math.round(preSeconds * SAMPLE_RATE));
        if (requested < minSeconds * SAMPLE_RATE) {
            return null;
        }
        byte[] wav = buildWavHeader(requested);
        // Steps back from the write position, adding the length to keep the value non-negative.
        // writeIndex 100 and requested 300 give (100 − 300 + 320,000) % 320,000 = 319,800.
        int oldest = (writeIndex - requested + ringBuffer.length) % ringBuffer.length;
        for (int i = 0; i < requested; i++) {
            short sample = ringBuffer[(oldest + i) % ringBuffer.length];
            // Low byte first, then high byte, written after the 44-byte header offset.
            wav[44 + i * 2] = (byte) sample;
            wav[44 + i * 2 + 1] = (byte) (sample >> 8);
        }
        // The timestamp is the end of the newest appended audio, not the start of the segment.
        return new CapturedSegment(wav, timestampMicros / 1_000_000.0, requested / SAMPLE_RATE);
    }

    /**
     * Leaves the fill count alone, so audio captured before a flush can still be extracted until
     * the next start.
     */
    static synchronized void stopCapture() {
        idle = true;
    }

    // The sink's stream offset, subtracted from the presentation time when capture starts.
    static synchronized void setClockOffset(long newOffsetUs) {
        clockOffsetUs = newOffsetUs;
    }

    // 16-bit mono PCM at 16 kHz: header followed by room for the samples.
    static byte[] buildWavHeader(int sampleCount) {
        int dataSize = sampleCount * 2;
        ByteBuffer buf = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        buf.put(new byte[]{}).putInt(36 + dataSize).put(new byte[]{});
        buf.put(new byte[]{}).putInt(16).putShort((short) 1).putShort((short) 1);
        buf.putInt((int) SAMPLE_RATE).putInt((int) SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        buf.put(new byte[]{}).putInt(dataSize);
        return buf.array();
    }

    /**
     * frames are the 16 kHz samples kept, and inputFrames are the source frames consumed; they
     * differ because of decimation.
     */
    private static synchronized void appendToRing(short[] samples, int frames, int inputFrames, int rate) {
        if (idle || rate <= 0) {
            return;
        }
        consumedFrames += inputFrames;
        for (int i = 0; i < frames; i++) {
            ringBuffer[writeIndex] = samples[i];
            writeIndex = (writeIndex + 1) % ringBuffer.length;
        }
        filledCount = Math.min(ringBuffer.length, filledCount + frames);
        // Integer microseconds. 44,100 frames at 44,100 Hz add exactly 1,000,000.
        timestampMicros = startUs + consumedFrames * 1_000_000L / rate;
    }

    private int channelCount;
    private int sampleRate;
    private long resamplePhase;
    private long tally;
    private int tallyCount;
    private short[] downsampled = new short[4096];

    // Averages each input frame's channels to mono and decimates to 16 kHz
    // into the ring; the buffer itself is passed on unchanged.
    @Override
    public void queueInput(ByteBuffer inputBuffer) {
        int remaining = inputBuffer.remaining();
        if (remaining == 0) {
            return;
        }
        // Media3 hands PCM in native byte order. The duplicate leaves the input position intact
        // for the passthrough copy below.
        ByteBuffer input = inputBuffer.duplicate().order(ByteOrder.nativeOrder());
        int frameBytes = channelCount * 2;
        int outCount = 0;
        int inFrames = 0;
        while (input.remaining() >= frameBytes) {
            long sum = 0;
            for (int c = 0; c < channelCount; c++) {
                sum += input.getShort();
            }
            inFrames++;
            // Integer division truncates toward zero. A stereo frame (3, −2) gives a mono value of
            // 0.
            tally += sum / channelCount;
            tallyCount++;
            // A fractional-step counter. At 48 kHz each frame adds 16,000, so every third frame
            // crosses 48,000 and emits the average of three frames. At 44.1 kHz, outputs average
            // two or three frames. The phase and tally carry across buffers.
            resamplePhase += (long) SAMPLE_RATE;
            if (resamplePhase >= sampleRate) {
                resamplePhase -= sampleRate;
                if (outCount == downsampled.length) {
                    downsampled = Arrays.copyOf(downsampled, downsampled.length * 2);
                }
                downsampled[outCount++] = (short) (tally / tallyCount);
                tally = 0;
                tallyCount = 0;
            }
        }
        // Called even when no sample was emitted, so consumedFrames and the timestamp still
        // advance.
        appendToRing(downsampled, outCount, inFrames, sampleRate);

        ByteBuffer output = replaceOutputBuffer(remaining);
        output.put(inputBuffer);
        ((Buffer) output).flip();
    }

    @Override
    protected AudioProcessor.AudioFormat onConfigure(AudioProcessor.AudioFormat audioFormat) {
        // Only 16-bit PCM is read; anything else is refused rather than
        // misinterpreting samples.
        if (audioFormat.encoding != C.ENCODING_PCM_16BIT || audioFormat.channelCount <= 0 || audioFormat.sampleRate <= 0) {
            return AudioProcessor.AudioFormat.NOT_SET;
        }
        channelCount = audioFormat.channelCount;
        sampleRate = audioFormat.sampleRate;
        return audioFormat;
    }

    @Override
    protected void onFlush() {
        // Drops any partial average so audio from before the flush is not blended into the first
        // output after it. The ring is left untouched.
        resamplePhase = 0;
        tally = 0;
        tallyCount = 0;
    }

    @Override
    protected void onReset() {
        onFlush();
    }

    static final class CapturingAudioSink extends ForwardingAudioSink {
        CapturingAudioSink(AudioSink delegate) {
            super(delegate);
        }

        @Override
        public boolean handleBuffer(ByteBuffer buffer, long presentationUs, int encodedAccessUnitCount)
                throws AudioSink.InitializationException, AudioSink.WriteException {
            // Called before delegating, so capture is running before the buffer is passed on.
            // After the first call, later calls return immediately.
            startCapture(presentationUs);
            return super.handleBuffer(buffer, presentationUs, encodedAccessUnitCount);
        }

        @Override
        public void flush() {
            stopCapture();
            super.flush();
        }

        @Override
        public void setOutputStreamOffsetUs(long offsetUs) {
            // The offset affects only the next startCapture, not a session already running.
            setClockOffset(offsetUs);
            super.setOutputStreamOffsetUs(offsetUs);
        }
    }

}
