// Stand-in for media3-transformer's in-app MP4 muxer. The stand-in remuxer keeps the downloaded
// container as it is, so the muxer has nothing of its own to do; only its factory is handed to the builder.
package androidx.media3.transformer;

public final class InAppMp4Muxer {
    private InAppMp4Muxer() {}

    public static final class Factory {
        /**
         * Nothing can be configured and there is no create method here, unlike media3's factory.
         */
        public Factory() {}
    }
}
