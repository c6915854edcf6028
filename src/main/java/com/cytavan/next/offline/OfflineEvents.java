package com.cytavan.next.offline;

import android.content.Context;
import android.util.Log;

import app.diagnostics.CrashReporter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BiPredicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notable offline events: always logged, and kept as one JSON record per
 * file under {@code files/events/} — at most 30 files, and each name and
 * reason once per process.
 */
public abstract class OfflineEvents {
    private static final int MAX_FILES = 30;
    private static final int MAX_DETAILS = 80;

    /** Set by {@link #init}. */
    private static volatile Context appContext;

    /** "name|why" keys already kept, so each combination is written once
     *  per process. */
    private static final Set<String> recentKeys =
            new HashSet<>();

    public static void init(Context context) {
        // Only the application context is kept, so no activity is held here.
        appContext = context.getApplicationContext();
    }

    private static synchronized void writeEvent(String name, String why) {
        Context app = appContext;
        // Before init nothing is written and, because of the short-circuit, the key is not used
        // up, so the same event can still be kept later. Once added, a key stays even if writing
        // fails, so that combination is not tried again.
        if (app == null || !recentKeys.add(name + "|" + why)) return;
        try {
            File dir = new File(app.getFilesDir(), "events");
            if (!dir.exists() && !dir.mkdirs()) return;
            File[] existing = dir.listFiles();
            // Once 30 files wait to be drained, new events are dropped, though their keys are
            // still used up.
            if (existing != null && existing.length >= MAX_FILES) return;
            JSONObject event = new JSONObject()
                    .put("name", CrashReporter.sanitize(name))
                    .put("why", CrashReporter.sanitize(why))
                    .put("at", System.currentTimeMillis());
            // Milliseconds plus nanoTime keep two events in the same millisecond from sharing a
            // name.
            File out = new File(dir,
                    "event-" + System.currentTimeMillis()
                            + "-" + System.nanoTime() + ".json");
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(event.toString().getBytes(
                        StandardCharsets.UTF_8));
            }
        } catch (Throwable e) {
            // The diagnostic never becomes the incident.
            Log.w("CytavanEvent", "could not keep an event: " + e);
        }
    }

    /**
     * Records an event through {@link #filterAndRecord}; {@code context} is
     * not used.
     *
     * @param why the reason, e.g. a {@link #describeCause(Throwable)} label
     */
    public static void logWhy(Context context, String name, String why) {
        filterAndRecord(name, why);
    }

    /**
     * Like {@link #logWhy} but appends a bounded, sanitised JSON snapshot.
     */
    public static void logWithDetails(Context context, String name, String why,
                                      JSONObject details) {
        filterAndRecord(name, appendDetails(why, details));
    }

    public static void filterAndRecord(String name, String why) {
        // Always logged; the filter can keep it out of the event files.
        Log.w("CytavanEvent", name + " why=" + why);
        BiPredicate<String, String> filter = OfflineEvents.filter;
        // A null filter keeps every event; a filter returning true keeps it out of the files only.
        if (filter == null || !filter.test(name, why)) {
            writeEvent(name, why);
        }
    }

    /** When set and it returns true, the event is not written to a file. */
    static volatile BiPredicate<String, String> filter;

    /**
     * Every kept event as one JSON array; the files are deleted as they are
     * read.
     */
    static synchronized String drainEvents(Context app) {
        // Drain and writeEvent both lock the class, so a drain never interleaves with a write.
        JSONArray drained = new JSONArray();
        File[] files = new File(app.getFilesDir(), "events").listFiles();
        // No events folder gives "[]".
        if (files == null) return drained.toString();
        // Every file is deleted after reading, readable or not, so a corrupt record is not
        // returned again.
        for (File file : files) {
            try {
                drained.put(new JSONObject(new String(
                        CrashReporter.readFile(file),
                        StandardCharsets.UTF_8)));
            } catch (Throwable read) {
                Log.w("CytavanEvent",
                        "unreadable event record " + file.getName());
            }
            if (!file.delete()) {
                Log.w("CytavanEvent", "could not delete " + file.getName());
            }
        }
        return drained.toString();
    }

    /**
     * A short "outer:inner" label of class names for an exception and its
     * deepest cause, at most six levels down — never the message.
     */
    public static String describeCause(Throwable cause) {
        if (cause == null) return "";
        Throwable deepest = cause;
        // Follows at most six causes and stops at a self-cause; IOException caused by
        // SocketException caused by EOFException gives "IOException:EOFException".
        for (int depth = 0;
                deepest.getCause() != null
                        && deepest.getCause() != deepest
                        && depth < 6;
                depth++) {
            deepest = deepest.getCause();
        }
        String outer = cause.getClass().getSimpleName();
        return deepest == cause ? outer
                : outer + ":" + deepest.getClass().getSimpleName();
    }

    static String appendDetails(String label, JSONObject details) {
        if (details == null || details.length() == 0) return label;
        String json = CrashReporter.sanitize(details.toString());
        // Cut after sanitising, so the snapshot can end mid-value and is then no longer valid
        // JSON.
        if (json.length() > MAX_DETAILS) json = json.substring(0, MAX_DETAILS);
        return label + " " + json;
    }

}
