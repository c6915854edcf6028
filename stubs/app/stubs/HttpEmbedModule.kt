// Stand-in for the embed module, the outside code the app loads through SportsModuleLoader:
// fetches the URL over HTTP for real, sending the origin as the Origin and Referer headers.
package app.stubs

import android.content.Context
import app.embed.EmbedModule
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class HttpEmbedModule : EmbedModule {
    private val client = OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build()

    override fun fetch(context: Context, url: String, origin: String, headersJson: String): EmbedModule.Result {
        val request = Request.Builder().url(url).apply {
            val headers = JSONObject(headersJson)
            for (name in headers.keys()) header(name, headers.getString(name))
            header("Origin", origin)
            header("Referer", "$origin/")
        }.build()
        return try {
            client.newCall(request).execute().use { EmbedModule.Result(it.code, it.body?.bytes() ?: ByteArray(0)) }
        } catch (e: IOException) {
            EmbedModule.Result(0, ByteArray(0))
        }
    }
}
