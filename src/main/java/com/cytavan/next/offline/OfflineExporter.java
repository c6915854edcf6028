package com.cytavan.next.offline;

import androidx.media3.common.MediaItem;
import androidx.media3.common.util.Clock;
import androidx.media3.datasource.DataSourceBitmapLoader;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;

import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadService;

import androidx.media3.transformer.Composition;
import androidx.media3.transformer.DefaultAssetLoaderFactory;
import androidx.media3.transformer.DefaultDecoderFactory;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.InAppMp4Muxer;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.function.IntConsumer;

import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Saves a finished download as one .mp4 under Movies/Cytavan, records it, and
 * removes the cached copy of the download.
 *
 * The pieces are remuxed into a scratch file in the cache folder first, then
 * that file is published and deleted.
 */
abstract class OfflineExporter {
    /** The shared movies folder — Movies/Cytavan. From Android 10 it is the
     *  relative path handed to the media store. */
    private static final String moviesDir =
            Environment.DIRECTORY_MOVIES + "/Cytavan";

    /** Set when the export service stops; a running remux is then cancelled. */
    static volatile boolean cancelled;

    /**
     * Thrown when an export is stopped along with the export service.
     */
    static final class ExportStoppedException extends Exception {
        ExportStoppedException() {
            super("stopped with the export service");
        }
    }

    /**
     * Builds a non-null human-readable description of {@code error}: the
     * export error code when there is one, the message when present, and the
     * first cause, at most 240 characters.
     */
    static String describeError(Throwable error) {
        StringBuilder sb = new StringBuilder();
        if (error instanceof ExportException e) sb.append(e.getErrorCodeName());
        String msg = error.getMessage();
        if (msg != null && !msg.isEmpty()) {
            if (sb.length() > 0) sb.append(": ");
            sb.append(msg);
        }
        Throwable cause = error.getCause();
        // A throwable that names itself as its cause is not repeated.
        if (cause != null && cause != error) {
            if (sb.length() > 0) sb.append(" — ");
            sb.append(cause.getClass().getSimpleName());
            String cmsg = cause.getMessage();
            if (cmsg != null && !cmsg.isEmpty()) sb.append(": ").append(cmsg);
        }
        // With nothing gathered, e.g. a bare exception with no message or cause, only its class
        // name is returned.
        if (sb.length() == 0) {
            return error.getClass().getSimpleName();
        }
        String out = sb.toString();
        // Cut at exactly 240 characters, which can end mid-word.
        if (out.length() > 240) out = out.substring(0, 240);
        return out;
    }

    /**
     * Exports one downloaded film or episode into the movies folder.
     *
     * @param task key of the finished download
     * @return where the file was written
     * @throws IOException if it could not be written
     */
    static String exportEpisode(Context app, String task, JSONObject meta,
            IntConsumer progressSink) throws IOException, ExportStoppedException {
        String title = meta.optString("title", "");
        int season = meta.optInt("season", 0);
        String year = meta.optString("year", "");
        int episode = meta.optInt("episode", 0);

        // Blocks until the remux and publish are done, so this too must not run on the main
        // thread.
        Uri saved = exportAndPublish(app, task, title, year, season, episode,
                progressSink);

        // Below Android 10 the export is a plain file; from it on only the
        // folder and name are known.
        File f = usesMediaStore() ? null : new File(String.valueOf(saved.getPath()));
        String shownPath = f != null
                ? f.getAbsolutePath()
                : buildFolderPath(title, season) + "/"
                        + buildFileName(title, year,
                                season, episode);
        Log.i("CytavanExport", "wrote " + shownPath + " as " + saved);

        // A file that claims success but is empty is a failure.
        if (f != null && f.length() <= 0) {
            throw new IllegalStateException("exported but empty: " + shownPath);
        }

        // Keeps the path from "Cytavan/" on, e.g. ".../Movies/Cytavan/Show/Season 1/Show - S01E02.mp4"
        // becomes "Cytavan/Show/Season 1/Show - S01E02.mp4"; media-store exports keep the relative
        // path as built.
        int keepSlash = f != null ? shownPath.lastIndexOf("/Cytavan/") : -1;
        // Reached only when publishing succeeded and the file is not empty; a failed export throws
        // first and leaves the cached download alone. A failure to record is only logged, so the
        // next step still runs.
        recordExport(app, saved.toString(),
                keepSlash >= 0 ? shownPath.substring(keepSlash + 1) : shownPath,
                meta);
        // The exported file replaces the cached copy of the download.
        DownloadService.sendRemoveDownload(app, CytavanDownloadService.class, task, false);
        Log.i("CytavanExport", "replaced the cached copy of " + task);
        return shownPath;
    }

    /**
     * Stitches the downloaded pieces into a .mp4 in the cache folder, then
     * publishes that one file. The scratch copy is deleted as soon as it is
     * filed, or when filing fails.
     */
    static Uri exportAndPublish(Context app, String task, String title,
            String year, int season, int episode,
            IntConsumer progressSink) throws IOException {
        Download done = OfflineDownloads.downloadManager(app).getDownloadIndex().getDownload(task);
        if (done == null) throw new IllegalStateException("not downloaded");
        if (done.state != Download.STATE_COMPLETED) {
            throw new IllegalStateException("still downloading — finish it first");
        }
        long filmBytes = done.getBytesDownloaded();

        // The scratch copy needs about twice the download plus 64 MB free,
        // checked before a single byte is written.
        File scratchDir = new File(app.getCacheDir(), "export");
        if (!scratchDir.exists() && !scratchDir.mkdirs()) {
            throw new IllegalStateException("cannot make a scratch directory");
        }
        // Room for the scratch file and the published copy, which both exist until the finally
        // below, plus a margin: a 2,000,000,000-byte download needs 4,067,108,864 bytes, about 3.8
        // GB.
        long needed = filmBytes * 2 + 64 * 1024 * 1024;
        long available = scratchDir.getUsableSpace();
        if (available < needed) {
            throw new IllegalStateException("no room — saving this needs "
                    + formatGigabytes(needed) + " free, "
                    + formatGigabytes(available) + " free now");
        }
        // The name follows the task's hash, so exporting the same task again meets and clears any
        // leftover from an earlier run. Math.abs of Integer.MIN_VALUE stays negative, giving
        // "export--2147483648.mp4", still a valid name.
        File tmp = new File(scratchDir,
                "export-" + Math.abs(task.hashCode()) + ".mp4");
        if (tmp.exists() && !tmp.delete()) {
            throw new IllegalStateException("a previous export is in the way");
        }

        try {
            // elapsedRealtime is monotonic, so a wall-clock change cannot skew the timings.
            long started = SystemClock.elapsedRealtime();
            String codecs = remuxToFile(app, task, tmp, progressSink);
            long stitched = SystemClock.elapsedRealtime();
            Uri saved = publishFile(app, tmp, buildFolderPath(title, season),
                    buildFileName(title, year, season, episode));
            long filed = SystemClock.elapsedRealtime();
            // Read before the finally block deletes the scratch file.
            long bytes = tmp.length();
            long stitchMs = stitched - started;
            long filingMs = filed - stitched;
            String detail = "bytes=" + bytes
                    + " remux_ms=" + stitchMs
                    + " publish_ms=" + filingMs
                    + " remux_mbps=" + megabytesPerSecond(bytes, stitchMs)
                    + " publish_mbps=" + megabytesPerSecond(bytes, filingMs)
                    + " " + codecs;
            Log.i("CytavanExport", "export timing " + detail);
            OfflineEvents.filterAndRecord("offline.export_timing", detail);
            return saved;
        } finally {
            // The scratch copy goes whether it filed cleanly or not.
            if (tmp.exists() && !tmp.delete()) {
                Log.w("CytavanExport", "could not delete " + tmp);
            }
        }
    }

    /**
     * The file's name: "Title (Year).mp4" for a film, "Show - S01E02.mp4"
     * for an episode, "Title.mp4" when there is no year.
     */
    static String buildFileName(String title, String year, int season, int episode) {
        String base = title == null || title.trim().isEmpty() ? "Cytavan" : title;
        String safe = sanitizeName(base);
        // An episode needs both numbers above zero and then wins over the year. Locale.US keeps
        // ASCII digits, and %02d is a minimum width: season 1 episode 2 gives "S01E02", episode
        // 105 gives "E105".
        if (season > 0 && episode > 0) {
            return String.format(Locale.US, "%s - S%02dE%02d.mp4",
                    safe, season, episode);
        }
        if (year != null && !year.isEmpty()) {
            return safe + " (" + sanitizeName(year) + ").mp4";
        }
        return safe + ".mp4";
    }

    /** Where this one's file goes: Movies/Cytavan/Title, split out by season,
     *  or Movies/Cytavan/Films when there is no title. */
    static String buildFolderPath(String title, int season) {
        if (title == null || title.trim().isEmpty()) {
            return moviesDir + "/Films";
        }
        String safe = sanitizeName(title);
        // Title "Lost: Part 1" with season 2 gives "Movies/Cytavan/Lost Part 1/Season 2".
        return season > 0
                ? moviesDir + "/" + safe + "/Season " + season
                : moviesDir + "/" + safe;
    }

    private static synchronized void clearCache() {
        cachedExports = null;
    }

    /** How much room, in gigabytes — "12.4 GB". */
    private static String formatGigabytes(long bytes) {
        // Binary gigabytes with a dot decimal in every locale: 13,314,398,618 bytes gives "12.4
        // GB".
        return String.format(Locale.ROOT, "%.1f GB", bytes / 1_073_741_824.0);
    }

    /** The export list, cached for 30 seconds; cleared whenever an export is
     *  recorded or deleted. */
    private static volatile JSONArray cachedExports;
    private static volatile long cachedAt;

    /**
     * The saved exports, built from their records and checked against the
     * files, so a file deleted by hand drops its record too.
     */
    static synchronized JSONArray listExports(Context app) {
        long now = SystemClock.elapsedRealtime();
        JSONArray reusable = cachedExports;
        // Within 30 s the same array instance is returned, so callers share it.
        if (reusable != null && now - cachedAt < 30_000) return reusable;
        JSONArray out = new JSONArray();
        SharedPreferences prefs =
                app.getSharedPreferences("cytavan-exports", Context.MODE_PRIVATE);
        // Every key in cytavan-exports is an export's URI; a copy of the keys is iterated because
        // records are removed during the loop.
        for (String url : new ArrayList<>(prefs.getAll().keySet())) {
            Uri saved = Uri.parse(url);
            long bytes = fileSize(app, saved);
            // Any failure to open the URI counts as the file being gone.
            if (bytes < 0) {
                // The file is gone; forget its record.
                prefs.edit().remove(url).apply();
                Log.i("CytavanExport", "forgot a deleted export: " + url);
                continue;
            }
            try {
                var written = new JSONObject(String.valueOf(prefs.getString(url, "{}")));
                var entry = new JSONObject().put("url", url)
                        .put("state", "done").put("percent", 100).put("bytes", bytes)
                        .put("failed", false)
                        .put("file", written.optString("path", ""));
                JSONObject meta = written.optJSONObject("meta");
                entry.put("meta", meta != null ? meta : new JSONObject());
                out.put(entry);
            } catch (Exception e) {
                // An unreadable record is left out of this listing but kept.
                Log.w("CytavanExport", "unreadable export record " + url, e);
            }
        }
        cachedExports = out;
        cachedAt = now;
        return out;
    }

    /** Speed in MB/s of a step that moved {@code bytes} in
     *  {@code milliseconds}; "?" when no time was measured. */
    private static String megabytesPerSecond(long bytes, long milliseconds) {
        if (milliseconds <= 0) return "?";
        // Binary megabytes: 524,288,000 bytes in 5,000 ms gives "100.0".
        double mbPerSecond = (bytes / 1_048_576.0) / (milliseconds / 1000.0);
        return String.format(Locale.ROOT, "%.1f", mbPerSecond);
    }

    /** The JSON metadata stored with the download, or an empty object. */
    static JSONObject readMeta(Download entry) {
        JSONObject meta = new JSONObject();
        try {
            // Absent or empty bytes, or bytes that are not a JSON object, all give an empty
            // object; the result is never null.
            if (entry.request.data != null && entry.request.data.length > 0) {
                meta = new JSONObject(new String(entry.request.data,
                        StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Log.w("CytavanExport", "unreadable meta for " + entry.request.uri, e);
        }
        return meta;
    }

    /**
     * Below Android 10 the file goes in the app's own external movies folder, or files/movies when
     * that is unavailable; the folder's Movies/Cytavan prefix becomes Cytavan, e.g.
     * "Movies/Cytavan/Show/Season 1" becomes <base>/Cytavan/Show/Season 1.
     */
    private static File targetFile(Context app, String folder, String name) {
        File base = app.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (base == null) base = new File(app.getFilesDir(), "movies");
        String relative = folder.startsWith(moviesDir)
                ? folder.substring(moviesDir.length()) : folder;
        return new File(new File(base, "Cytavan" + relative), name);
    }

    /**
     * Files {@code tmp} under {@code folder} as {@code name} and returns where
     * it landed: from Android 10 through the media store, as a content URI;
     * before that as a file in the app's own movies folder, as a file URI.
     */
    private static Uri publishFile(Context app, File tmp, String folder,
            String name) throws IOException {
        if (!usesMediaStore()) {
            File dest = targetFile(app, folder, name);
            File dir = dest.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IllegalStateException("could not make " + dir);
            }
            // Copied under a .part name and renamed once complete, so the final name never holds a
            // partial file; a failed copy removes the .part.
            File part = new File(dir, name + ".part");
            try (InputStream in = new FileInputStream(tmp);
                    OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[64 * 1024];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            } catch (Exception e) {
                part.delete();
                throw e;
            }
            // An earlier export with the same name is replaced.
            if (dest.exists()) {
                dest.delete();
            }
            if (!part.renameTo(dest)) {
                part.delete();
                throw new IllegalStateException("could not place " + dest);
            }
            return Uri.fromFile(dest);
        }

        ContentResolver resolver = app.getContentResolver();
        // An earlier export with the same name is replaced, as below Android 10; the media store
        // would otherwise keep it and rename the new one.
        resolver.delete(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
                        + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                new String[] {folder + "/", name});
        ContentValues entry = new ContentValues();
        entry.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        entry.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            entry.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
            // Pending hides the row from other apps until the copy finishes and it is cleared
            // below.
            entry.put(MediaStore.MediaColumns.IS_PENDING, 1);
        }
        Uri uri = resolver.insert(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? MediaStore.Video.Media.getContentUri(
                                MediaStore.VOLUME_EXTERNAL_PRIMARY)
                        : MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                entry);
        if (uri == null) throw new IllegalStateException("the media store refused the file");

        try (InputStream in = new FileInputStream(tmp);
                OutputStream out = resolver.openOutputStream(uri)) {
            if (out == null) {
                throw new IllegalStateException("the media store gave nothing to write to");
            }
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        } catch (Exception e) {
            // The row is removed on any failure, a null stream included, so no empty entry stays
            // in the media store.
            resolver.delete(uri, null, null);
            throw e;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, done, null, null);
        }
        return uri;
    }

    /** Remembers an export in the cytavan-exports preferences, keyed by its
     *  URI, with its shown path and metadata. */
    private static void recordExport(Context app, String url, String path,
                                     JSONObject meta) {
        try {
            JSONObject record = new JSONObject();
            record.put("path", path);
            record.put("meta", meta);
            app.getSharedPreferences("cytavan-exports", Context.MODE_PRIVATE)
                    .edit().putString(url, record.toString()).apply();
            // Invalidates the listing cache so the new export shows at once.
            clearCache();
        } catch (Exception e) {
            Log.w("CytavanExport", "could not record " + path, e);
            OfflineEvents.filterAndRecord("offline.export_record_failed",
                    OfflineEvents.describeCause(e));
        }
    }

    /** Deletes one saved export — the file as well as the record.
     *  False when there was no such export. */
    static boolean deleteExport(Context app, String url) {
        SharedPreferences prefs =
                app.getSharedPreferences("cytavan-exports", Context.MODE_PRIVATE);
        // The key is the export's URI string, as stored by recordExport.
        if (!prefs.contains(url)) return false;
        try {
            // A file URI below Android 10, a content URI from it.
            Uri saved = Uri.parse(url);
            if ("file".equals(saved.getScheme())) {
                String path = saved.getPath();
                if (path != null) new File(path).delete();
            } else {
                app.getContentResolver().delete(saved, null, null);
            }
        } catch (Exception e) {
            Log.w("CytavanExport", "could not delete " + url, e);
        }
        // The record goes even when deleting the file failed, and the result is still true.
        prefs.edit().remove(url).apply();
        clearCache();
        return true;
    }

    /**
     * Remuxes the cached download into {@code out} with {@link Transformer} and
     * waits for it to finish. Returns the encoders used and the media
     * duration, for the timing line.
     */
    private static String remuxToFile(Context app, String task, File out,
            IntConsumer progressSink) {
        DefaultMediaSourceFactory mediaSourceFactory =
                new DefaultMediaSourceFactory(OfflineDownloads.downloadTaskBuilder(app,
                        OfflineDownloads.headerInjectingFactory(app, task)));
        MediaItem item =
                OfflineDownloads.findDownloadMeta(app, task);
        if (item == null) throw new IllegalStateException("not downloaded");

        Object lock = new Object();
        Exception[] error = new Exception[1];
        boolean[] finished = new boolean[1];
        // Filled in on completion with the encoders used.
        String[] codecsUsed = new String[]{"video_enc=? audio_enc=?"};

        // One-element arrays let the lambdas and callbacks set values this thread reads after
        // waking; error and finished are only written under lock, and codecsUsed just before it is
        // taken.
        Transformer[] run = new Transformer[1];
        // The calling thread then blocks on lock until the job ends, so this must never run on the
        // main thread: the posted work and the one-second tick would never run and the wait would
        // never end.
        Handler main = new Handler(Looper.getMainLooper());
        // Built and started on the main thread while this thread waits.
        main.post(() -> {
            try {
                Transformer transformer = new Transformer.Builder(app).setMuxerFactory(new InAppMp4Muxer.Factory())
                        .setAssetLoaderFactory(new DefaultAssetLoaderFactory(app,
                                new DefaultDecoderFactory.Builder(app).build(),
                                Clock.DEFAULT,
                                mediaSourceFactory,
                                new DataSourceBitmapLoader(app)))
                        .addListener(new Transformer.Listener() {
                            @Override
                            public void onCompleted(Composition composition,
                                                    ExportResult exportResult) {
                                // Only overwritten on success; a failed run keeps the "?"
                                // placeholders, but its error is thrown instead.
                                codecsUsed[0] = "video_enc="
                                        + (exportResult.videoEncoderName != null ? exportResult.videoEncoderName : "none")
                                        + " audio_enc="
                                        + (exportResult.audioEncoderName != null ? exportResult.audioEncoderName : "none")
                                        + " media_ms=" + exportResult.durationMs;
                                synchronized (lock) {
                                    finished[0] = true;
                                    lock.notifyAll();
                                }
                            }

                            @Override
                            public void onError(Composition composition,
                                                ExportResult exportResult,
                                                ExportException failure) {
                                synchronized (lock) {
                                    error[0] = failure;
                                    finished[0] = true;
                                    lock.notifyAll();
                                }
                            }
                        }).build();
                run[0] = transformer;
                transformer.start(item, out.getAbsolutePath());
            } catch (RuntimeException failure) {
                synchronized (lock) {
                    error[0] = failure;
                    finished[0] = true;
                    lock.notifyAll();
                }
            }
        });

        // Once a second: cancel when the export service has stopped,
        // otherwise report the progress.
        synchronized (lock) {
            Handler monitor = new Handler(Looper.getMainLooper());
            ProgressHolder progress = new ProgressHolder();
            Runnable[] tick = new Runnable[1];
            tick[0] = () -> {
                synchronized (lock) {
                    // A tick that finds the job finished returns without posting again.
                    if (finished[0]) return;
                    // Cancellation is seen only at a tick, so a stop can take up to a second to
                    // take effect.
                    if (cancelled) {
                        try {
                            Transformer transformer = run[0];
                            // A RuntimeException here is swallowed so the waiting thread is still
                            // released with ExportStoppedException.
                            if (transformer != null) transformer.cancel();
                        } catch (RuntimeException ignored) {}
                        error[0] = new ExportStoppedException();
                        finished[0] = true;
                        lock.notifyAll();
                        return;
                    }
                }
                try {
                    // run[0] stays null until the job is built; polling before then, or after a
                    // failed build, reports nothing.
                    Transformer transformer = run[0];
                    if (transformer != null && transformer.getProgress(progress) == Transformer.PROGRESS_STATE_AVAILABLE
                            && progressSink != null) {
                        // Out-of-range values are clamped, e.g. -5 becomes 0 and 130 becomes 100.
                        progressSink.accept(Math.max(0, Math.min(100, progress.progress)));
                    }
                } catch (Exception ignored) {
                    // polling is best-effort; the job still finishes
                }
                monitor.postDelayed(tick[0], 1_000);
            };
            monitor.postDelayed(tick[0], 1_000);
            try {
                while (!finished[0]) {
                    // wait() releases lock, which lets the callbacks and the tick take it; the
                    // loop re-waits if woken before finished is set.
                    lock.wait();
                }
            } catch (InterruptedException interrupted) {
                throw sneakyThrow(interrupted);
            }
            // Stops the self-reposting tick once the job has ended.
            monitor.removeCallbacks(tick[0]);
        }
        // A stop, a remux failure or a setup RuntimeException reaches the caller as it is, checked
        // or not.
        if (error[0] != null) throw sneakyThrow(error[0]);
        // Checked even after the success callback, so an empty output still fails the export.
        if (!out.exists() || out.length() == 0) {
            throw new IllegalStateException("the remux produced nothing");
        }
        return codecsUsed[0];
    }

    /** What a file manager shows — no separators, no control bytes. */
    private static String sanitizeName(String name) {
        // Replaces \ / : * ? " < > | and control bytes with spaces, then collapses whitespace
        // runs, e.g. "a/b:c" gives "a b c".
        String safe = name
                .replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", " ")
                .replaceAll("\\s+", " ").trim();
        if (safe.isEmpty()) safe = "Cytavan";
        // Cut to 80 characters and trimmed again, so a cut landing just after a space drops it.
        return safe.length() > 80 ? safe.substring(0, 80).trim() : safe;
    }
    /**
     * Whether exports go through the media store — from Android 10.
     */
    private static boolean usesMediaStore() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /** Size of the file behind {@code uri}, or -1 when it cannot be opened. */
    private static long fileSize(Context app, Uri uri) {
        try (ParcelFileDescriptor fd = app.getContentResolver().openFileDescriptor(uri, "r")) {
            // A null descriptor counts the same as a failure to open.
            return fd == null ? -1 : fd.getStatSize();
        } catch (Exception e) {
            return -1;
        }
    }

    /** Throws {@code thrown} unchanged, checked or not. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call, so checked exceptions pass without a
        // throws clause; callers write "throw sneakyThrow(...)" so the compiler sees the statement
        // cannot complete.
        throw (T) thrown;
    }
}
