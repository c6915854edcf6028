package app.embed

import android.content.Context
import org.json.JSONObject

/** What this build reads from the update pointer. */
object BuildContract {
    /** The update pointer from the pointer URLs; null when none answers. */
    fun readPointer(context: Context): JSONObject? = SportsModuleLoader.fetchPointer(context)
}
