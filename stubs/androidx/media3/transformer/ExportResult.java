// Stand-in for media3-transformer's export result: encoders used and the media duration.
package androidx.media3.transformer;

public final class ExportResult {
    /** Duration of the exported media in milliseconds, C.TIME_UNSET when unknown. */
    public final long durationMs;
    /** Audio encoder used, null when the audio was not re-encoded. */
    public final String audioEncoderName;
    /** Video encoder used, null when the video was not re-encoded. */
    public final String videoEncoderName;

    /**
     * This has only three fields; media3's result also carries sizes and bitrates.
     */
    ExportResult(String videoEncoderName, String audioEncoderName, long durationMs) {
        this.videoEncoderName = videoEncoderName;
        this.audioEncoderName = audioEncoderName;
        this.durationMs = durationMs;
    }
}
