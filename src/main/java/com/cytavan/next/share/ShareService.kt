/*
 * Reports sharing's state from the preferences ConsentManager writes; asked turns true once any
 * answer is stored, so a stored false still counts as answered.
 */
package com.cytavan.next.share

import android.content.Context
import org.json.JSONObject

/** Sharing's state as it follows from the kept consent. */
object ShareService {
    /** {"asked": whether the user has answered, "consent": the answer (false until answered)}. */
    fun state(context: Context): JSONObject {
        val prefs = context.getSharedPreferences(ConsentManager.PREFS, Context.MODE_PRIVATE)
        return JSONObject()
            .put("asked", prefs.contains(ConsentManager.KEY))
            .put("consent", prefs.getBoolean(ConsentManager.KEY, false))
    }
}
