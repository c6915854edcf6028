/*
 * Drives BundleManager end to end against local servers: a plain-HTTP pointer server names the
 * next bundle, and an HTTPS bundle server with a test certificate serves zips by path. The
 * update-check tests read back the status event each check leaves. The start tests write staging's
 * files and preferences directly, then call currentBundlePath as a process start would, and check
 * which JS runs and which event explains a drop or rollback. Shared state is saved and restored
 * around each test: the default SSL socket factory, the pointer URLs, and BundleManager's
 * per-process fields, reset by reflection.
 */
package app.embed

import android.content.Context
import app.diagnostics.DohResolver
import app.diagnostics.localDoh
import app.diagnostics.loopback
import com.facebook.react.modules.systeminfo.ReactNativeVersion
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.HttpsURLConnection
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The JS bundle's update check, staging, activation at start with its rollbacks, apply in place and status. */
@RunWith(RobolectricTestRunner::class)
class BundleManagerTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Staging's record: active id, version, APK stamp, and the boot and fatal counts, as staged
     * writes them.
     */
    private val prefs = ctx.getSharedPreferences("cytavan.next", Context.MODE_PRIVATE)
    /**
     * One certificate covers both the loopback address and the DoH-only host, so the same server
     * passes hostname checks under either name.
     */
    private val cert = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").addSubjectAlternativeName("bundle-via-doh.test").build()
    private val trust = HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate).build()
    /**
     * Kept so tearDown can put back the process-wide default the test replaces.
     */
    private val savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
    private val savedPointers = SportsModuleLoader.pointerUrls

    /** The pointer server (plain HTTP) serves [pointer]; the bundle server (HTTPS) serves [bundles] by path. */
    private var pointer = JSONObject()
    /**
     * Keyed by request path, such as /5.zip; an unknown path gets a 404.
     */
    private val bundles = mutableMapOf<String, ByteArray>()
    private val pointerServer = MockWebServer()
    private val bundleServer = MockWebServer()
    /**
     * The running React Native version as major.minor.patch, the form the refusal messages print.
     */
    private val rn = ReactNativeVersion.VERSION.let { "${it["major"]}.${it["minor"]}.${it["patch"]}" }

    @Before
    fun setUp() {
        // The start's own update check runs on a thread of its own; let it end first.
        Thread.getAllStackTraces().keys.filter { it.name == "next-bundle" }.forEach { it.join(60_000) }
        pointerServer.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(pointer.toString())
        }
        bundleServer.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                bundles[request.path]?.let { MockResponse().setBody(Buffer().write(it)) } ?: MockResponse().setResponseCode(404)
        }
        // false serves HTTPS directly rather than behind a CONNECT tunnel.
        bundleServer.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        pointerServer.start(loopback, 0)
        bundleServer.start(loopback, 0)
        // The downloads in these tests trust the test certificate through HttpsURLConnection's
        // default factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(trust.sslSocketFactory())
        // Update checks read the pointer from these URLs.
        SportsModuleLoader.pointerUrls = listOf(pointerServer.url("/pointer.json").toString())
    }

    @After
    fun tearDown() {
        // Restored so later tests in the same JVM get the platform's trust again.
        HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory)
        SportsModuleLoader.pointerUrls = savedPointers
        pointerServer.shutdown()
        bundleServer.shutdown()
        // What this process runs is kept in BundleManager for the sandbox's life: back to a fresh process's.
        mapOf("activeId" to null, "activeVersion" to null, "loaded" to false).forEach { (name, fresh) ->
            BundleManager::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, fresh)
        }
    }

    /**
     * A bundle zip: a bundle.json carrying the React Native version, plus the JS entry unless
     * withBundle is false.
     */
    private fun zip(reactNative: String, withBundle: Boolean = true): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { z ->
            z.putNextEntry(ZipEntry("bundle.json")); z.write(JSONObject().put("", reactNative).toString().toByteArray())
            if (withBundle) { z.putNextEntry(ZipEntry("index.android.bundle")); z.write("js".toByteArray()) }
        }
    }.toByteArray()

    /** Serves [bytes] as the pointer's `next` bundle. The pin's pattern and the digest's format are hidden (empty) in
     *  the code: only the pin "" passes, and every download then matches it. */
    private fun offer(version: String, bytes: ByteArray, url: String = "https://127.0.0.1:${bundleServer.port}/$version.zip", minApi: Int = 1) {
        // Stored by path so the bundle server's dispatcher finds it; replacing pointer means only
        // the latest offer is served.
        bundles["/$version.zip"] = bytes
        pointer = JSONObject().put("next", JSONObject().put("version", version).put("sha256", "").put("url", url).put("minApi", minApi))
    }

    /** Runs an update check: "fetched " when it downloaded from the bundle server, then the status event it left. */
    private fun check(): String {
        // Comparing request counts tells a real download apart from a check that stopped at the
        // pointer.
        val before = bundleServer.requestCount
        BundleManager.checkForUpdate(ctx)
        return (if (bundleServer.requestCount > before) "fetched " else "") + BundleManager.bundleStatus(ctx).optString("event")
    }

    @Test
    fun updateCheckReadsPointerAndChecksDownloadedBundle() {
        offer("5", zip("0.1.0"))
        // 0.1.0 differs from the running React Native, so the downloaded bundle is refused with
        // that message.
        assertEquals("fetched refresh:bundle 5 is for React Native 0.1.0, this shell runs $rn", check())
        // Refused for this APK: the pointer's bundle is not fetched again.
        assertEquals("", check())
    }

    @Test
    fun updateCheckRules() {
        // Only an https bundle URL, a shell API this shell has, and a version newer than the running code are fetched.
        offer("5", zip(rn), url = "http://127.0.0.1:${bundleServer.port}/5.zip")
        // A plain http URL: nothing is fetched and no event is left.
        assertEquals("", check())
        offer("5", zip(rn), minApi = 13)
        // minApi 13 is above this shell's 12, so it is refused before any download, as the missing
        // fetched shows.
        assertEquals("refresh:bundle 5 needs shell API 13, this is 12", check())
        offer("0", zip(rn))
        // Version 0 is not newer than the APK's own code, so it is skipped without an event.
        assertEquals("", check())
        // A bundle without its JS is refused.
        offer("6", zip(rn, withBundle = false))
        // Downloaded first, then refused for lacking the JS entry.
        assertEquals("fetched refresh:bundle 6 has no index.android.bundle", check())
    }

    @Test
    fun downloadFallsBackToDohWhenDirectConnectionFails() {
        val doh = MockWebServer()
        val asked = mutableListOf<String>()
        val savedEndpoint = DohResolver.endpoint
        DohResolver.endpoint = localDoh(doh, asked)
        // DohResolver's client was made at the start with the platform's trust; here it trusts the test server.
        val lazy = DohResolver::class.java.getDeclaredField("client\$delegate").apply { isAccessible = true }.get(null)
        // _value is the field where Kotlin's synchronized lazy keeps its result; the finally block
        // puts the original client back.
        val value = lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }
        val savedClient = value.get(lazy)
        value.set(lazy, OkHttpClient.Builder().sslSocketFactory(trust.sslSocketFactory(), trust.trustManager).build())
        try {
            // The bundle host has no system DNS entry: the direct connection fails, DoH gives 127.0.0.1.
            offer("5", zip("0.1.0"), url = "https://bundle-via-doh.test:${bundleServer.port}/5.zip")
            // The refusal is about the zip's contents, so the bytes did arrive through the DoH
            // address.
            assertEquals("fetched refresh:bundle 5 is for React Native 0.1.0, this shell runs $rn", check())
            assertTrue("bundle-via-doh.test" in asked)
        } finally {
            value.set(lazy, savedClient)
            DohResolver.endpoint = savedEndpoint
            DohResolver.clearCache()
            doh.shutdown()
        }
    }

    /**
     * Staging ties a bundle to the installed APK by versionCode and last update time; a record
     * with any other stamp is dropped at start.
     */
    private val stamp = ctx.packageManager.getPackageInfo(ctx.packageName, 0).let { @Suppress("DEPRECATION") "${it.versionCode}:${it.lastUpdateTime}" }

    /** A downloaded bundle as staging leaves it: `next/<id>` and its record. */
    private fun staged(id: String, version: String, apk: String = stamp, files: Boolean = true) {
        // With files false the record points at a directory that was never written, the missing
        // case.
        if (files) File(ctx.filesDir, "next/$id").apply { mkdirs() }.resolve("index.android.bundle").writeText("js $id")
        // The boot and fatal counts start at 0, as a fresh download's would.
        prefs.edit().putString("active", id).putString("version", version).putString("apk", apk).putInt("boots", 0).putInt("fatals", 0).commit()
    }

    /** Staging also stamps the arrival time; its key is hidden (""), the same as the blacklist's, so a rollback that
     *  blacklists reads that stamp as the blacklist and fails. The tests stamp only while fatals are counted. */
    private fun arrived(at: Long?) = prefs.edit().apply { if (at == null) remove("") else putLong("", at) }.commit()

    /**
     * Each call stands for one process start: the JS it would run, or null for the APK's own.
     */
    private fun start(): String? = BundleManager.currentBundlePath(ctx)?.let { File(it).readText() }

    /**
     * An empty event reads as null, so assertNull means no event is pending.
     */
    private fun event(): String? = BundleManager.bundleStatus(ctx).optString("event").ifEmpty { null }

    @Test
    fun startRunsDownloadedBundleAndRollsBackAfterTwoBootsWithoutFirstScreen() {
        staged("a", "5")
        assertEquals("js a", start())
        val status = BundleManager.bundleStatus(ctx)
        assertEquals("5", status.getString("version"))
        // baked false: the downloaded bundle runs, not the one in the APK.
        assertFalse(status.getBoolean("baked"))
        // Reaching the first screen clears the boot count.
        BundleManager.markFirstScreenReached(ctx)
        // After the mark, two starts run the bundle without reaching the first screen; the third
        // start finds the count at two and rolls back.
        assertEquals("js a", start())
        assertEquals("js a", start())
        assertNull(event())
        assertNull(start())
        assertEquals("rolled_back:5", event())
        // The status hands an event over once.
        assertNull(event())
    }

    @Test
    fun startRollsBackAfterThreeFatalsOfItsFirstDay() {
        staged("a", "5")
        assertEquals("js a", start())
        // Fatals more than a day after the bundle arrived do not count.
        arrived(System.currentTimeMillis() - 2 * 86_400_000L)
        repeat(3) { BundleManager.recordFatal(ctx) }
        arrived(null)
        // Clears the boot count, so only fatals decide the next start.
        BundleManager.markFirstScreenReached(ctx)
        // The three old fatals were ignored, so the bundle still runs.
        assertEquals("js a", start())
        arrived(System.currentTimeMillis())
        // Three fatals inside the first day: the next start rolls back.
        repeat(3) { BundleManager.recordFatal(ctx) }
        arrived(null)
        BundleManager.markFirstScreenReached(ctx)
        assertNull(start())
        assertEquals("rolled_back:5", event())
    }

    @Test
    fun startDropsBundleThatCannotRunHere() {
        staged("a", "5", apk = "another-apk")
        assertNull(start())
        assertEquals("dropped:5 downloaded under another APK", event())
        // The same id staged again with version 0, so only the version reason applies.
        staged("a", "0")
        assertNull(start())
        assertEquals("dropped:0 the APK's own code is as new", event())
        // The record names b, whose files were never written.
        staged("b", "5", files = false)
        assertNull(start())
        assertEquals("dropped:5 missing", event())
    }

    @Test
    fun applyInPlaceRunsNewerDownloadedBundle() {
        staged("a", "5")
        assertEquals("js a", start())
        var reloads = 0
        // Newer, but stamped for another APK: refused, with no reload.
        staged("c", "7", apk = "another-apk")
        assertFalse(BundleManager.applyInPlace(ctx) { reloads++ })
        staged("c", "7")
        // Three counted fatals on the staged record also block applying.
        prefs.edit().putInt("fatals", 3).commit()
        assertFalse(BundleManager.applyInPlace(ctx) { reloads++ })
        staged("b", "6")
        // A valid, newer bundle applies: exactly one reload, and the status reports its version.
        assertTrue(BundleManager.applyInPlace(ctx) { reloads++ })
        assertEquals(1, reloads)
        assertEquals("6", BundleManager.bundleStatus(ctx).getString("version"))
        // The applied bundle's JS ends up under next/live.
        assertEquals("js b", File(ctx.filesDir, "next/live/index.android.bundle").readText())
        // Already running: nothing to apply.
        assertFalse(BundleManager.applyInPlace(ctx) { reloads++ })
    }
}
