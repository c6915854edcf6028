package app.diagnostics

import okhttp3.Dns
import okhttp3.Interceptor
import okhttp3.Response
import com.cytavan.next.offline.OfflineEvents
import java.io.IOException
import java.net.ConnectException
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * DNS resolver that falls back to DNS-over-HTTPS when the system resolver
 * fails or returns a block-page address.
 */
internal object DohFallbackDns : Dns {
    /**
     * Addresses remembered as block pages. Any later lookup whose system answer contains one of
     * them is checked against DoH.
     */
    private val blockPageAddresses: MutableSet<InetAddress> = ConcurrentHashMap.newKeySet()
    /**
     * Lowercased hostname mapped to the epoch millisecond when its fallback mark expires.
     */
    private val fallbackUntil = ConcurrentHashMap<String, Long>()

    override fun lookup(hostname: String): List<InetAddress> {
        // A failed system lookup becomes null so DoH can still be tried and a missing answer is
        // handled in fallbackLookup.
        val systemResult = try {
            Dns.SYSTEM.lookup(hostname)
        } catch (e: UnknownHostException) {
            null
        }

        val alreadyBlocked = isHostBlocked(hostname)

        if (systemResult != null && systemResult.isNotEmpty() &&
            (alreadyBlocked || systemResult.any { it in blockPageAddresses })) {
            // Host is marked for fallback or resolved to a known block-page address: ask DoH.
            val doh = DohResolver.resolve(hostname)
            if (doh != null) {
                // DoH disagrees with the system resolver: put its address first.
                if (systemResult.none { it == doh }) {
                    // Only a lone system address is remembered. A multi-address answer is returned
                    // but none of its addresses are recorded.
                    if (alreadyBlocked && systemResult.size == 1) {
                        blockPageAddresses.add(systemResult[0])
                    }
                    OfflineEvents.filterAndRecord("dns.fallback", "blockpage")
                    // System addresses stay after the DoH one so they are still available if it
                    // cannot be reached.
                    return listOf(doh) + systemResult
                }
            }
        }

        return fallbackLookup(
            systemResult = systemResult,
            doh = { DohResolver.resolve(hostname) },
            isPrivate = { it.isPrivateAddress() },
            hostname = hostname,
            onFallback = { OfflineEvents.filterAndRecord("dns.fallback", "okhttp") },
        )
    }

    private fun isHostBlocked(host: String): Boolean {
        // Keys are lowercased here and in the interceptor, so host case never splits entries.
        val until = fallbackUntil[host.lowercase()]
        if (until != null) {
            // Expired marks are removed lazily, only when read.
            if (until > System.currentTimeMillis()) return true
            // Expired entry
            fallbackUntil.remove(host.lowercase())
        }
        return false
    }

    /**
     * Keeps the system result unless it is missing, empty or contains a private
     * address; in those cases the DoH result is used when available.
     */
    fun fallbackLookup(
        systemResult: List<InetAddress>?,
        doh: () -> InetAddress?,
        isPrivate: (InetAddress) -> Boolean,
        hostname: String,
        onFallback: () -> Unit,
    ): List<InetAddress> {
        // A non-empty answer with no private address is returned as is, and DoH is never called.
        if (!systemResult.isNullOrEmpty() && systemResult.none(isPrivate)) {
            return systemResult
        }
        val address = doh()
        if (address != null) {
            onFallback()
            // The DoH address replaces the whole system list.
            return listOf(address)
        }
        if (systemResult.isNullOrEmpty()) {
            // With no system answer and no DoH answer, the failure is reported like a normal
            // failed lookup.
            throw UnknownHostException(hostname)
        }
        return systemResult
    }

    /**
     * 10 × 60,000 = 600,000 ms.
     */
    private const val FALLBACK_TTL_MS = 10 * 60_000L // 10 minutes

    /**
     * Whether a failed connection should trigger DNS fallback and retry:
     * TLS handshake, peer verification and connect failures.
     */
    fun isRetryableFailure(e: IOException): Boolean {
        return when (e) {
            is SSLHandshakeException,
            is SSLPeerUnverifiedException,
            is ConnectException -> true
            else -> false
        }
    }

    /**
     * Marks an HTTPS host for DNS fallback after a retryable failure and
     * retries the request once.
     */
    object FallbackInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            try {
                return chain.proceed(request)
            } catch (e: IOException) {
                val host = request.url.host.lowercase()
                if (request.url.isHttps) {
                    // An already marked host is not retried, so each host gets at most one retry
                    // per mark window.
                    if (DohFallbackDns.isRetryableFailure(e) &&
                        !DohFallbackDns.isHostBlocked(host) &&
                        DohResolver.canResolve(host)
                    ) {
                        // While this mark is live, lookup consults DoH for the host.
                        DohFallbackDns.fallbackUntil[host] =
                            System.currentTimeMillis() + DohFallbackDns.FALLBACK_TTL_MS
                        // A failure of this retry propagates and is not caught again.
                        return chain.proceed(request)
                    }
                }
                throw e
            }
        }
    }

}
