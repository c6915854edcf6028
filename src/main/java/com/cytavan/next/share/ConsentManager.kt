/*
 * Stores the user's share-consent answer in private preferences; ShareService reads the same file
 * and key.
 */
package com.cytavan.next.share

import android.content.Context

/** The user's answer to the share consent, kept in preferences. */
object ConsentManager {
    internal const val PREFS = "cytavan.share"
    internal const val KEY = "consent"

    fun setConsent(context: Context, yes: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, yes).apply()
    }
}
