// Stand-in for media3-transformer's default asset loader factory (i1.p_2): where an export reads its input from.
package i1;

import android.content.Context;
import androidx.media3.common.util.BitmapLoader;
import androidx.media3.common.util.Clock;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import java.lang.reflect.Field;

public final class p_2 {
    final Context context;
    private final MediaSource.Factory mediaSourceFactory;

    public p_2(Context context, t_2 decoderFactory, Clock clock,
            MediaSource.Factory mediaSourceFactory, BitmapLoader bitmapLoader) {
        this.context = context.getApplicationContext();
        this.mediaSourceFactory = mediaSourceFactory;
    }

    /**
     * The data source factory the media source factory reads media through. DefaultMediaSourceFactory keeps
     * it in a private field with no getter, so it is read from there; without a media source factory the
     * input is read the default way.
     */
    DataSource.Factory dataSourceFactory() throws x0_2 {
        if (mediaSourceFactory == null) return new DefaultDataSource.Factory(context);
        try {
            Field field = DefaultMediaSourceFactory.class.getDeclaredField("dataSourceFactory");
            field.setAccessible(true);
            return (DataSource.Factory) field.get(mediaSourceFactory);
        } catch (ReflectiveOperationException | ClassCastException | IllegalArgumentException e) {
            throw new x0_2("cannot read through " + mediaSourceFactory.getClass().getName(), e,
                    x0_2.ERROR_CODE_UNSPECIFIED);
        }
    }
}
