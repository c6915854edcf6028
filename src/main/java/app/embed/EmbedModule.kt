package app.embed

import android.content.Context

/** The embed module: outside code the app loads to fetch stream bytes for a remembered origin. */
interface EmbedModule {
    /**
     * Fetches [url] on behalf of [origin] with the request headers in [headersJson] (a JSON
     * object of name to value). Status 0 means the fetch itself failed.
     */
    fun fetch(context: Context, url: String, origin: String, headersJson: String): Result

    class Result(@JvmField val status: Int, @JvmField val body: ByteArray)
}
