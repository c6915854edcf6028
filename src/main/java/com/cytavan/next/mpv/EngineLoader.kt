package com.cytavan.next.mpv

import android.content.Context
import android.os.Build
import android.util.Log
import `is`.xyz.mpv.MPV
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.zip.ZipInputStream

/**
 * Downloads, verifies and loads the on-demand libmpv native engine.
 *
 * The engine is downloaded once, checked against a pinned SHA-256 and extracted
 * into internal storage, then handed to `System.load` in a fixed order.
 */
object EngineLoader {
    @Volatile
    private var loaded = false

    @Volatile
    var lastError: String? = null
        private set

    // Pinned SHA-256 of the engine zip for each supported ABI.
    private val pinnedHashes = mapOf(
        "arm64-v8a" to "cd222510ca39b098b6e51f1253dd7978f98d9e554ac834f248ef76388f5a9277",
        "armeabi-v7a" to "e38df3e942850532ab202a9735f892c6888319f0fde0adf4a0e96510fb0e9507",
    )

    // Libraries the engine zip must contain, loaded with System.load in this order.
    private val nativeLibs = listOf(
        "libc++_mpv.so",
        "libmvutil.so",
        "libmwresample.so",
        "libmwscale.so",
        "libmvcodec.so",
        "libmvformat.so",
        "libmvfilter.so",
        "libmvdevice.so",
        "libmpv.so",
        "libplayer.so",
    )

    /** The first device ABI for which an engine is pinned, or null. */
    fun supportedAbi(): String? = Build.SUPPORTED_ABIS.firstOrNull { it in pinnedHashes }

    /**
     * The directory name carries the first 12 hex characters of the pinned hash, so a new pin
     * never reuses an old extraction, e.g. "engines/mpv-0.2.3-arm64-v8a-cd222510ca39".
     */
    private fun engineDir(context: Context, abi: String) =
        File(context.filesDir, "engines/mpv-0.2.3-$abi-${pinnedHashes.getValue(abi).take(12)}")

    /**
     * Downloads (once), verifies, extracts and loads the engine.
     * Returns whether the engine is loaded; [lastError] explains failures.
     */
    @Synchronized
    fun loadEngine(context: Context, onProgress: ((Int) -> Unit)?): Boolean {
        // loaded is set only after every library has loaded, so a failed attempt can be retried.
        if (loaded) return true
        val abi = supportedAbi()
            ?: return fail("no supported ABI in ${Build.SUPPORTED_ABIS.joinToString()}")
        val pinnedSha = pinnedHashes.getValue(abi)
        val dir = engineDir(context, abi)
        return try {
            // Skipping the download when ".ok" exists relies on that marker being written last.
            if (!File(dir, ".ok").exists()) download(context, abi, pinnedSha, dir, onProgress)
            // Loading in list order lets each library resolve the ones loaded before it.
            for (lib in nativeLibs) System.load(File(dir, lib).absolutePath)
            MPV.setSystemLibraryLoaded(true)
            loaded = true
            lastError = null
            Log.i("CytavanMpv", "engine 0.2.3 loaded ($abi)")
            true
        } catch (t: Throwable) {
            // Keep the extracted files when only linking failed; otherwise drop them
            // so the next attempt downloads the engine again.
            if (t !is UnsatisfiedLinkError) dir.deleteRecursively()
            fail("${t.javaClass.simpleName}: ${t.message}")
        }
    }

    private fun download(context: Context, abi: String, pinnedSha: String, dir: File, onProgress: ((Int) -> Unit)?) {
        val zip = File(context.cacheDir, "mpv-0.2.3-$abi.zip")
        zip.parentFile?.mkdirs()
        val url = URL("https://api.example/engines/mpv-0.2.3-$abi.zip?v=${pinnedSha.take(12)}")
        val http = url.openConnection() as HttpURLConnection
        http.connectTimeout = 15000
        http.readTimeout = 30000
        try {
            check(http.responseCode == 200) { "download HTTP ${http.responseCode}" }
            val total = http.contentLengthLong
            val digest = MessageDigest.getInstance("SHA-256")
            http.inputStream.use { input ->
                FileOutputStream(zip).use { out ->
                    val buffer = ByteArray(64 * 1024)
                    var read: Int
                    var done = 0L
                    var lastPct = -1
                    while (input.read(buffer).also { read = it } >= 0) {
                        out.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        done += read
                        // Without a Content-Length, total is -1 and no progress is reported.
                        if (total > 0) {
                            // For example, 3,200,000 of 6,400,000 bytes gives 50; each percentage
                            // is reported once.
                            val pct = (done * 100 / total).toInt()
                            if (pct != lastPct) {
                                lastPct = pct
                                onProgress?.invoke(pct)
                            }
                        }
                    }
                }
            }
            // Lowercase two-digit hex per byte, matching the pinned strings.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            // A mismatch throws before extraction, leaving any existing engine directory
            // untouched.
            if (actual != pinnedSha) throw SecurityException("engine zip sha256 $actual, pinned $pinnedSha")

            // Extracting into a ".part" sibling and renaming it keeps dir from ever holding a
            // partly extracted engine.
            val tmp = File(dir.parentFile, dir.name + ".part")
            tmp.deleteRecursively()
            tmp.mkdirs()
            ZipInputStream(zip.inputStream()).use { stream ->
                while (true) {
                    val entry = stream.nextEntry ?: break
                    if (entry.isDirectory) continue
                    // Only top-level ".so" entries are kept; a name with a path separator could
                    // point outside tmp.
                    if (entry.name.contains('/') || entry.name.contains('\\') || !entry.name.endsWith(".so")) continue
                    File(tmp, entry.name).outputStream().use { stream.copyTo(it) }
                }
            }
            for (lib in nativeLibs) {
                if (!File(tmp, lib).exists()) throw IllegalStateException("engine zip lacks $lib")
            }
            // ".ok" is written only after every required library is present, so its existence
            // marks a complete, verified extraction.
            File(tmp, ".ok").writeText(pinnedSha)
            dir.deleteRecursively()
            check(tmp.renameTo(dir)) { "could not move the engine into place" }
        } finally {
            http.disconnect()
            // The zip is deleted on success and on failure.
            zip.delete()
        }
    }

    private fun fail(message: String): Boolean {
        lastError = message
        Log.w("CytavanMpv", "engine: $message")
        return false
    }

    /** Has the engine already been downloaded+extracted (regardless of loaded state)? */
    fun isInstalled(context: Context): Boolean {
        val abi = supportedAbi() ?: return false
        return File(engineDir(context, abi), ".ok").exists()
    }

    /**
     * Collects every PEM certificate block of the system trust store into one file.
     *
     * The file is rebuilt only when the stamp (file count and sum of modification
     * times of the store's files) changes. Returns null on failure.
     */
    fun prepareCaBundle(context: Context): File? {
        return runCatching {
            // A missing store makes listFiles return null, which yields an empty bundle.
            val certFiles = File("/system/etc/security/cacerts").listFiles()
                ?.sortedBy { it.name }
                .orEmpty()
            val out = File(context.filesDir, "engines/cacert.pem")
            // For example, three files modified at 100, 200 and 300 give "3:600".
            val stamp = "${certFiles.size}:${certFiles.sumOf { it.lastModified() }}"
            val stampFile = File(context.filesDir, "engines/cacert.stamp")
            if (out.exists() && stampFile.exists() && stampFile.readText() == stamp) return out

            out.parentFile?.mkdirs()
            val pem = Regex(
                "-----BEGIN CERTIFICATE-----[\\s\\S]*?-----END CERTIFICATE-----",
            )
            val bundle = certFiles
                .map { f -> pem.findAll(f.readText()).joinToString("\n") { it.value } }
                .joinToString("\n")
            out.writeText(bundle)
            stampFile.writeText(stamp)
            out
        }.getOrElse { t ->
            Log.w("CytavanMpv", "ca bundle", t)
            null
        }
    }
}
