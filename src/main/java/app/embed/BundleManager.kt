package app.embed

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.util.Log
import app.diagnostics.CrashReporter
import app.diagnostics.DohResolver
import app.diagnostics.net.HttpResponse
import com.facebook.react.modules.systeminfo.ReactNativeVersion
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.ZipInputStream
import org.json.JSONObject

/**
 * Gestion du JS bundle Android pour le prochain démarrage.
 *
 * Un bundle téléchargé est extrait dans `next/<sha>/`, puis activé dans `next/live`
 * (par renommage) au démarrage suivant. Sans bundle téléchargé valide, le bundle
 * embarqué dans l'APK est copié dans `next/live`. [applyInPlace] active un bundle
 * déjà téléchargé sans attendre le prochain démarrage.
 */
object BundleManager {

    /** Un check de pointeur réseau au plus toutes les 30 min, tous déclencheurs confondus. */
    private const val STAGE_CHECK_DEBOUNCE_MS = 30L * 60 * 1000

    /** Niveau d'API que ce shell fournit aux bundles. */
    private const val SHELL_API = 12

    /** Taille maximale d'un bundle téléchargé (40 Mio). */
    private const val MAX_BUNDLE_BYTES = 41_943_040L

    /** Sha du bundle téléchargé en cours d'exécution ; null = bundle embarqué. */
    @Volatile
    private var activeId: String? = null

    /** Version du bundle téléchargé en cours d'exécution. */
    @Volatile
    private var activeVersion: String? = null

    /** Un bundle a été servi depuis `live` pour ce processus. */
    @Volatile
    private var loaded = false

    @Volatile
    private var suspended = false

    /** `elapsedRealtime` du dernier check effectif. 0 = jamais. */
    @Volatile
    private var lastCheckTime = 0L

    @Volatile
    private var appContext: Context? = null

    /** Lance un check de mise à jour hors thread principal, au plus toutes les 30 min. */
    fun runUpdateCheck(context: Context) {
        val now = SystemClock.elapsedRealtime()
        if (lastCheckTime != 0L && now - lastCheckTime < STAGE_CHECK_DEBOUNCE_MS) return
        lastCheckTime = now
        Thread({ checkForUpdate(context.applicationContext) }, "next-bundle").start()
    }

    /** Check de mise à jour synchrone ; un échec est rapporté et lève le debounce. */
    fun checkForUpdate(context: Context) {
        appContext = context.applicationContext
        try {
            checkAndStage(context)
        } catch (t: Throwable) {
            reportEvent("failed: $t")
            lastCheckTime = 0L
        }
    }

    /**
     * Lit le pointeur `next` (version, url https, sha256, minApi), puis télécharge et
     * installe le bundle s'il est plus récent que le bundle courant et ni refusé ni
     * mis en liste noire.
     */
    private fun checkAndStage(context: Context) {
        val pointer = BuildContract.readPointer(context)
        if (pointer == null) {
            lastCheckTime = 0L
            return
        }
        val next = pointer.optJSONObject("next") ?: return
        val version = next.optString("version")
        val sha = next.optString("sha256").lowercase(Locale.ROOT)
        val url = next.optString("url")
        val minApi = next.optInt("minApi", Int.MAX_VALUE)
        if (!url.startsWith("https://") || !Regex("").matches(sha)) return
        val p = prefs(context)
        if (minApi > SHELL_API) {
            reportEvent("bundle $version needs shell API $minApi, this is $SHELL_API")
            return
        }
        val blacklist = p.getStringSet("", emptySet()) ?: emptySet()
        if (sha in blacklist) return
        if (p.getString("refused", null) == refusedKey(context, sha)) return
        if (sha == p.getString("active", null)) return
        val current = p.getString("version", null)
            ?.takeIf { compareVersions(it, apkVersionName(context)) > 0 }
            ?: apkVersionName(context)
        if (compareVersions(version, current) <= 0) return
        val root = bundleRoot(context).apply { mkdirs() }
        val tmpZip = File(root, "$sha.zip")
        try {
            val actual = downloadBundle(url, tmpZip) ?: return
            if (actual != sha) {
                reportEvent("bundle $version does not match the pointer's pin \u2014 refused")
                return
            }
            synchronized(this) { installBundle(context, p, tmpZip, sha, version) }
        } finally {
            tmpZip.delete()
        }
    }

    /** Extrait [zip] puis le place dans `next/<sha>` comme bundle actif du prochain démarrage. */
    private fun installBundle(context: Context, p: SharedPreferences, zip: File, sha: String, version: String) {
        val staging = File(bundleRoot(context), "$sha.tmp")
        staging.deleteRecursively()
        staging.mkdirs()
        unzip(zip, staging)
        val manifest = JSONObject(File(staging, "bundle.json").readText())
        if (manifest.optString("") != reactNativeVersion()) {
            staging.deleteRecursively()
            p.edit().putString("refused", refusedKey(context, sha)).apply()
            reportEvent("bundle $version is for React Native ${manifest.optString("")}, this shell runs ${reactNativeVersion()}")
            return
        }
        if (!File(staging, "index.android.bundle").isFile) {
            staging.deleteRecursively()
            p.edit().putString("refused", refusedKey(context, sha)).apply()
            reportEvent("bundle $version has no index.android.bundle")
            return
        }
        val target = File(bundleRoot(context), sha)
        target.deleteRecursively()
        if (!staging.renameTo(target)) {
            reportEvent("could not place bundle $version")
            return
        }
        p.edit().putString("active", sha).putString("version", version).putString("apk", apkStamp(context))
            .putInt("boots", 0).putInt("fatals", 0).putLong("", System.currentTimeMillis())
            .putString("event", "downloaded:$version").commit()
        // Seuls le nouveau bundle, `live` et les anciens `live` renommés restent.
        bundleRoot(context).listFiles()
            ?.filter { it.name != sha && it.name != "live" && !it.name.startsWith("old-") }
            ?.forEach { it.deleteRecursively() }
        Log.i("CytavanNextBundle", "bundle $version ready for the next start")
    }

    /** Extrait [zip] dans [dest] en refusant toute entrée qui sortirait de [dest]. */
    private fun unzip(zip: File, dest: File) {
        val root = dest.canonicalPath + File.separator
        ZipInputStream(zip.inputStream().buffered()).use { zin ->
            while (true) {
                val entry = zin.nextEntry ?: break
                val out = File(dest, entry.name)
                require(out.canonicalPath.startsWith(root)) { "entry ${entry.name} escapes the bundle" }
                if (entry.isDirectory) {
                    out.mkdirs()
                    continue
                }
                out.parentFile?.mkdirs()
                FileOutputStream(out).use { zin.copyTo(it) }
            }
        }
    }

    /** Version React Native de ce shell, "major.minor.patch". */
    private fun reactNativeVersion(): String {
        val v = ReactNativeVersion.VERSION
        return "${v["major"]}.${v["minor"]}.${v["patch"]}"
    }

    /** Clé de refus : un bundle refusé ne l'est que pour cet APK. */
    private fun refusedKey(context: Context, sha: String): String = "$sha@${apkStamp(context)}"

    private fun reportEvent(msg: String) {
        Log.w("CytavanNextBundle", msg)
        val c = appContext ?: return
        prefs(c).edit().putString("event", "refresh:${msg.take(100)}").apply()
    }

    /** Chemin du bundle à charger : le bundle téléchargé actif, sinon le bundle embarqué. */
    @Synchronized
    fun currentBundlePath(context: Context): String? {
        return resolveActiveBundle(context) ?: unpackBakedBundle(context)
    }

    /**
     * Copie le bundle embarqué dans l'APK vers `live` et renvoie son chemin ; null si la
     * copie échoue, le bundle est alors lu depuis l'APK.
     */
    private fun unpackBakedBundle(context: Context): String? = try {
        val expectedSha = "baked:${apkStamp(context)}"
        val live = liveDir(context)
        // A baked asset is staged once per APK.
        if (liveSha(context) != expectedSha || !File(live, "index.android.bundle").isFile) {
            // Build the complete package first, then activate it with two renames.
            val staging = File(bundleRoot(context), "baked.tmp")
            staging.deleteRecursively()
            staging.mkdirs()
            context.assets.open("index.android.bundle").use { input ->
                File(staging, "index.android.bundle").outputStream().use { input.copyTo(it) }
            }
            File(staging, ".sha").writeText(expectedSha)
            if (live.exists() &&
                !live.renameTo(File(bundleRoot(context), "old-${System.currentTimeMillis()}"))
            ) throw IllegalStateException("live not movable")
            if (!staging.renameTo(live)) throw IllegalStateException("could not place")
        }
        loaded = true
        File(live, "index.android.bundle").absolutePath
    } catch (e: Exception) {
        Log.w("CytavanNextBundle", "baked bundle runs from the APK: $e")
        null
    }

    /**
     * Active → chemin du bundle live. Le bundle téléchargé est abandonné s'il n'est pas
     * plus récent que le code de l'APK, s'il a été téléchargé sous un autre APK ou s'il
     * manque ; il est mis en liste noire après 2 démarrages sans premier écran ou 3 fatals JS.
     */
    private fun resolveActiveBundle(context: Context): String? {
        for (f in bundleRoot(context).listFiles { _, n -> n.startsWith("old-") }
            .orEmpty()) f.deleteRecursively()
        val p = prefs(context)
        val active = p.getString("active", null) ?: return null
        val version = p.getString("version", "") ?: ""
        fun rollback(reason: String, blacklist: Boolean): String? {
            Log.w("CytavanNextBundle", "not running $version ($reason)")
            var ed = p.edit().remove("active").remove("version").putInt("boots", 0)
            if (blacklist) {
                val bl = p.getStringSet("", emptySet())
                ed = ed.putStringSet("", (bl ?: emptySet()) + active)
            }
            ed.putString("event", if (blacklist) "rolled_back:$version" else "dropped:$version $reason".take(100)).commit()
            File(bundleRoot(context), active).deleteRecursively()
            if (liveSha(context) == active) liveDir(context).deleteRecursively()
            return null
        }
        if (compareVersions(version, apkVersionName(context)) <= 0) {
            return rollback("the APK's own code is as new", blacklist = false)
        }
        if (p.getString("apk", null) != apkStamp(context)) {
            return rollback("downloaded under another APK", blacklist = false)
        }
        val boots = p.getInt("boots", 0)
        if (boots >= 2) {
            return rollback("started $boots times without reaching the first screen", blacklist = true)
        }
        val fatals = p.getInt("fatals", 0)
        if (fatals >= 3) {
            return rollback("$fatals JS fatals since it arrived", blacklist = true)
        }
        if (!activateBundle(context, active)) {
            return rollback("missing", blacklist = false)
        }
        p.edit().putInt("boots", boots + 1).commit()
        activeId = active
        activeVersion = version
        CrashReporter.saveCrashIdentity(context, version)
        loaded = true
        Log.i("CytavanNextBundle", "running bundle $version")
        return File(liveDir(context), "index.android.bundle").absolutePath
    }

    /**
     * Active sur place le bundle téléchargé qui n'est pas encore chargé, puis appelle
     * [reload]. Renvoie false si rien n'a été activé.
     */
    fun applyInPlace(context: Context, reload: () -> Unit): Boolean {
        synchronized(this) {
            val p = prefs(context)
            val active = p.getString("active", null) ?: return false
            if (!loaded || active == activeId) return false
            if (p.getString("apk", null) != apkStamp(context)) return false
            if (p.getInt("fatals", 0) >= 3) return false
            for (f in bundleRoot(context).listFiles { _, n -> n.startsWith("old-") }
                .orEmpty()) f.deleteRecursively()
            if (!activateBundle(context, active)) return false
            p.edit().putInt("boots", 1).commit()
            activeId = active
            activeVersion = p.getString("version", "")
            CrashReporter.saveCrashIdentity(context, activeVersion ?: apkVersionName(context))
            Log.i("CytavanNextBundle", "running bundle $activeVersion (applied in place)")
        }
        reload()
        return true
    }

    /** Place `next/<id>` dans `live` si `live` ne le contient pas déjà. */
    private fun activateBundle(context: Context, id: String): Boolean {
        if (liveSha(context) == id) {
            return File(liveDir(context), "index.android.bundle").isFile
        }
        val staged = File(bundleRoot(context), id)
        if (!File(staged, "index.android.bundle").isFile) return false
        val live = liveDir(context)
        if (live.exists() && !live.renameTo(File(bundleRoot(context), "old-${System.currentTimeMillis()}"))) {
            return false
        }
        if (!staged.renameTo(live)) return false
        File(live, ".sha").writeText(id)
        return true
    }

    /** Compte un fatal JS contre le bundle téléchargé actif, dans le jour qui suit son arrivée. */
    @JvmStatic
    fun recordFatal(context: Context) {
        val p = prefs(context)
        val id = activeId
        if (id == null || p.getString("active", null) != id ||
            System.currentTimeMillis() - p.getLong("", 0L) > 86_400_000L
        ) return
        p.edit().putInt("fatals", p.getInt("fatals", 0) + 1).commit()
    }

    /** Le premier écran est atteint : remet le compteur de démarrages à zéro. */
    fun markFirstScreenReached(context: Context) {
        prefs(context).edit().putInt("boots", 0).apply()
    }

    fun setSuspended(value: Boolean) {
        suspended = value
    }

    fun isSuspended(): Boolean = suspended

    /** État du bundle courant ; le dernier événement n'est renvoyé qu'une fois. */
    fun bundleStatus(context: Context): JSONObject {
        val p = prefs(context)
        val event = p.getString("event", null)
        if (event != null) p.edit().remove("event").apply()
        return JSONObject()
            .put("version", activeVersion ?: apkVersionName(context))
            .put("baked", activeId == null)
            .put("shellApi", SHELL_API)
            .apply { if (event != null) put("event", event) }
    }

    /** Identité d'un APK installé : versionCode et date de sa dernière installation. */
    private fun apkStamp(context: Context): String {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return "${info.versionCode}:${info.lastUpdateTime}"
    }

    /** Version de l'APK sur 4 composantes : les 3 premières de versionName, chiffres seuls, puis ".0". */
    fun apkVersionName(context: Context): String {
        val raw = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0"
        val parts = raw.split(*charArrayOf())
            .map { it.takeWhile(Char::isDigit).ifEmpty { "0" } }
            .take(3)
            .toMutableList()
        while (parts.size < 3) parts.add("0")
        return parts.joinToString(".") + ".0"
    }

    /** A-vs-B comparison on the numeric segments; a non-numeric segment counts as 0. */
    fun compareVersions(a: String, b: String): Int {
        val pa = a.split(*charArrayOf()).map { it.toLongOrNull() ?: 0L }
        val pb = b.split(*charArrayOf()).map { it.toLongOrNull() ?: 0L }
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val cmp = pa.getOrElse(i) { 0 }.compareTo(pb.getOrElse(i) { 0 })
            if (cmp != 0) return cmp
        }
        return 0
    }

    // ─── internes ───────────────────────────────────────────────────────────

    /**
     * Télécharge [url] vers [dest] ET renvoie son sha256 calculé en stream (même passe).
     * Si la connexion directe échoue, le téléchargement passe par [DohResolver].
     * Null sur toute erreur ou au-delà de 40 Mio.
     */
    private fun downloadBundle(url: String, dest: File): String? {
        var response: HttpResponse? = null
        var connection: HttpURLConnection? = null
        try {
            val target = URL(url)
            val conn = target.openConnection() as HttpURLConnection
            connection = conn
            conn.connectTimeout = 20000
            conn.readTimeout = 60000
            conn.instanceFollowRedirects = false
            val code = try {
                conn.responseCode
            } catch (e: IOException) {
                conn.disconnect()
                connection = null
                val fallback = DohResolver.fetch(target, "next-bundle", "GET", emptyMap(), null, 60000, 600000L, e)
                response = fallback
                fallback.code
            }
            if (code != 200) {
                reportEvent("download HTTP $code")
                return null
            }
            val length = connection?.contentLengthLong ?: -1L
            if (length > MAX_BUNDLE_BYTES) {
                reportEvent("download too big ($length)")
                return null
            }
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            val input = response?.body ?: conn.inputStream
            input.use {
                FileOutputStream(dest).use { out ->
                    val buf = ByteArray(65536)
                    while (true) {
                        val read = input.read(buf)
                        if (read < 0) break
                        total += read
                        if (total > MAX_BUNDLE_BYTES) {
                            reportEvent("download too big (over 41943040)")
                            return null
                        }
                        digest.update(buf, 0, read)
                        out.write(buf, 0, read)
                    }
                }
            }
            return digest.digest().joinToString("") { "".format(it) }
        } catch (e: Exception) {
            reportEvent("download: $e")
            return null
        } finally {
            response?.close()
            connection?.disconnect()
        }
    }

    private fun bundleRoot(context: Context): File = File(context.filesDir, "next")

    private fun liveDir(context: Context): File = File(bundleRoot(context), "live")

    /** Sha du bundle présent dans `live`, ou null. */
    private fun liveSha(context: Context): String? =
        File(liveDir(context), ".sha").takeIf { it.isFile }?.readText()?.trim()

    private fun prefs(context: Context) =
        context.getSharedPreferences("cytavan.next", Context.MODE_PRIVATE)
}
