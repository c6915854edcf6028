package app.diagnostics

import android.util.Log
import app.diagnostics.net.HttpResponse
import java.io.IOException
import java.net.InetAddress
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * DNS-over-HTTPS lookups through the JSON API (`?name=<host>&type=A`, answered as
 * `application/dns-json`) of the resolver at [endpoint].
 *
 * Its own client uses the system resolver only, so a lookup never goes back through
 * [DohFallbackDns].
 */
object DohResolver {

    /** Resolver URL; the start fills it from `R.string.doh_endpoint`. Empty = no DoH. */
    @JvmStatic
    @Volatile
    var endpoint: String = ""

    private const val TYPE_A = 1
    private const val TYPE_AAAA = 28

    /** Shortest time an answer is kept, whatever its TTL. */
    private const val MIN_TTL_MS = 60_000L

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .dns(Dns.SYSTEM)
            .callTimeout(5, TimeUnit.SECONDS)
            .build()
    }

    /** Lowercased host mapped to its DoH address and the epoch millisecond it expires. */
    private val answers = ConcurrentHashMap<String, Pair<InetAddress, Long>>()

    /** The first IPv4 (else IPv6) address DoH gives for [host]; null when there is none. */
    @JvmStatic
    fun resolve(host: String): InetAddress? {
        val key = host.lowercase()
        answers[key]?.let { (address, until) ->
            if (until > System.currentTimeMillis()) return address
            answers.remove(key)
        }
        return try {
            (query(host, TYPE_A) ?: query(host, TYPE_AAAA))?.let { (address, ttlMs) ->
                answers[key] = address to System.currentTimeMillis() + maxOf(ttlMs, MIN_TTL_MS)
                address
            }
        } catch (e: Exception) {
            Log.w("CytavanDoh", "lookup of $host failed: $e")
            null
        }
    }

    /** Whether DoH has an address for [host]. */
    @JvmStatic
    fun canResolve(host: String): Boolean = resolve(host) != null

    /** Forgets every kept answer; the next lookups ask the resolver again. */
    fun clearCache() {
        answers.clear()
    }

    /** One question of [type] for [host]: the first answer of that type and its TTL in ms. */
    private fun query(host: String, type: Int): Pair<InetAddress, Long>? {
        val url = endpoint.toHttpUrlOrNull()?.newBuilder()
            ?.addQueryParameter("name", host)
            ?.addQueryParameter("type", type.toString())
            ?.build() ?: return null
        val request = Request.Builder().url(url).header("Accept", "application/dns-json").build()
        client.newCall(request).execute().use { response ->
            if (response.code != 200) throw IOException("HTTP ${response.code}")
            val json = JSONObject(response.body?.string().orEmpty())
            // Status is the DNS RCODE; anything but NOERROR (0) gives no address.
            if (json.optInt("Status", -1) != 0) return null
            val answer = json.optJSONArray("Answer") ?: return null
            for (i in 0 until answer.length()) {
                val record = answer.optJSONObject(i) ?: continue
                // CNAME records in the chain are skipped; their data is a name.
                if (record.optInt("type") != type) continue
                val address = parseLiteral(host, record.optString("data"), type) ?: continue
                return address to record.optLong("TTL", 0L) * 1000
            }
        }
        return null
    }

    /** [data] as an address named [host], or null when it is not an address literal of [type]. */
    private fun parseLiteral(host: String, data: String, type: Int): InetAddress? {
        val literal = when (type) {
            TYPE_A -> Regex("\\d{1,3}(\\.\\d{1,3}){3}").matches(data)
            else -> data.contains(':') && Regex("[0-9A-Fa-f:.]+").matches(data)
        }
        // Only literals reach getByName, so it parses and never looks anything up.
        if (!literal) return null
        return try {
            InetAddress.getByAddress(host, InetAddress.getByName(data).address)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Makes the request to [url] again, connecting to the address DoH gives for its host, after
     * the direct connection failed with [cause]. The URL keeps its host name, so TLS is still
     * checked against it. The DoH address is kept [ttlMs] for later lookups of that host.
     *
     * Throws [cause] when DoH has no address for the host, or the failure of the new attempt.
     */
    @JvmStatic
    fun fetch(
        url: URL,
        tag: String,
        method: String,
        headers: Map<String, String>,
        body: ByteArray?,
        timeoutMs: Int,
        ttlMs: Long,
        cause: Throwable,
    ): HttpResponse {
        val host = url.host
        val address = resolve(host) ?: throw cause
        answers[host.lowercase()] = address to System.currentTimeMillis() + ttlMs
        Log.w("CytavanDoh", "$tag: direct connection to $host failed ($cause), retrying at ${address.hostAddress}")
        val fetchClient = client.newBuilder()
            .dns(object : Dns {
                override fun lookup(hostname: String): List<InetAddress> =
                    if (hostname.equals(host, ignoreCase = true)) listOf(address) else Dns.SYSTEM.lookup(hostname)
            })
            .callTimeout(0, TimeUnit.MILLISECONDS)
            .connectTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .writeTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
            // Like the direct attempt, a redirect is answered as it is, not followed.
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
        val request = Request.Builder().url(url).apply {
            headers.forEach { (name, value) -> header(name, value) }
            method(method, body?.toRequestBody())
        }.build()
        val response = try {
            fetchClient.newCall(request).execute()
        } catch (e: IOException) {
            e.addSuppressed(cause)
            throw e
        }
        return HttpResponse(response.code, response.body?.byteStream()) { response.close() }
    }
}
