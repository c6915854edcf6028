package com.cytavan.next.offline;

import app.embed.EmbedConfig;

import foreground.ForegroundErrors;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.scheduler.PlatformScheduler;
import androidx.media3.exoplayer.scheduler.Scheduler;

import java.util.List;

// Foreground service that runs the offline download queue with a progress
// notification.
public final class CytavanDownloadService extends DownloadService {
  // Set once startForeground was refused in this process; later start commands
  // stop the service right away and the queue waits for the next launch.
  private boolean foregroundRefused;
  /**
   * Elapsed-realtime time of the last progress log; it starts at 0, so the first notification
   * build after boot usually logs.
   */
  private long lastProgressLogMs;
  // Set when the platform's time limit made the service pause the queue.
  private static volatile boolean pausedByPlatform;

  public CytavanDownloadService() {
    // Notification id 1, refreshed every 1000 ms, on channel "cytavan-downloads"; notificationHelper
    // builds on the same channel id, so the two must stay equal.
    super(1, DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL, "cytavan-downloads", EmbedConfig.channelNameResId, 0);
  }

  // Resumes a queue that onTimeout paused, but only while the app is in the
  // foreground; otherwise the queue stays paused.
  private void resumeAfterTimeLimit(String where) {
    if (foregroundRefused || !pausedByPlatform) return;
    ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
    ActivityManager.getMyMemoryState(info);
    // A larger importance value means less important, so a visible but not foreground app still
    // keeps the queue paused.
    if (info.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
      Log.i("CytavanOffline", "queue paused by the time limit stays paused until Cytavan is on screen (" + where + ")");
      return;
    }
    // Cleared before resuming so that a later create or start does not resume the queue a second
    // time.
    pausedByPlatform = false;
    getDownloadManager().resumeDownloads();
    Log.i("CytavanOffline", "resuming the queue paused by the platform's time limit (" + where + ")");
  }

  private void markForegroundRefused(String where, RuntimeException e) {
    foregroundRefused = true;
    Log.w("CytavanOffline", "foreground refused at " + where + "; the queue resumes on the next launch: " + e.getMessage());
    OfflineEvents.filterAndRecord("offline.download_fgs_refused", where);
  }

  static boolean isPausedByPlatform() { return pausedByPlatform; }

  @Override protected DownloadManager getDownloadManager() {
    return OfflineDownloads.downloadManager(this);
  }

  // Logs the progress of every download at most every 5 seconds.
  @Override protected Notification getForegroundNotification(List<Download> downloads, int notMetReason) {
    long now = SystemClock.elapsedRealtime();
    if (now - lastProgressLogMs > 5000) {
      lastProgressLogMs = now;
      for (Download download : downloads) {
        Log.i("CytavanOffline", "progress "
            + Math.round(download.getPercentDownloaded()) + "% "
            + download.getBytesDownloaded() + "B"
            + " notMet=" + notMetReason + " " + download.request.id);
      }
    }
    return OfflineDownloads.notificationHelper(this)
        .buildProgressNotification(
            this, android.R.drawable.stat_sys_download, null, null, downloads, notMetReason);
  }

  @Override public void onCreate() {
    try {
      super.onCreate();
    } catch (RuntimeException e) {
      // Only foreground refusals are absorbed; any other failure still crashes. Returning here
      // skips the resume because this instance will not run.
      if (!isForegroundRefused(e)) throw e;
      markForegroundRefused("create", e);
      return;
    }
    resumeAfterTimeLimit("create");
  }

  static boolean isForegroundRefused(Throwable throwable) {
    return ForegroundErrors.isRefusal(throwable);
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (foregroundRefused) {
      stopSelf();
      return START_NOT_STICKY;
    }
    try {
      int started = super.onStartCommand(intent, flags, startId);
      resumeAfterTimeLimit("start");
      // If a refusal was recorded while the start above ran, the platform is told not to recreate
      // the service.
      if (foregroundRefused) return START_NOT_STICKY;
      return started;
    } catch (RuntimeException e) {
      if (!isForegroundRefused(e)) throw e;
      markForegroundRefused("start", e);
      stopSelf();
      return START_NOT_STICKY;
    }
  }

  @Override protected Scheduler getScheduler() {
    // Job id 1 must not be used by any other JobScheduler job of the app.
    return new PlatformScheduler(this, 1);
  }

  // The platform's foreground time limit ran out: pause the queue, remove the
  // notification and stop; the queue stays paused until Cytavan is on screen.
  @Override public void onTimeout(int startId, int fgsType) {
    Log.w("CytavanOffline", "download service timed out by the platform (type="
        + fgsType + ") — pausing the queue until the next launch");
    OfflineEvents.filterAndRecord("offline.download_fgs_timeout", String.valueOf(fgsType));
    // Set before pausing, so the queue counts as platform-paused even if the pause below throws.
    pausedByPlatform = true;
    // A failed pause is only logged, so the notification is still removed and the service still
    // stops.
    try { getDownloadManager().pauseDownloads(); } catch (RuntimeException e) {
      Log.w("CytavanOffline", "could not pause the queue on timeout: " + e);
    }
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  // After a platform pause, media3's notification refresh may have posted the notification again:
  // it goes with the service.
  @Override public void onDestroy() {
    super.onDestroy();
    if (pausedByPlatform) NotificationManagerCompat.from(this).cancel(1);
  }

  // Foreground start failed asynchronously: pause the queue and stop.
  protected void v(RuntimeException error) {
    markForegroundRefused("async", error);
    // Lets a later instance resume the queue once the app is on screen. This flag is static and
    // outlives this instance, while foregroundRefused does not.
    pausedByPlatform = true;
    getDownloadManager().pauseDownloads();
    stopSelf();
  }
}
