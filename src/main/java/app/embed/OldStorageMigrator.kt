package app.embed

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.facebook.react.bridge.Promise
import org.json.JSONObject

/**
 * What an earlier install of the app stored: React Native's AsyncStorage database `RKStorage`,
 * table `catalystLocalStorage` (key, value).
 */
object OldStorageMigrator {

    private const val DB = "RKStorage"

    /** Resolves the old store as a JSON object string of key to value, or "" when there is none. */
    fun read(context: Context, promise: Promise) {
        Thread {
            val file = context.getDatabasePath(DB)
            if (!file.isFile) {
                promise.resolve("")
                return@Thread
            }
            try {
                val out = JSONObject()
                SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                    db.rawQuery("SELECT key, value FROM catalystLocalStorage", null).use { c ->
                        while (c.moveToNext()) out.put(c.getString(0), c.getString(1))
                    }
                }
                promise.resolve(if (out.length() == 0) "" else out.toString())
            } catch (e: Exception) {
                promise.reject("old_storage", e)
            }
        }.start()
    }

    /** Removes the old store once JS has taken it. */
    fun confirm(context: Context) {
        context.deleteDatabase(DB)
    }
}
