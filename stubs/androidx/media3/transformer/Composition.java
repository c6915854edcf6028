// Stand-in for media3-transformer's composition: what an export was made from, handed to the listener.
package androidx.media3.transformer;

import androidx.media3.common.MediaItem;

public final class Composition {
    /**
     * This holds one media item, where media3's Composition holds sequences of edited items.
     */
    final MediaItem item;

    Composition(MediaItem item) {
        this.item = item;
    }
}
