// Stand-in for media3-transformer's composition (i1.m_2): what an export was made from, handed to the listener.
package i1;

import androidx.media3.common.MediaItem;

public final class m_2 {
    final MediaItem item;

    m_2(MediaItem item) {
        this.item = item;
    }
}
