// Stand-in for media3-transformer's in-app MP4 muxer (i1.I0_2). The stand-in remuxer keeps the downloaded
// container as it is, so the muxer has nothing of its own to do; only its factory is handed to the builder.
package i1;

public final class I0_2 {
    private I0_2() {}

    public static final class b_2 {
        public b_2() {}
    }
}
