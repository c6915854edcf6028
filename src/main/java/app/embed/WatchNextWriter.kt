/*
 * Mirrors a JSON list of titles from JS into the TV provider's Watch Next programs. sync first
 * deletes every Watch Next row the app can reach, then inserts one continue-watching movie row per
 * array entry, and reports both counts as JSON. optText keeps absent, null or blank optional
 * fields out of the row, so those columns stay unset.
 */
package app.embed

import android.content.ContentValues
import android.content.Context
import android.media.tv.TvContract.WatchNextPrograms
import org.json.JSONArray
import org.json.JSONObject

/** Writes the titles JS hands over to Android TV's Watch Next row through the TV provider. */
object WatchNextWriter {

    /**
     * Replaces the app's Watch Next rows with the titles in [json], a JSON array of
     * `{id, title, description?, poster?, link?, position?, duration?, lastWatched?}` (times in ms).
     * Answers `{"removed": n, "written": m}`.
     */
    fun sync(context: Context, json: String): String {
        // A malformed array throws here, before anything is deleted.
        val titles = JSONArray(json)
        val resolver = context.contentResolver
        // The provider only lets an app touch its own rows.
        val removed = resolver.delete(WatchNextPrograms.CONTENT_URI, null, null)
        var written = 0
        for (i in 0 until titles.length()) {
            val t = titles.getJSONObject(i)
            val values = ContentValues().apply {
                // id and title are required: getString throws on a missing one, ending sync after
                // the delete with earlier entries already inserted.
                put(WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID, t.getString("id"))
                put(WatchNextPrograms.COLUMN_TITLE, t.getString("title"))
                put(WatchNextPrograms.COLUMN_TYPE, WatchNextPrograms.TYPE_MOVIE)
                put(WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE)
                // A missing lastWatched stamps the row with the current time.
                put(WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, t.optLong("lastWatched", System.currentTimeMillis()))
                put(WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, t.optLong("position", 0L).toInt())
                put(WatchNextPrograms.COLUMN_DURATION_MILLIS, t.optLong("duration", 0L).toInt())
                optText(t, "description")?.let { put(WatchNextPrograms.COLUMN_SHORT_DESCRIPTION, it) }
                optText(t, "poster")?.let { put(WatchNextPrograms.COLUMN_POSTER_ART_URI, it) }
                optText(t, "link")?.let { put(WatchNextPrograms.COLUMN_INTENT_URI, it) }
            }
            // insert answers null when the provider does not take the row, and only accepted rows
            // count, so written can be lower than the array's length.
            if (resolver.insert(WatchNextPrograms.CONTENT_URI, values) != null) written++
        }
        return JSONObject().put("removed", removed).put("written", written).toString()
    }

    /**
     * isNull covers both an absent key and a JSON null; an empty string also reads as null.
     */
    private fun optText(o: JSONObject, key: String): String? =
        if (o.isNull(key)) null else o.optString(key).ifEmpty { null }
}
