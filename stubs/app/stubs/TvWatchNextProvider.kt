// Stand-in for Android TV's TV provider (authority "android.media.tv", owned by the TV launcher),
// keeping the Watch Next table (watch_next_program) in an in-memory SQLite database. Tests register
// it with Robolectric: Robolectric.setupContentProvider(TvWatchNextProvider::class.java, TvContract.AUTHORITY).
package app.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.media.tv.TvContract.WatchNextPrograms
import android.net.Uri

class TvWatchNextProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        // Only these columns exist, so a value for any other Watch Next column makes the insert
        // fail and return null, where the platform TV provider stores every Watch Next column.
        db.execSQL(
            "CREATE TABLE $TABLE (${WatchNextPrograms._ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMNS.joinToString(", ") + ")",
        )
        return true
    }

    override fun getType(uri: Uri): String =
        if (rowId(uri) == null) WatchNextPrograms.CONTENT_TYPE else WatchNextPrograms.CONTENT_ITEM_TYPE

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val (where, args) = scope(uri, selection, selectionArgs)
        return db.query(TABLE, projection, where, args, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val row = ContentValues(values).apply { put(WatchNextPrograms.COLUMN_PACKAGE_NAME, caller()) }
        val id = db.insert(TABLE, null, row)
        return if (id < 0) null else ContentUris.withAppendedId(WatchNextPrograms.CONTENT_URI, id)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val (where, args) = scope(uri, selection, selectionArgs)
        return db.delete(TABLE, where, args)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val (where, args) = scope(uri, selection, selectionArgs)
        return db.update(TABLE, values, where, args)
    }

    /** Limits a call to the caller's own rows (and the row the uri names). */
    private fun scope(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Pair<String, Array<String>> {
        var where = "${WatchNextPrograms.COLUMN_PACKAGE_NAME} = ?"
        val args = mutableListOf(caller())
        rowId(uri)?.let { where += " AND ${WatchNextPrograms._ID} = ?"; args += it.toString() }
        if (selection != null) { where += " AND ($selection)"; args += selectionArgs.orEmpty() }
        return where to args.toTypedArray()
    }

    private fun caller(): String = callingPackage ?: context!!.packageName

    /**
     * Every uri reaches the Watch Next table whatever its path, unlike the platform TV provider,
     * which also serves channels and programs and rejects paths it does not know.
     */
    private fun rowId(uri: Uri): Long? = uri.pathSegments.getOrNull(1)?.toLongOrNull()

    private companion object {
        const val TABLE = "watch_next_program"
        val COLUMNS = listOf(
            WatchNextPrograms.COLUMN_PACKAGE_NAME,
            WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID,
            WatchNextPrograms.COLUMN_TITLE,
            WatchNextPrograms.COLUMN_SHORT_DESCRIPTION,
            WatchNextPrograms.COLUMN_TYPE,
            WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE,
            WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS,
            WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS,
            WatchNextPrograms.COLUMN_DURATION_MILLIS,
            WatchNextPrograms.COLUMN_POSTER_ART_URI,
            WatchNextPrograms.COLUMN_INTENT_URI,
        )
    }
}
