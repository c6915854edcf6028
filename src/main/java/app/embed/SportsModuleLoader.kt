package app.embed

import android.content.Context
import android.net.Uri
import android.util.Log
import com.cytavan.next.R
import com.facebook.react.modules.network.OkHttpClientProvider
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Request
import org.json.JSONObject

/**
 * Loads the embed module and fetches the update pointer, one JSON document that the first
 * pointer URL to answer serves.
 */
object SportsModuleLoader {

    /** Pointer URLs, tried in order; the start fills them from `R.array.pointer_urls`. */
    @JvmField
    @Volatile
    var pointerUrls: List<String> = emptyList()

    @Volatile
    private var module: EmbedModule? = null

    /** Origin the loader holds per stream URL. */
    private val origins = ConcurrentHashMap<String, String>()

    fun getPointerUrls(): List<String> = pointerUrls

    /** The pointer from [pointerUrls]; null when none answers. */
    fun fetchPointer(context: Context): JSONObject? = fetchPointer(context, pointerUrls)

    /** The pointer from the first of [urls] that answers 200 with a JSON object; null when none does. */
    fun fetchPointer(context: Context, urls: List<String>): JSONObject? {
        val client = OkHttpClientProvider.getOkHttpClient().newBuilder()
            .callTimeout(15, TimeUnit.SECONDS)
            .build()
        for (url in urls) {
            try {
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (response.code == 200) return JSONObject(response.body!!.string())
                    Log.w("CytavanPointer", "pointer $url: HTTP ${response.code}")
                }
            } catch (e: Exception) {
                Log.w("CytavanPointer", "pointer $url: $e")
            }
        }
        return null
    }

    /** The origin held for the stream at [uri], or null. */
    fun recallOrigin(uri: Uri): String? = origins[uri.toString()]

    fun getEmbedModule(): EmbedModule? = module

    /** Loads the embed module named by `R.string.embed_module_class`; null when it can't be loaded. */
    @Synchronized
    fun loadModule(context: Context): EmbedModule? {
        module?.let { return it }
        return try {
            val name = context.getString(R.string.embed_module_class)
            (Class.forName(name, true, context.classLoader).getDeclaredConstructor().newInstance() as EmbedModule)
                .also { module = it }
        } catch (e: Exception) {
            Log.w("CytavanEmbed", "embed module not loaded: $e")
            null
        }
    }
}
