// Stand-in for media3-transformer's default decoder factory. A remux decodes nothing, so it only has
// to exist for the asset loader factory.
package androidx.media3.transformer;

import android.content.Context;

public final class DefaultDecoderFactory {
    private DefaultDecoderFactory() {}

    public static final class Builder {
        /**
         * The context is ignored here; media3's builder keeps it for creating decoders.
         */
        public Builder(Context context) {}

        public DefaultDecoderFactory build() {
            return new DefaultDecoderFactory();
        }
    }
}
