// Stand-in for media3-transformer's progress holder: where a progress poll leaves the percentage.
package androidx.media3.transformer;

public final class ProgressHolder {
    /** Progress in percent, 0 to 100, set by a poll that reports it available. */
    public int progress;
}
