package com.cytavan.next.offline;

import foreground.ForegroundErrors;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import org.json.JSONObject;

// Runs the jobs of ExportQueue one after another on a background thread while
// showing a foreground progress notification.
public final class CytavanExportService extends Service {
  private static final String CHANNEL_ID = "cytavan_export";
  /**
   * Shared by startForeground and showProgress, so progress updates replace the foreground
   * notification instead of adding a second one.
   */
  private static final int NOTIFICATION_ID = 4712;

  // Latest start id, handed to stopSelf when the export loop ends.
  private int startId;
  // Whether an export thread is running; guarded by the class lock.
  private static boolean exportRunning;
  /**
   * Set only by onTimeout; it keeps runExportLoop from restarting the service after the platform's
   * limit.
   */
  private volatile boolean timedOut;
  /**
   * Set by onDestroy and onTimeout; it ends the loop after the current job and drops later
   * progress updates.
   */
  private volatile boolean stopRequested;

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // Enter the foreground on every start command, before anything else.
    if (!startForegroundSafely()) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // The class lock is needed because exportRunning is static and the loop's finally block reads
    // and writes it on the export thread.
    synchronized (CytavanExportService.class) {
      this.startId = startId;
      if (!exportRunning) {
        exportRunning = true;
        // Clears a cancel left by an earlier onDestroy; otherwise the new loop's first export
        // would stop at once.
        OfflineExporter.cancelled = false;
        new Thread(this::runExportLoop, "cytavan-export").start();
      }
    }
    return START_STICKY;
  }

  // Runs queued jobs until none is left or the service is stopping. Work that
  // is still pending afterwards goes to a new thread, or, when the service was
  // stopped but not timed out, to a fresh service start.
  private void runExportLoop() {
    try {
      while (!stopRequested) {
        ExportQueue.ExportJob job = ExportQueue.nextJob(this);
        if (job == null) break;
        runExport(job);
      }
    } finally {
      boolean resume;
      boolean restart = false;
      int lastId = 0;
      synchronized (CytavanExportService.class) {
        // Decided under the lock: a job enqueued after nextJob returned null gets a new thread
        // here, because onStartCommand saw exportRunning still true and did not start one.
        resume = !stopRequested && ExportQueue.hasPendingWork(this);
        if (resume) {
          new Thread(this::runExportLoop, "cytavan-export").start();
        } else {
          exportRunning = false;
          // Taken under the lock, so it is the newest start id seen. If a newer start arrives
          // after the lock is released, stopSelf(lastId) does not stop the service.
          lastId = this.startId;
          // After onDestroy with jobs left, a fresh start picks them up. After a timeout there is
          // no restart, so the time limit is not hit again right away.
          restart = stopRequested && !timedOut && ExportQueue.hasPendingWork(this);
          ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        }
      }
      if (!resume) stopSelf(lastId);
      // The application context is used because this service is being destroyed.
      if (restart) startServiceSafely(getApplicationContext());
    }
  }

  private void createChannel() {
    // Notification channels exist only from Android 8.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = getSystemService(NotificationManager.class);
    if (manager == null) return;
    manager.createNotificationChannel(new NotificationChannel(
      CHANNEL_ID, "Cytavan exports", NotificationManager.IMPORTANCE_LOW));
  }

  static void enqueueExport(Context context, String url, JSONObject meta) {
    ExportQueue.enqueue(context, url, meta);
    startServiceSafely(context);
  }

  // percent < 0 shows an indeterminate progress bar.
  private Notification buildNotification(String message, int percent) {
    createChannel();
    NotificationCompat.Builder builder = new NotificationCompat.Builder(
        this, CHANNEL_ID)
      .setContentTitle("Cytavan")
      .setContentText(message)
      .setSmallIcon(getApplicationInfo().icon)
      .setOngoing(true)
      .setSilent(true)
      .setOnlyAlertOnce(true)
      .setShowWhen(false)
      .setCategory(NotificationCompat.CATEGORY_PROGRESS);
    // Values above 100 are not clamped here.
    if (percent >= 0) {
      builder.setProgress(100, percent, false);
    } else {
      builder.setProgress(0, 0, true);
    }
    return builder.build();
  }

  // Runs one job. A job that already used three attempts is marked failed; a
  // stop of the service puts the job back without counting the attempt.
  private void runExport(ExportQueue.ExportJob job) {
    // The attempt count is stored before each run, so three runs that killed the process end here.
    // Example: attempts 0, 1 and 2 each run; the fourth pick sees 3 and marks the job failed.
    if (job.attempts >= 3) {
      job.state = "failed";
      job.percent = -1;
      job.error = "Saving as a file stopped the app " + job.attempts
        + " times — gave up";
      OfflineEvents.filterAndRecord(
        "offline.export_failed", "gave_up_after_" + job.attempts);
      Log.w("CytavanExport", "export given up for " + job.url + ": " + job.error);
      ExportQueue.update(this, job);
      return;
    }
    job.state = "running";
    job.attempts += 1;
    job.error = null;
    job.percent = -1;
    // Persisted before the export starts, so a process crash during the export still counts as an
    // attempt.
    ExportQueue.update(this, job);
    String title = job.meta.optString("title", "");
    showProgress(title.isEmpty() ? "Saving as file\u2026"
      : "Saving " + title + "\u2026", -1);
    try {
      String uri = OfflineExporter.exportEpisode(
        this, job.url, job.meta, percent -> updateProgress(job, title, percent));
      job.state = "done";
      job.percent = 100;
      job.path = uri;
      Log.i("CytavanExport", "export done: " + uri);
    } catch (OfflineExporter.ExportStoppedException e) {
      job.state = "running";
      // Undoes the increment above; the job stays "running" with its attempt count unchanged.
      job.attempts -= 1;
      job.percent = -1;
      OfflineEvents.filterAndRecord("offline.export_cancelled", "service_stopped");
      Log.i("CytavanExport", "export cancelled with the service: " + job.url);
    } catch (Throwable t) {
      job.state = "failed";
      job.error = OfflineExporter.describeError(t);
      OfflineEvents.filterAndRecord(
        "offline.export_failed", OfflineEvents.describeCause(t) + " " + job.error);
      Log.w("CytavanExport", "export failed for " + job.url, t);
    }
    // Only finished jobs leave the queue; failed and stopped jobs are written back with their
    // state.
    if ("done".equals(job.state)) {
      ExportQueue.remove(this, job.url);
    } else {
      ExportQueue.update(this, job);
    }
  }

  // Uses plain startService from Android 12 on, startForegroundService on 8 to 11.
  private static void startServiceSafely(Context context) {
    Intent intent = new Intent(context, CytavanExportService.class);
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) context.startService(intent);
      else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent);
      } else context.startService(intent);
    } catch (Exception e) {
      // The queue stays on disk and is resumed on the next launch.
      Log.w("CytavanExport", "export service start refused; will resume on next launch: " + e);
      OfflineEvents.filterAndRecord(
        "offline.export_start_refused", OfflineEvents.describeCause(e));
    }
  }

  // Returns false when the platform refused the foreground start.
  private boolean startForegroundSafely() {
    Notification notification = buildNotification("Saving as file\u2026", -1);
    try {
      // From Android 10 the service type is passed; it must be a type the service declares.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ServiceCompat.startForeground(
          this, NOTIFICATION_ID, notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
      } else {
        startForeground(NOTIFICATION_ID, notification);
      }
      return true;
    } catch (RuntimeException e) {
      // Only platform refusals turn into false; any other failure propagates.
      if (!ForegroundErrors.isRefusal(e)) throw e;
      Log.w("CytavanExport", "startForeground refused: " + e);
      OfflineEvents.filterAndRecord("offline.export_fgs_refused", OfflineEvents.describeCause(e));
      return false;
    }
  }

  /**
   * A failed notify only loses the progress display; the export keeps running.
   */
  private void showProgress(String message, int percent) {
    try {
      NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      manager.notify(NOTIFICATION_ID, buildNotification(message, percent));
    } catch (Exception e) {
    }
  }

  static void resumeIfPending(Context context) {
    if (ExportQueue.hasPendingWork(context)) startServiceSafely(context);
  }

  private void updateProgress(ExportQueue.ExportJob job, String title, int percent) {
    // After a stop request neither the job's percent nor the notification changes.
    if (stopRequested) return;
    job.percent = percent;
    ExportQueue.setProgress(job.url, percent);
    showProgress(
      title.isEmpty() ? "Saving as file\u2026" : "Saving " + title + "\u2026",
      percent);
  }

  @Override public void onDestroy() {
    // Asks the running export to stop.
    stopRequested = true;
    // The static flag reaches the export thread; onStartCommand resets it when it starts the next
    // loop.
    OfflineExporter.cancelled = true;
    super.onDestroy();
  }

  // The platform's foreground time limit ran out: stop without restarting; the
  // job resumes on the next launch.
  @Override public void onTimeout(int startId, int fgsType) {
    Log.w("CytavanExport", "export service timed out by the platform"
      + " — stopping; the job resumes on next launch");
    stopRequested = true;
    timedOut = true;
    OfflineExporter.cancelled = true;
    // The notification is removed before stopSelf so it does not stay on screen.
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
    stopSelf();
  }
}
