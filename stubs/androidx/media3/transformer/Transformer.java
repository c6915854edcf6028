// Stand-in for media3-transformer's Transformer, as a plain remuxer: start reads the item's media
// through the data source factory of the asset loader factory's media source factory (for a download, the
// cache) and writes it to the output path in the container it already has; an HLS item's segments, of the
// variant its stream keys select, are written one after the other. It reports progress through a progress
// holder, and calls its listeners on the looper start was called from, with a result (no encoders, as nothing
// is re-encoded; the media duration) or an export exception. Cancel stops it and removes the partial output.
package androidx.media3.transformer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.util.Clock;
import androidx.media3.common.util.UriUtil;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.datasource.DataSourceInputStream;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.MetadataRetriever;
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParser;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

public final class Transformer {
    public static final int PROGRESS_STATE_NOT_STARTED = 0;
    public static final int PROGRESS_STATE_WAITING_FOR_AVAILABILITY = 1;
    public static final int PROGRESS_STATE_AVAILABLE = 2;
    public static final int PROGRESS_STATE_UNAVAILABLE = 3;

    /** Told how an export ended. */
    public interface Listener {
        /**
         * Only completion and error are reported here; media3's listener also has
         * onFallbackApplied.
         */
        default void onCompleted(Composition composition, ExportResult exportResult) {}

        default void onError(Composition composition, ExportResult exportResult, ExportException exportException) {}
    }

    public static final class Builder {
        private final Context context;
        private final List<Listener> listeners = new ArrayList<>();
        private DefaultAssetLoaderFactory assetLoaderFactory;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        /** The muxer factory; the remux keeps the input's container, so there is nothing to configure. */
        public Builder setMuxerFactory(InAppMp4Muxer.Factory muxerFactory) {
            // The factory is dropped here, while media3's Transformer writes its output through
            // the muxer that factory creates.
            return this;
        }

        public Builder setAssetLoaderFactory(DefaultAssetLoaderFactory assetLoaderFactory) {
            this.assetLoaderFactory = assetLoaderFactory;
            return this;
        }

        public Builder addListener(Listener listener) {
            listeners.add(listener);
            return this;
        }

        public Transformer build() {
            DefaultAssetLoaderFactory loader = assetLoaderFactory != null
                    ? assetLoaderFactory : new DefaultAssetLoaderFactory(context, null, Clock.DEFAULT, null, null);
            return new Transformer(loader, new ArrayList<>(listeners));
        }
    }

    /** One running export. progress: -1 not yet known, -2 cannot be known, else percent. */
    private final class Job implements Runnable {
        final MediaItem item;
        final File out;
        final Handler handler;
        volatile boolean cancelled;
        volatile int progress = -1;

        Job(MediaItem item, File out, Handler handler) {
            this.item = item;
            this.out = out;
            this.handler = handler;
        }

        @Override
        public void run() {
            Composition composition = new Composition(item);
            try {
                long durationMs = remux(this);
                finish(this, l -> l.onCompleted(composition, new ExportResult(null, null, durationMs)));
            } catch (CancellationException stopped) {
                out.delete();
            } catch (ExportException e) {
                out.delete();
                finish(this, l -> l.onError(composition, new ExportResult(null, null, C.TIME_UNSET), e));
            } catch (IOException e) {
                out.delete();
                int code = e instanceof DataSourceException
                        ? ((DataSourceException) e).reason : ExportException.ERROR_CODE_IO_UNSPECIFIED;
                ExportException failure = new ExportException("reading the input failed", e, code);
                finish(this, l -> l.onError(composition, new ExportResult(null, null, C.TIME_UNSET), failure));
            } catch (RuntimeException e) {
                out.delete();
                ExportException failure = new ExportException("export failed", e, ExportException.ERROR_CODE_UNSPECIFIED);
                finish(this, l -> l.onError(composition, new ExportResult(null, null, C.TIME_UNSET), failure));
            }
        }
    }

    private interface Call {
        void to(Listener listener);
    }

    private final DefaultAssetLoaderFactory assetLoaderFactory;
    private final List<Listener> listeners;
    private volatile Job job;

    private Transformer(DefaultAssetLoaderFactory assetLoaderFactory, List<Listener> listeners) {
        this.assetLoaderFactory = assetLoaderFactory;
        this.listeners = listeners;
    }

    /** Starts exporting {@code item} to {@code path}; the listeners are called on this thread's looper. */
    public void start(MediaItem item, String path) {
        Looper looper = Looper.myLooper();
        if (looper == null) throw new IllegalStateException("start must be called on a looper thread");
        if (job != null) throw new IllegalStateException("There is already an export in progress.");
        Job j = new Job(item, new File(path), new Handler(looper));
        job = j;
        new Thread(j, "transformer-remux").start();
    }

    /** Fills {@code holder} with the progress when it is known; returns the progress state. */
    public int getProgress(ProgressHolder holder) {
        Job j = job;
        if (j == null) return PROGRESS_STATE_NOT_STARTED;
        int p = j.progress;
        if (p == -1) return PROGRESS_STATE_WAITING_FOR_AVAILABILITY;
        if (p == -2) return PROGRESS_STATE_UNAVAILABLE;
        holder.progress = p;
        return PROGRESS_STATE_AVAILABLE;
    }

    /** Stops the running export, if any; its listeners are not called. */
    public void cancel() {
        Job j = job;
        job = null;
        if (j != null) j.cancelled = true;
    }

    private void finish(Job j, Call call) {
        j.handler.post(() -> {
            if (j.cancelled || job != j) return;
            job = null;
            for (Listener l : listeners) call.to(l);
        });
    }

    private long remux(Job j) throws IOException, ExportException {
        MediaItem.LocalConfiguration local = j.item.localConfiguration;
        if (local == null) throw new ExportException("the item has no URI", null, ExportException.ERROR_CODE_UNSPECIFIED);
        DataSource.Factory factory = assetLoaderFactory.dataSourceFactory();
        DataSpec first = new DataSpec.Builder().setUri(local.uri).setKey(local.customCacheKey).build();
        boolean hls = Util.inferContentTypeForUriAndMimeType(local.uri, local.mimeType) == C.CONTENT_TYPE_HLS;
        OutputStream os;
        try {
            os = new FileOutputStream(j.out);
        } catch (IOException e) {
            throw new ExportException("cannot write " + j.out, e, ExportException.ERROR_CODE_MUXING_FAILED);
        }
        try (OutputStream output = os) {
            if (!hls) {
                copy(factory, first, output, j, true);
            } else {
                HlsMediaPlaylist media = mediaPlaylist(factory, first, local);
                j.progress = 0;
                HlsMediaPlaylist.Segment lastInit = null;
                for (int i = 0; i < media.segments.size(); i++) {
                    HlsMediaPlaylist.Segment segment = media.segments.get(i);
                    if (segment.initializationSegment != null && segment.initializationSegment != lastInit) {
                        lastInit = segment.initializationSegment;
                        copy(factory, segmentSpec(media, lastInit), output, j, false);
                    }
                    copy(factory, segmentSpec(media, segment), output, j, false);
                    j.progress = (i + 1) * 100 / media.segments.size();
                }
                return media.durationUs == C.TIME_UNSET ? C.TIME_UNSET : Util.usToMs(media.durationUs);
            }
        }
        j.progress = 100;
        return durationMs(j.out);
    }

    /** The media playlist to export: the item's own, or the first variant its stream keys keep. */
    private static HlsMediaPlaylist mediaPlaylist(DataSource.Factory factory, DataSpec spec,
            MediaItem.LocalConfiguration local) throws IOException, ExportException {
        HlsPlaylist playlist = readPlaylist(factory, spec);
        if (playlist instanceof HlsMultivariantPlaylist) {
            HlsMultivariantPlaylist variants = (HlsMultivariantPlaylist) playlist;
            if (!local.streamKeys.isEmpty()) variants = variants.copy(local.streamKeys);
            Uri media = !variants.variants.isEmpty() ? variants.variants.get(0).url
                    : !variants.mediaPlaylistUrls.isEmpty() ? variants.mediaPlaylistUrls.get(0) : null;
            if (media == null) throw new ExportException("no media playlist", null, ExportException.ERROR_CODE_UNSPECIFIED);
            playlist = readPlaylist(factory, new DataSpec(media));
        }
        return (HlsMediaPlaylist) playlist;
    }

    private static DataSpec segmentSpec(HlsMediaPlaylist media, HlsMediaPlaylist.Segment segment) {
        return new DataSpec.Builder()
                .setUri(UriUtil.resolveToUri(media.baseUri, segment.url))
                .setPosition(segment.byteRangeOffset)
                .setLength(segment.byteRangeLength)
                .build();
    }

    private static HlsPlaylist readPlaylist(DataSource.Factory factory, DataSpec spec) throws IOException {
        try (InputStream in = new DataSourceInputStream(factory.createDataSource(), spec)) {
            return new HlsPlaylistParser().parse(spec.uri, in);
        }
    }

    /** Copies what {@code spec} reads into {@code os}; with {@code track}, reports progress against its length. */
    private static void copy(DataSource.Factory factory, DataSpec spec, OutputStream os, Job j, boolean track)
            throws IOException, ExportException {
        DataSource source = factory.createDataSource();
        try {
            long length = source.open(spec);
            if (track) j.progress = length == C.LENGTH_UNSET ? -2 : 0;
            byte[] buffer = new byte[64 * 1024];
            long done = 0;
            for (int n; (n = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT; ) {
                if (j.cancelled) throw new CancellationException();
                try {
                    os.write(buffer, 0, n);
                } catch (IOException e) {
                    throw new ExportException("cannot write " + j.out, e, ExportException.ERROR_CODE_MUXING_FAILED);
                }
                done += n;
                if (track && length > 0) j.progress = (int) Math.min(100, done * 100 / length);
            }
        } finally {
            source.close();
        }
    }

    /** The duration of the written file as media3 reads it, C.TIME_UNSET when it cannot tell. */
    private long durationMs(File file) {
        try (MetadataRetriever r = new MetadataRetriever.Builder(assetLoaderFactory.context,
                MediaItem.fromUri(Uri.fromFile(file))).build()) {
            long us = r.retrieveDurationUs().get(30, TimeUnit.SECONDS);
            return us == C.TIME_UNSET ? C.TIME_UNSET : Util.usToMs(us);
        } catch (Exception e) {
            return C.TIME_UNSET;
        }
    }
}
