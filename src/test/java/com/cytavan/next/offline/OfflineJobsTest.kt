/*
 * Runs the CytavanOffline module against a MockWebServer that answers every path with the same
 * small WAV. The media store is Store, a content provider under the media store's authority that
 * keeps rows in memory and files in the cache dir. The system starts no services here: helpers
 * take the intents the app sent and feed them to Robolectric service controllers. until pumps the
 * main looper until a condition holds. Results are read through list and takeEvents as JSON, and
 * events sent to JS through jsEvents. Static offline state survives across tests, so stop shuts
 * the server and calls resetOffline.
 */
package com.cytavan.next.offline

import android.app.Activity
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.content.pm.ServiceInfo
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadService
import com.cytavan.next.testing.Js
import com.cytavan.next.testing.TestPromise
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.lang.reflect.Modifier
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit

/** The CytavanOffline jobs, called as JS calls them, the services run on what the app sends them. */
@RunWith(RobolectricTestRunner::class)
class OfflineJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * Both the server's body and the byte-for-byte export check use this one array.
     */
    private val media = wav()
    private lateinit var ctx: ReactApplicationContext
    private lateinit var m: OfflineModule
    /**
     * Kept between calls so later intents reach the same running download service.
     */
    private var dl: ServiceController<CytavanDownloadService>? = null

    @Before fun start() {
        Js.events.clear()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(media))
                    .apply { if (request.path == "/slow") throttleBody(1024, 1, TimeUnit.SECONDS) }
        }
        server.start()
        // a validated network, which the download manager waits for
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
        // rows lives in a companion object, so it is cleared before each test registers the
        // provider.
        Store.rows.clear()
        Robolectric.setupContentProvider(Store::class.java, MediaStore.AUTHORITY)
        ctx = Js.context()
        m = Js.module(ctx, "CytavanOffline")
    }

    @After fun stop() {
        server.shutdown()
        resetOffline()
    }

    @Test fun add() {
        val url = server.url("/title/1").toString()
        // The numeric header n is passed beside the string one; the check below expects only
        // X-Token on the wire.
        m.add(url, JavaOnlyMap.of("X-Token", "t1", "n", 2.0), """{"title":"Show"}""")
        download(url)
        val row = rows().single()
        assertEquals("done", row.getString("state"))
        assertEquals(media.size.toLong(), row.getLong("bytes"))
        assertEquals("Show", row.getJSONObject("meta").getString("title"))
        // Every request the server got, not just the first, must carry X-Token and no n header.
        repeat(server.requestCount) { server.takeRequest().run { assertEquals(listOf("t1", null), listOf(getHeader("X-Token"), getHeader("n"))) } }
    }

    @Test fun export() {
        val meta = """{"title":"Show","season":1,"episode":2}"""
        val url = added("/ep", meta)
        assertEquals(true, TestPromise().also { m.export(url, meta, it) }.await())
        val row = exportAll().single() // the cached download is gone
        // Show, season 1 and episode 2 give both the folder and the file name.
        assertEquals("Movies/Cytavan/Show/Season 1/Show - S01E02.mp4", row.getString("file"))
        assertEquals(2, row.getJSONObject("meta").getInt("episode"))
        val filed = Store.rows.values.single()
        // IS_PENDING 0 means the row was updated after the write; Store's update merges into the
        // inserted values.
        assertEquals(listOf("Movies/Cytavan/Show/Season 1", "Show - S01E02.mp4", 0), listOf(filed.getAsString(MediaStore.MediaColumns.RELATIVE_PATH),
            filed.getAsString(MediaStore.MediaColumns.DISPLAY_NAME), filed.getAsInteger(MediaStore.MediaColumns.IS_PENDING)))
        // Read through Store.openFile: the exported file holds exactly the downloaded WAV bytes.
        assertArrayEquals(media, app.contentResolver.openInputStream(Uri.parse(row.getString("url")))!!.readBytes())
    }

    @Test fun list() {
        val (exported, url) = downloadAndExport()
        val (row, export) = until { rows().takeIf { it[0].has("export") } } // the finished download's export is queued on the main thread
        assertEquals(listOf(url, "done", 100, "queued"), listOf(row["url"], row["state"], row["percent"], row.getJSONObject("export")["state"]))
        assertEquals(listOf(exported, media.size.toLong()), listOf(export["url"], export.getLong("bytes")))
    }

    @Test fun remove() {
        val (exported, url) = downloadAndExport()
        // busy while a download or export is stored; once both are removed, the same call answers
        // ok_restart.
        assertEquals("busy", TestPromise().also { m.chooseVolume(0, it) }.await())
        m.remove(exported)
        m.remove(url)
        // Removing the download sends the download service an intent, which must run before the
        // row goes.
        runDownloads(sent(CytavanDownloadService::class.java))
        until { rows().isEmpty().takeIf { it } }
        // Store.delete removed the exported file, leaving the store directory empty.
        assertEquals(0, File(app.cacheDir, "store").list()!!.size)
        assertEquals("ok_restart", TestPromise().also { m.chooseVolume(0, it) }.await())
    }

    @Test fun volumes() {
        val v = JSONArray(TestPromise().also { m.volumes(it) }.await() as String).getJSONObject(0)
        // Volume 0 is chosen by default, index 1 does not exist here, and choosing 0 with nothing
        // stored answers ok.
        assertEquals(listOf(0, true), listOf(v["index"], v["chosen"]))
        assertEquals("missing", TestPromise().also { m.chooseVolume(1, it) }.await())
        assertEquals("ok", TestPromise().also { m.chooseVolume(0, it) }.await())
    }

    @Test fun takeEvents() {
        val failed = "offline.export_queue_failed JSONException"
        // A meta of "{" cannot be parsed, so the promise is rejected with code export and the
        // failure becomes an event.
        assertEquals("export", TestPromise().also { m.export("u", "{", it) }.apply { await() }.code)
        assertEquals(failed, jsEvents().last()) // JS running: emitted, not kept
        assertFalse(failed in taken(m))
        val quiet = Js.module<OfflineModule>(ReactApplicationContext(app), "CytavanOffline") // no JS running: kept
        TestPromise().also { quiet.export("u", "{", it) }.await()
        assertTrue(failed in taken(quiet))
        assertFalse(failed in taken(quiet)) // taken once
    }

    @Test fun downloadServiceTimeoutAndResume() {
        m.add(server.url("/slow").toString(), null, "{}")
        runDownloads(sent(CytavanDownloadService::class.java))
        until { rows().firstOrNull { it.getString("state") == "downloading" } }
        // dl is cleared so the resume below builds a fresh service instead of reusing this one,
        // which is destroyed.
        val svc = dl!!.also { dl = null }
        // Calls the foreground-service timeout as the system would, for start id 1 and the
        // data-sync type.
        svc.get().onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        val manager = OfflineDownloads.downloadManager(app)
        assertTrue(manager.downloadsPaused && shadowOf(svc.get()).isStoppedBySelf)
        assertEquals("offline.download_fgs_timeout 1", jsEvents().last())
        until { rows().firstOrNull { it.getString("state") != "downloading" } } // the pause reaches the service
        svc.destroy()
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1))
        // Resuming the host sends a resume intent; running it unpauses the manager.
        ctx.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
        runDownloads(sent(CytavanDownloadService::class.java))
        assertFalse(manager.downloadsPaused)
    }

    /**
     * Parses takeEvents' JSON into "name why" strings; each call also removes what it returns.
     */
    private fun taken(m: OfflineModule) = JSONArray(TestPromise().also { m.takeEvents(it) }.await() as String)
        .let { a -> List(a.length()) { a.getJSONObject(it).run { getString("name") + " " + getString("why") } } }


    /** An exported title and a downloaded one. */
    private fun downloadAndExport(): Pair<String, String> {
        added("/a")
        // /a is exported before /b is added, so only /a has a file; the pair is (exported url,
        // /b's url).
        return exportAll().single().getString("url") to added("/b")
    }

    /**
     * nextStartedService takes one intent off Robolectric's queue per poll, so intents for other
     * classes met on the way are lost.
     */
    private fun sent(cls: Class<*>): Intent = until { shadowOf(app).nextStartedService?.takeIf { it.component?.className == cls.name } }

    private fun runDownloads(intent: Intent) {
        // startCommand(0, 1) delivers the intent through onStartCommand; an existing controller
        // just gets the new intent.
        dl = (dl?.withIntent(intent) ?: Robolectric.buildService(CytavanDownloadService::class.java, intent).create()).startCommand(0, 1)
    }

    /** Runs the download service on what the app sent it until url's download is done. */
    private fun download(url: String) {
        runDownloads(sent(CytavanDownloadService::class.java))
        until { rows().firstOrNull { it.getString("url") == url && it.getString("state") == "done" } }
    }

    private fun added(path: String, meta: String = "{}") = server.url(path).toString().also { m.add(it, null, meta); download(it) }

    /** Runs the export service on the queued exports, then the download service on what it sent; the list. */
    private fun exportAll(): List<JSONObject> {
        val ex = Robolectric.buildService(CytavanExportService::class.java, sent(CytavanExportService::class.java)).create().startCommand(0, 1)
        // takeIf turns false into null, so until keeps waiting until the service has stopped
        // itself.
        until { shadowOf(ex.get()).isStoppedBySelf.takeIf { it } }
        runDownloads(sent(CytavanDownloadService::class.java))
        // Returned once every row has a file.
        return until { rows().takeIf { r -> r.all { it.has("file") } } }
    }

    private fun rows() = JSONArray(TestPromise().also { m.list(it) }.await() as String).let { a -> List(a.length()) { a.getJSONObject(it) } }

    /**
     * A mono 16-bit PCM WAV at 8000 Hz: a 44-byte header, then two bytes per sample, so 8044 bytes
     * for the default 4000 samples.
     */
    private fun wav(samples: Int = 4000) = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN).apply {
        // The RIFF size is the file length less its first 8 bytes: 36 + 8000 = 8036.
        put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray()).putInt(16)
        putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        put("data".toByteArray()).putInt(samples * 2)
        // Samples step by 97 modulo 4000, shifted by -2000, so they stay in -2000..1999; sample 1
        // is 97 - 2000 = -1903.
        repeat(samples) { putShort((it * 97 % 4000 - 2000).toShort()) }
    }.array()

    /** The device's media store: a row and a file per insert. */
    class Store : ContentProvider() {
        companion object { val rows = mutableMapOf<Uri, ContentValues>() }
        private fun file(uri: Uri) = File(context!!.cacheDir, "store/" + uri.lastPathSegment)
        override fun onCreate() = true
        // Each insert gets a new uri ending in the nanoTime, a copy of the values and an empty
        // file under cacheDir/store.
        override fun insert(uri: Uri, values: ContentValues?): Uri = uri.buildUpon().appendPath("${System.nanoTime()}").build()
            .also { rows[it] = ContentValues(values); file(it).run { parentFile!!.mkdirs(); createNewFile() } }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
        // Deletes only the file; the row stays in rows.
        override fun delete(uri: Uri, where: String?, args: Array<out String>?) = if (file(uri).delete()) 1 else 0
        // An update for a uri never inserted throws on !!.
        override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<out String>?) = 1.also { rows[uri]!!.putAll(values) }
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
        override fun getType(uri: Uri) = "video/mp4"
    }
}

/** The offline events JS was sent, as "name why". */
fun jsEvents() = Js.events.filter { it.first == "CytavanOffline.event" }
    .map { (it.second as ReadableMap).run { getString("name") + " " + getString("why") } }.filter { it.startsWith("offline.") }

/** Idles the main thread, the clock running, until [what] gives an answer. */
fun <T> until(what: () -> T?): T {
    // Twenty seconds of wall time in all; each pass runs 100 ms of main-looper time, then tests
    // the condition.
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        // The first non-null answer is returned, so a Boolean condition needs takeIf { it } to
        // turn false into null.
        what()?.let { return it }
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Static state of the offline classes outlives a test in its sandbox: release it and clear it. */
fun resetOffline() {
    val statics = listOf(OfflineDownloads::class.java, OfflineExporter::class.java, OfflineEvents::class.java, ExportQueue::class.java,
        CytavanDownloadService::class.java, CytavanExportService::class.java)
        .flatMap { c -> c.declaredFields.filter { Modifier.isStatic(it.modifiers) } }.onEach { it.isAccessible = true }
    // DownloadManagers are released in a pass of their own, before the loop below releases any
    // cache.
    statics.forEach { (it.get(null) as? DownloadManager)?.release() }
    for (f in statics) {
        // Caches are released and maps and sets emptied in place, which also covers final fields.
        when (val v = f.get(null)) { is SimpleCache -> v.release(); is MutableMap<*, *> -> v.clear(); is MutableSet<*> -> v.clear() }
        // Non-final fields go back to their defaults: false for Boolean, 0 for other primitives,
        // null for the rest.
        if (!Modifier.isFinal(f.modifiers)) f.set(null, if (f.type == Boolean::class.java) false else if (f.type.isPrimitive) 0 else null)
    }
    DownloadService.clearDownloadManagerHelpers()
}
