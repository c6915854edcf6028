/*
 * Holds the offline download state for the whole process, which is built lazily and kept in static
 * fields: the SimpleCache and database provider, the DownloadManager and the notification helper.
 * The cache directory comes from a volume index stored in SharedPreferences and is fixed once
 * cache() first runs, so a later selectVolume only applies on the next launch. saveHeaders writes
 * captured request headers as JSON keyed by host, "__last" and "dl:" plus the URL.
 * headerInjectingFactory reads them back on every request through headersCacheOrLoad. When the
 * manager sees a download complete, it hands that download to CytavanExportService.
 */
package com.cytavan.next.offline;

import androidx.media3.common.MediaItem;
import androidx.media3.database.DatabaseProvider;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.ResolvingDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.ContentMetadata;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.media3.exoplayer.offline.DefaultDownloadIndex;
import androidx.media3.exoplayer.offline.DefaultDownloaderFactory;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadCursor;
import androidx.media3.exoplayer.offline.DownloadIndex;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadNotificationHelper;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.offline.DownloaderFactory;
import androidx.media3.exoplayer.scheduler.Requirements;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Offline downloads: the download cache on the chosen volume, the download
// manager and the captured HTTP headers that downloads send again.
abstract class OfflineDownloads {
  /**
   * Opened once per process on the directory downloadDir returns at that moment. Media3 allows
   * only one SimpleCache per directory in a process, so every reader must go through cache().
   */
  private static SimpleCache cache;
  private static DatabaseProvider databaseProvider;
  /**
   * Stays null until downloadManager() first runs. hasDownloads and activeDownloadCount read it
   * without the lock, as a sign that downloads were used in this process.
   */
  private static DownloadManager downloadManager;
  private static DownloadNotificationHelper notificationHelper;
  // In-memory copy of the stored headers.
  private static volatile JSONObject headersCache;

  /**
   * Unknown values fall through to the default, so a state of 9 is logged as "state:9".
   */
  private static String stateName(int state) {
    switch (state) {
      case Download.STATE_QUEUED: return "QUEUED";
      case Download.STATE_STOPPED: return "STOPPED";
      case Download.STATE_DOWNLOADING: return "DOWNLOADING";
      case Download.STATE_COMPLETED: return "COMPLETED";
      case Download.STATE_FAILED: return "FAILED";
      case Download.STATE_REMOVING: return "REMOVING";
      case Download.STATE_RESTARTING: return "RESTARTING";
      default: return "state:" + state;
    }
  }

  /**
   * Each value is copied as a string through optString, so a numeric header value becomes its text
   * form.
   */
  private static Map<String, String> jsonToMap(JSONObject obj) {
    Map<String, String> map = new HashMap<>();
    Iterator<String> keys = obj.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      map.put(key, obj.optString(key));
    }
    return map;
  }

  // Every external files volume with its free and total space, index-aligned
  // with selectVolume; "chosen" marks the selected one.
  public static JSONArray volumeInfo(Context context) {
    JSONArray out = new JSONArray();
    // Entries can be null for volumes that are not available. They are skipped, but i is still
    // used as the index, so for [primary, null, card] the output holds indexes 0 and 2, and
    // selectVolume accepts those same numbers.
    File[] dirs = context.getExternalFilesDirs(null);
    for (int i = 0; i < dirs.length; i++) {
      File dir = dirs[i];
      if (dir == null) continue;
      try {
        // Sizes are floored to whole MiB: 1.5 GiB of free space gives 1536. A JSONException drops
        // only this volume's entry.
        out.put(new JSONObject()
          .put("index", i)
          .put("removable", Environment.isExternalStorageRemovable(dir))
          .put("freeMb", dir.getUsableSpace() / (1024 * 1024))
          .put("totalMb", dir.getTotalSpace() / (1024 * 1024))
          .put("chosen", i == context.getApplicationContext()
            .getSharedPreferences("cytavan-download-volume", Context.MODE_PRIVATE)
            .getInt("index", 0)));
      } catch (JSONException e) {
      }
    }
    return out;
  }

  // Short host label for the diagnostics log, without the full URL.
  static String hostKey(String url) {
    return hostOf(url);
  }

  // Decode a DownloadManager state for the diagnostics log.
  static String describeState(int state) {
    return stateName(state);
  }

  static synchronized SimpleCache cache(Context context) {
    // Built from the application context, so the cache and its database never hold on to the
    // caller's context.
    if (cache == null) {
      Context app = context.getApplicationContext();
      cache = new SimpleCache(
        downloadDir(app), new NoOpCacheEvictor(), databaseProvider(app));
    }
    return cache;
  }

  // Diagnostics only: summarize what is currently cached for a URL.
  static String cacheSummary(Context context, String url) {
    try {
      SimpleCache c = cache(context);
      // The URL is used as the cache key. getContentLength returns C.LENGTH_UNSET (-1) when no
      // length has been stored yet.
      long forUrl = c.getCachedBytes(url, 0, Long.MAX_VALUE);
      long total = ContentMetadata.getContentLength(c.getContentMetadata(url));
      return "keys=" + c.getKeys().size() + " cachedForUrl=" + forUrl
        + " knownLength=" + total;
    } catch (Exception e) {
      return "cache unreadable: " + e;
    }
  }

  // Stores the chosen volume. Refused while downloads exist; "ok_restart" when
  // the cache is already open, so the change applies on the next launch.
  public static synchronized String selectVolume(Context context, int index) {
    File[] dirs = context.getExternalFilesDirs(null);
    // The index is checked against the volumes present now, so a volume removed since volumeInfo
    // was read gives "missing".
    if (index < 0 || index >= dirs.length || dirs[index] == null) return "missing";
    // Any index entry blocks the change, completed downloads included, and so does an unreadable
    // index.
    if (activeDownloadCount(context) > 0) return "busy";
    context.getApplicationContext()
      .getSharedPreferences("cytavan-download-volume", Context.MODE_PRIVATE)
      .edit().putInt("index", index).apply();
    // The preference is written with apply, which is asynchronous. A cache that is already open
    // keeps its old directory until the process restarts.
    return cache != null ? "ok_restart" : "ok";
  }

  // null = use the default directory.
  private static File selectedVolumeDir(Context context) {
    int index = context.getApplicationContext()
      .getSharedPreferences("cytavan-download-volume", Context.MODE_PRIVATE)
      .getInt("index", 0);
    // Index 0 and negative values mean the default directory. A stored index beyond the current
    // list, for example 2 with only two volumes, also falls back to the default.
    if (index <= 0) return null;
    File[] dirs = context.getExternalFilesDirs(null);
    return index < dirs.length ? dirs[index] : null;
  }

  static synchronized DatabaseProvider databaseProvider(Context context) {
    if (databaseProvider == null) {
      databaseProvider = new StandaloneDatabaseProvider(context.getApplicationContext());
    }
    return databaseProvider;
  }

  // The downloaded-bytes directory on the chosen volume, else in the default
  // external files directory, else in internal storage.
  private static File downloadDir(Context context) {
    // Both the cache and the hasDownloads and activeDownloadCount checks derive the directory
    // here, so they agree only while the stored index is unchanged.
    File volume = selectedVolumeDir(context);
    if (volume != null) return new File(volume, "offline");
    File ext = context.getExternalFilesDir(null);
    return new File(ext != null ? ext : context.getFilesDir(), "offline");
  }

  // Number of entries in the download index.
  static int activeDownloadCount(Context context) {
    // When no manager was built and the directory does not exist, nothing was ever downloaded, so
    // the count is 0 without opening the database.
    if (!downloadDir(context).exists() && downloadManager == null) return 0;
    // This reads a fresh DefaultDownloadIndex over the shared database provider, which sees the
    // same rows as the manager's own index.
    try (DownloadCursor cursor = new DefaultDownloadIndex(databaseProvider(context)).getDownloads()) {
      return cursor.getCount();
    } catch (IOException e) {
      // An unreadable index counts as busy.
      return 1;
    }
  }

  // The media item of a stored download, or null when there is none.
  static MediaItem findDownloadMeta(Context context, String url) {
    // Returning early avoids building the manager and cache when nothing was ever downloaded. The
    // lookup uses the URL as the download id.
    if (!hasDownloads(context)) return null;
    try {
      DownloadIndex index = downloadManager(context).getDownloadIndex();
      Download download = index.getDownload(url);
      return download == null ? null : download.request.toMediaItem();
    } catch (Exception e) {
      Log.w("CytavanOffline", "download index lookup failed", e);
      return null;
    }
  }

  static boolean hasDownloads(Context context) {
    // This stays true for the rest of the process once the manager exists, even if every download
    // was removed.
    return downloadManager != null || downloadDir(context).exists();
  }

  // Headers stored for the URL's host.
  private static Map<String, String> storedHeaders(Context context, String url) {
    JSONObject headers = headersCacheOrLoad(context);
    String hostKey = hostOf(url);
    // A URL without a host gives "" and gets no headers. The key is lowercased to match the keys
    // saveHeaders writes.
    JSONObject host = hostKey.isEmpty() ? null : headers.optJSONObject(hostKey);
    Map<String, String> result = new HashMap<>();
    if (host != null) {
      Iterator<String> keys = host.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        result.put(key, host.optString(key));
      }
    }
    return result;
  }

  private static String hostOf(String url) {
    String host = Uri.parse(url).getHost();
    // Locale.ROOT keeps the lowercasing independent of the device language, for example Turkish
    // dotless-i rules.
    return host == null ? "" : host.toLowerCase(Locale.ROOT);
  }

  // HTTP upstream that adds the captured headers to every request. Headers
  // stored for this exact URL go to requests on the URL's own host; without
  // them the per-host lookup is used.
  static DataSource.Factory headerInjectingFactory(Context context, String url) {
    Context appContext = context.getApplicationContext();
    DataSource.Factory http =
      new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true);
    String urlHost = hostOf(url);
    // ResolvingDataSource resolves every DataSpec as it opens. Headers saved during a download
    // therefore apply to that download's later requests.
    return new ResolvingDataSource.Factory(
      http,
      spec -> {
        String specUrl = spec.uri.toString();
        // The per-URL entry is found by the download's own URL, not by specUrl, which may point to
        // another resource or host.
        JSONObject per =
          headersCacheOrLoad(appContext).optJSONObject("dl:" + url);
        Map<String, String> headers;
        // Trace for a download on host A with a per-URL entry: a request to A gets that entry; a
        // request to B gets no headers, not even B's stored ones. Without a per-URL entry, each
        // request gets the headers stored for its own host.
        if (per == null) {
          headers = storedHeaders(appContext, specUrl);
        } else if (!urlHost.isEmpty() && hostOf(specUrl).equals(urlHost)) {
          headers = jsonToMap(per);
        } else {
          headers = new HashMap<>();
        }
        if (headers.isEmpty()) return spec;
        return spec.withAdditionalHeaders(headers);
      });
  }

  static synchronized DownloadManager downloadManager(Context context) {
    if (downloadManager == null) {
      Context appContext = context.getApplicationContext();
      // A fixed pool of 8 threads is shared by every downloader this factory creates.
      ExecutorService executor = Executors.newFixedThreadPool(8);
      // Each download writes into the shared cache through its own header-injecting upstream.
      DownloaderFactory factory =
        request ->
          new DefaultDownloaderFactory(
              new CacheDataSource.Factory()
                .setCache(cache(appContext))
                .setUpstreamDataSourceFactory(
                  headerInjectingFactory(appContext, request.id)),
              executor)
            .createDownloader(request);
      // This index uses the same database provider that activeDownloadCount and
      // purgeEmptyCompleted read.
      DefaultDownloadIndex index = new DefaultDownloadIndex(databaseProvider(appContext));
      downloadManager =
        new DownloadManager(appContext, index, factory);
      // At most two downloads run at once; the rest wait in the queue.
      downloadManager.setMaxParallelDownloads(2);
      downloadManager.addListener(
        new DownloadManager.Listener() {
          @Override
          public void onDownloadChanged(
              DownloadManager downloadManager, Download download, Exception error) {
            // A completed download is queued for export.
            if (download.state == Download.STATE_COMPLETED) {
              // enqueueExport stores the job and also starts the export service.
              CytavanExportService.enqueueExport(
                appContext,
                download.request.uri.toString(),
                OfflineExporter.readMeta(download));
            }
            Log.i(
              "CytavanOffline",
              "state="
                + describeState(download.state)
                + " failure="
                + download.failureReason
                + " pct="
                + download.getPercentDownloaded()
                + " bytes="
                + download.getBytesDownloaded()
                + " id="
                + download.request.id
                + (error == null ? "" : " ex=" + error));
            // Only the host goes into the "backend" detail. A failure while building the details
            // is dropped, so the log line above still records the failure.
            if (download.state == Download.STATE_FAILED) {
              try {
                OfflineEvents.logWithDetails(
                  appContext,
                  "offline.download_failed",
                  error != null ? OfflineEvents.describeCause(error) : "reason_" + download.failureReason,
                  new JSONObject()
                    .put("pct", Math.round(download.getPercentDownloaded()))
                    .put("bytes", download.getBytesDownloaded())
                    .put("backend", hostKey(download.request.uri.toString())));
              } catch (Exception ignored) {
              }
            }
          }

          @Override
          public void onRequirementsStateChanged(
              DownloadManager downloadManager,
              Requirements requirements,
              int notMetRequirements) {
            Log.i("CytavanOffline", "requirements notMet=" + notMetRequirements);
          }

          @Override
          public void onWaitingForRequirementsChanged(
              DownloadManager downloadManager, boolean waitingForRequirements) {
            Log.i(
              "CytavanOffline", "waitingForRequirements=" + waitingForRequirements);
          }

          @Override
          public void onIdle(DownloadManager downloadManager) {
            Log.i("CytavanOffline", "manager idle");
          }
        });
      // Runs under the class lock on the first build in each process, after the listener is
      // attached, so the listener also sees the removals.
      purgeEmptyCompleted(appContext, downloadManager);
    }
    return downloadManager;
  }

  static synchronized DownloadNotificationHelper notificationHelper(Context context) {
    // Created once on the application context, with the channel id used by the download service.
    if (notificationHelper == null) {
      notificationHelper =
        new DownloadNotificationHelper(
          context.getApplicationContext(), "cytavan-downloads");
    }
    return notificationHelper;
  }

  private static JSONObject loadHeaders(Context context) {
    try {
      // A missing key reads as "{}". A parse failure gives an empty object, so downloads go out
      // without captured headers instead of failing.
      return new JSONObject(
        headerPrefs(context).getString("headers", "{}"));
    } catch (Exception e) {
      Log.w("CytavanOffline", "stored headers unreadable, downloads will fetch bare: " + e);
      OfflineEvents.logWhy(
        context, "offline.headers_unreadable", OfflineEvents.describeCause(e));
      return new JSONObject();
    }
  }

  private static SharedPreferences headerPrefs(Context context) {
    return context
      .getApplicationContext()
      .getSharedPreferences("cytavan-download-headers", Context.MODE_PRIVATE);
  }

  // Keeps only the newest 200 per-URL entries.
  private static void trimDownloadEntries(JSONObject headers) {
    // Only "dl:" keys are counted; host entries and "__last" are never trimmed.
    List<String> dlKeys = new ArrayList<>();
    Iterator<String> it = headers.keys();
    while (it.hasNext()) {
      String key = it.next();
      if (key.startsWith("dl:")) dlKeys.add(key);
    }
    // Keys keep insertion order, so the oldest entries go first.
    for (int i = 0; i < dlKeys.size() - 200; i++) headers.remove(dlKeys.get(i));
  }

  // Once per install: removes completed downloads that hold less than 1 MiB.
  private static void purgeEmptyCompleted(Context context, DownloadManager downloadManager) {
    final SharedPreferences prefs = headerPrefs(context);
    // The flag lives in the header preferences file. Because it is set once, downloads completed
    // later with under 1 MiB are not purged.
    if (prefs.getBoolean("purgedEmptyCompleted", false)) return;
    int purged = 0;
    try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
      while (cursor.moveToNext()) {
        Download download = cursor.getDownload();
        if (download.state != Download.STATE_COMPLETED) continue;
        // 1_048_576 bytes is 1 MiB, so a completed download of 500000 bytes is removed.
        // removeDownload only queues the removal in the manager.
        if (download.getBytesDownloaded() >= 1_048_576) continue;
        Log.i("CytavanOffline", "purging empty completed download (" + download.getBytesDownloaded() + " bytes): " + download.request.id);
        downloadManager.removeDownload(download.request.id);
        purged++;
      }
      // The flag is set only after the whole cursor was read without an exception; after a failure
      // the purge runs again on the next build.
      prefs.edit().putBoolean("purgedEmptyCompleted", true).apply();
    } catch (Exception e) {
      Log.w("CytavanOffline", "purge failed", e);
    }
    if (purged > 0) Log.i("CytavanOffline", "purged " + purged + " empty download(s)");
  }

  private static JSONObject headersCacheOrLoad(Context context) {
    // Double-checked locking: the volatile read is the fast path, and the class lock is the same
    // one saveHeaders holds when it replaces the cache.
    JSONObject current = headersCache;
    if (current != null) return current;
    synchronized (OfflineDownloads.class) {
      if (headersCache == null) headersCache = loadHeaders(context);
      return headersCache;
    }
  }

  // Cache-backed data source factory over the given upstream.
  static CacheDataSource.Factory downloadTaskBuilder(
      Context context, DataSource.Factory upstream) {
    // A null sink factory makes the cache read-only for this source. FLAG_IGNORE_CACHE_ON_ERROR
    // reads from upstream when reading the cache fails.
    return new CacheDataSource.Factory()
      .setCache(cache(context))
      .setUpstreamDataSourceFactory(upstream)
      .setCacheWriteDataSinkFactory(null)
      .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
  }

  // Stores the headers for the URL's host, as the last captured headers and
  // for the URL itself.
  static synchronized void saveHeaders(Context context, String url, Map<String, String> headers) {
    // An empty map returns early, so stored headers are never replaced by nothing.
    if (headers.isEmpty()) return;
    String host = hostOf(url);
    // The stored JSON is read back from preferences, not from headersCache, before the new entries
    // are merged in.
    JSONObject all = loadHeaders(context);
    try {
      JSONObject obj = new JSONObject();
      for (Map.Entry<String, String> e : headers.entrySet()) obj.put(e.getKey(), e.getValue());
      if (!host.isEmpty()) all.put(host, obj);
      all.put("__last", obj);
      // Re-inserting moves the URL's entry to the end of the insertion order.
      all.remove("dl:" + url);
      all.put("dl:" + url, obj);
      trimDownloadEntries(all);
      // The data is written to preferences first, and then the in-memory copy is swapped, so later
      // reads by headerInjectingFactory see the new headers.
      headerPrefs(context).edit().putString("headers", all.toString()).apply();
      headersCache = all;
    } catch (Exception e) {
      Log.w("CytavanOffline", "could not persist headers for " + host + ": " + e);
      OfflineEvents.logWhy(
        context, "offline.headers_lost", OfflineEvents.describeCause(e));
    }
  }

  // Resumes pending exports, then the download service if downloads exist.
  static void resumeDownloadService(Context context) {
    // Pending exports are resumed even when no downloads exist.
    CytavanExportService.resumeIfPending(context);
    if (!hasDownloads(context)) return;
    try {
      // On newer Android versions a plain start from the background throws IllegalStateException,
      // which leads to the foreground start below.
      DownloadService.start(context, CytavanDownloadService.class);
    } catch (IllegalStateException e) {
      // A plain start is not allowed here; start it as a foreground service instead.
      DownloadService.startForeground(context, CytavanDownloadService.class);
    }
  }
}
