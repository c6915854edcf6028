// Stand-in for media3-transformer's export result (i1.y0_2): encoders used and the media duration.
package i1;

public final class y0_2 {
    /** Duration of the exported media in milliseconds, C.TIME_UNSET when unknown. */
    public final long a;
    /** Audio encoder used, null when the audio was not re-encoded. */
    public final String f;
    /** Video encoder used, null when the video was not re-encoded. */
    public final String m;

    y0_2(String videoEncoderName, String audioEncoderName, long durationMs) {
        this.m = videoEncoderName;
        this.f = audioEncoderName;
        this.a = durationMs;
    }
}
