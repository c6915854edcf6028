// Stand-in for media3-transformer's default asset loader factory: where an export reads its input from.
package androidx.media3.transformer;

import android.content.Context;
import androidx.media3.common.util.BitmapLoader;
import androidx.media3.common.util.Clock;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import java.lang.reflect.Field;

public final class DefaultAssetLoaderFactory {
    final Context context;
    private final MediaSource.Factory mediaSourceFactory;

    /**
     * The decoder factory, clock and bitmap loader are ignored here; media3's factory builds its
     * asset loaders with them.
     */
    public DefaultAssetLoaderFactory(Context context, DefaultDecoderFactory decoderFactory, Clock clock,
            MediaSource.Factory mediaSourceFactory, BitmapLoader bitmapLoader) {
        this.context = context.getApplicationContext();
        this.mediaSourceFactory = mediaSourceFactory;
    }

    /**
     * The data source factory the media source factory reads media through. DefaultMediaSourceFactory keeps
     * it in a private field with no getter, so it is read from there; without a media source factory the
     * input is read the default way.
     */
    DataSource.Factory dataSourceFactory() throws ExportException {
        if (mediaSourceFactory == null) return new DefaultDataSource.Factory(context);
        try {
            Field field = DefaultMediaSourceFactory.class.getDeclaredField("dataSourceFactory");
            field.setAccessible(true);
            return (DataSource.Factory) field.get(mediaSourceFactory);
        } catch (ReflectiveOperationException | ClassCastException | IllegalArgumentException e) {
            throw new ExportException("cannot read through " + mediaSourceFactory.getClass().getName(), e,
                    ExportException.ERROR_CODE_UNSPECIFIED);
        }
    }
}
