package app.diagnostics

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The latest playback events (decoders, formats, playback starts), kept in memory so that a
 * recorded crash carries what the player was doing.
 */
object Breadcrumb {

    private const val MAX_CRUMBS = 20

    private val crumbs = ArrayDeque<JSONObject>()

    /** Playbacks started in this process; each start crumb carries its number. */
    private var playbacks = 0

    /** Keeps one event; the oldest is dropped past [MAX_CRUMBS]. */
    @JvmStatic
    fun record(context: Context, kind: String, text: String) {
        val crumb = JSONObject()
            .put("at", System.currentTimeMillis())
            .put("kind", kind)
            .put("text", CrashReporter.sanitize(text))
        synchronized(crumbs) {
            crumbs.addLast(crumb)
            while (crumbs.size > MAX_CRUMBS) crumbs.removeFirst()
        }
    }

    /** Marks the start of a new playback; the events after it belong to that playback. */
    @JvmStatic
    fun onPlaybackStart(context: Context) {
        val number = synchronized(crumbs) { ++playbacks }
        record(context, "start", "playback $number")
    }

    /** The kept events, oldest first. */
    internal fun snapshot(): JSONArray = synchronized(crumbs) { JSONArray(crumbs.toList()) }
}
