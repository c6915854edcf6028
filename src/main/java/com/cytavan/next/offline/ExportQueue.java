/*
 * Keeps a persistent list of export jobs keyed by URL, stored as one JSON array string in a
 * private SharedPreferences file, and changes it by reading the whole list, modifying it and
 * writing it back. ExportJob converts between fields and JSON, and every queue method reloads the
 * list through loadJobs rather than caching it. A running job's percent lives only in a static
 * in-memory map: setProgress writes it, getJob lays it over a running job, and update or remove
 * clear it. The queue methods share the class lock, so their read-modify-write steps cannot
 * interleave within one process.
 */
package com.cytavan.next.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The durable export queue.
 *
 * Jobs are persisted in a SharedPreferences record and processed one at a time;
 * live progress of a running job is kept in memory only.
 */
abstract class ExportQueue {
  /**
   * A job is identified by its url, starts in the queued state and keeps percent at -1 until
   * another value is set.
   */
  static final class ExportJob {
    final String url;
    final JSONObject meta;
    String state;
    int percent;
    int attempts;
    long updatedAt;
    String error;
    String path;

    ExportJob(String url, JSONObject meta) {
      this.url = url;
      this.meta = meta;
      this.state = "queued";
      this.percent = -1;
    }

    static ExportJob fromJson(JSONObject value) {
      // A record without a url gets the empty string, which loadJobs then drops. A missing or
      // non-object meta becomes an empty object.
      ExportJob job = new ExportJob(value.optString("url", ""), value.optJSONObject("meta") == null ? new JSONObject() : value.optJSONObject("meta"));
      job.state = value.optString("state", "queued");
      job.percent = value.optInt("percent", -1);
      job.attempts = value.optInt("attempts", 0);
      job.updatedAt = value.optLong("updatedAt", 0);
      // error and path stay null unless their keys exist, matching toJson, which omits them when
      // null, so a null survives a round trip.
      job.error = value.has("error") ? value.optString("error") : null;
      job.path = value.has("path") ? value.optString("path") : null;
      return job;
    }

    JSONObject toJson() throws JSONException {
      JSONObject value = new JSONObject();
      value.put("url", url);
      value.put("meta", meta);
      value.put("state", state);
      value.put("percent", percent);
      value.put("attempts", attempts);
      value.put("updatedAt", updatedAt);
      if (error != null) value.put("error", error);
      if (path != null) value.put("path", path);
      return value;
    }

    /**
     * Carries only state, percent, error and path, leaving out url, meta, attempts and updatedAt.
     */
    JSONObject toStatusJson() throws JSONException {
      JSONObject value = new JSONObject();
      value.put("state", state);
      value.put("percent", percent);
      if (error != null) value.put("error", error);
      if (path != null) value.put("path", path);
      return value;
    }
  }

  /**
   * Lasts only as long as the process and is keyed by job url, like the stored list.
   */
  private static final ConcurrentHashMap<String, Integer> progressByUrl = new ConcurrentHashMap<>();

  static synchronized List<ExportJob> loadJobs(Context context) {
    List<ExportJob> jobs = new ArrayList<>();
    try {
      // A missing record reads as an empty array.
      JSONArray records = new JSONArray(getPrefs(context).getString("jobs", "[]"));
      for (int i = 0; i < records.length(); i++) {
        ExportJob job = ExportJob.fromJson(records.getJSONObject(i));
        if (!job.url.isEmpty()) jobs.add(job);
      }
    } catch (Exception error) {
      Log.w("CytavanExport", "export queue unreadable — starting empty", error);
    }
    return jobs;
  }

  static synchronized ExportJob enqueue(Context context, String url, JSONObject meta) {
    List<ExportJob> jobs = loadJobs(context);
    for (ExportJob job : jobs) {
      if (!job.url.equals(url)) continue;
      // An already-active job answers with its current state; anything else
      // is queued again.
      if ("queued".equals(job.state) || "running".equals(job.state)) return job;
      // The job resets for a new run but keeps its earlier meta. Its fresh updatedAt places it
      // behind older queued jobs in nextJob.
      job.state = "queued";
      job.error = null;
      job.percent = -1;
      job.attempts = 0;
      job.updatedAt = System.currentTimeMillis();
      saveJobs(context, jobs);
      return job;
    }
    ExportJob job = new ExportJob(url, meta == null ? new JSONObject() : meta);
    job.updatedAt = System.currentTimeMillis();
    jobs.add(job);
    saveJobs(context, jobs);
    return job;
  }

  static synchronized ExportJob getJob(Context context, String url) {
    for (ExportJob job : loadJobs(context)) {
      if (job.url.equals(url)) {
        Integer percent = progressByUrl.get(url);
        // The live value replaces the stored percent only while the job is running. A job in any
        // other state keeps its saved percent.
        if (percent != null && "running".equals(job.state)) job.percent = percent;
        return job;
      }
    }
    return null;
  }

  static synchronized boolean hasPendingWork(Context context) {
    return nextJob(context) != null;
  }

  /** The running job when one exists, otherwise the oldest queued job. */
  static synchronized ExportJob nextJob(Context context) {
    ExportJob oldestQueued = null;
    for (ExportJob job : loadJobs(context)) {
      // The first running job found is returned at once, ahead of any queued job.
      if ("running".equals(job.state)) return job;
      // The strict less-than keeps the earlier list entry when two timestamps tie.
      if ("queued".equals(job.state) && (oldestQueued == null || job.updatedAt < oldestQueued.updatedAt)) {
        oldestQueued = job;
      }
    }
    return oldestQueued;
  }

  private static SharedPreferences getPrefs(Context context) {
    return context.getSharedPreferences("cytavan-export-jobs", Context.MODE_PRIVATE);
  }

  /**
   * This is not synchronized: the concurrent map alone guards these writes, and nothing is
   * persisted.
   */
  static void setProgress(String url, int percent) {
    progressByUrl.put(url, percent);
  }

  static synchronized void update(Context context, ExportJob updated) {
    // Live progress is dropped first, so getJob afterwards reads the saved percent. This happens
    // even when no stored job matches, in which case nothing is saved.
    progressByUrl.remove(updated.url);
    List<ExportJob> jobs = loadJobs(context);
    for (int i = 0; i < jobs.size(); i++) {
      if (jobs.get(i).url.equals(updated.url)) {
        updated.updatedAt = System.currentTimeMillis();
        jobs.set(i, updated);
        saveJobs(context, jobs);
        return;
      }
    }
  }

  /** Forget a job and its in-memory progress. */
  static synchronized void remove(Context context, String url) {
    progressByUrl.remove(url);
    List<ExportJob> jobs = loadJobs(context);
    if (jobs.removeIf(job -> job.url.equals(url))) saveJobs(context, jobs);
  }

  private static synchronized void saveJobs(Context context, List<ExportJob> jobs) {
    try {
      JSONArray records = new JSONArray();
      for (ExportJob job : jobs) records.put(job.toJson());
      // commit writes synchronously, so the next loadJobs in the same call chain sees the change.
      // Failures are only logged.
      getPrefs(context).edit().putString("jobs", records.toString()).commit();
    } catch (Exception error) {
      Log.w("CytavanExport", "could not save the export queue", error);
    }
  }
}
