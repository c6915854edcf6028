package app.cache

import android.database.sqlite.SQLiteDatabase
import android.util.Log
import app.diagnostics.DohResolver
import com.facebook.react.modules.network.OkHttpClientProvider

/** Drops what the process holds in memory and can rebuild on demand. */
class CacheCleaner private constructor() {

    /**
     * Forgets the kept DoH answers, closes the shared HTTP client's idle connections and lets
     * SQLite free the memory it does not need (what the platform does on low memory).
     */
    fun clean() {
        DohResolver.clearCache()
        val pool = OkHttpClientProvider.getOkHttpClient().connectionPool
        // Closing a TLS connection writes to the network, so it happens off the calling thread.
        Thread({ pool.evictAll() }, "cytavan-evict").start()
        try {
            SQLiteDatabase.releaseMemory()
        } catch (e: Throwable) {
            Log.w("CytavanCache", "SQLite memory not released: $e")
        }
    }

    companion object {
        private val instance = CacheCleaner()

        @JvmStatic
        fun get(): CacheCleaner = instance
    }
}
