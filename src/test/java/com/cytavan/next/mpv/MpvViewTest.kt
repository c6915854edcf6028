/*
 * Drives the mpv view end to end: the package's view manager creates it, props go in through
 * updateProperties, and events are read back from Js.events filtered to topMpvEvent. A
 * MockWebServer serves an HLS master and one-segment 4 s media playlists, answers 404 for any path
 * containing "missing", and keeps every request for header checks. The engine is a set of empty
 * shared libraries compiled on the host. Build.SUPPORTED_ABIS is swapped per test and restored in
 * tearDown. Tests wait by pumping the main looper and sleeping, since player events arrive over
 * time.
 */
package com.cytavan.next.mpv

import android.app.Activity
import android.os.Build
import android.os.Looper
import com.cytavan.next.CytavanPackage
import com.cytavan.next.testing.Js
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import `is`.xyz.mpv.MPVNode
import java.io.File
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** CytavanMpvView through its view manager, props set as React Native sets them, events as JS gets them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class MpvViewTest {
    private val server = MockWebServer()
    /**
     * Read when the test instance is built, before any test swaps the ABIs, so tearDown can put
     * the device list back.
     */
    private val abis = Build.SUPPORTED_ABIS
    /**
     * Appended on the server's dispatch threads and read on the test thread, so both sides lock
     * it.
     */
    private val requests = mutableListOf<RecordedRequest>()
    private lateinit var manager: MpvViewManager
    private lateinit var view: MpvSurfaceView

    // HLS: three video variants (mpv's editions), two audio and two subtitle renditions; every media playlist lasts 4 s.
    private val master = """#EXTM3U
#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="a",NAME="English",LANGUAGE="en",DEFAULT=YES,URI="a1.m3u8"
#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="a",NAME="Deutsch",LANGUAGE="de",URI="a2.m3u8"
#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID="s",NAME="English",LANGUAGE="en",URI="s1.m3u8"
#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID="s",NAME="French",LANGUAGE="fr",URI="s2.m3u8"
""" + listOf("640x360", "1280x720", "1920x1080").joinToString("") {
        "#EXT-X-STREAM-INF:BANDWIDTH=${it.length}00000,RESOLUTION=$it,CODECS=\"avc1.4d401f,mp4a.40.2\",AUDIO=\"a\",SUBTITLES=\"s\"\nv$it.m3u8\n"
    }

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                synchronized(requests) { requests += request }
                val path = request.path!!
                return when {
                    path.endsWith("master.m3u8") -> MockResponse().setBody(master)
                    // Every other playlist gets the same body with an end tag, so each rendition
                    // is a complete 4 s title.
                    path.endsWith(".m3u8") && !path.contains("missing") ->
                        MockResponse().setBody("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\nseg.ts\n#EXT-X-ENDLIST\n")
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start()
        Js.events.clear()
        ReflectionHelpers.setStaticField(EngineLoader::class.java, "loaded", false) // static: outlives a test
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val react = Js.context(activity)
        manager = CytavanPackage().createViewManagers(react).single() as MpvViewManager
        // Fabric hands views even tags.
        view = manager.createView(42, ThemedReactContext(react, activity), null, null, JSResponderHandler())
    }

    @After
    fun tearDown() {
        manager.onDropViewInstance(view)
        server.shutdown()
        // Undoes both installEngine's arm64-v8a list and the x86_64 override.
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", abis)
    }

    /** An installed engine: empty shared libraries built with this machine's C compiler where EngineLoader looks. */
    private fun installEngine() {
        // Pins the device to arm64-v8a, the ABI named in the engine directory below.
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf("arm64-v8a"))
        val dir = File(RuntimeEnvironment.getApplication().filesDir, "engines/mpv-0.2.3-arm64-v8a-cd222510ca39").apply { mkdirs() }
        val c = File(dir, "empty.c").apply { writeText("int cytavan_engine_test;\n") }
        val so = File(dir, "empty.so")
        // Needs a C compiler called cc on the PATH; check() fails the test when it exits non-zero.
        // The one output is then copied under every library name.
        check(ProcessBuilder("cc", "-shared", "-fPIC", "-o", so.path, c.path).inheritIO().start().waitFor() == 0)
        // copyTo does not overwrite, so a second install into the same directory throws.
        for (lib in listOf("libc++_mpv", "libmvutil", "libmwresample", "libmwscale", "libmvcodec", "libmvformat",
            "libmvfilter", "libmvdevice", "libmpv", "libplayer")) so.copyTo(File(dir, "$lib.so"))
        File(dir, ".ok").writeText("test")
    }

    /**
     * Flattens the pairs into alternating keys and values and applies them as one prop update. For
     * example, props("rate" to 4.0, "subTrack" to 2) builds {rate: 4.0, subTrack: 2}.
     */
    private fun props(vararg kv: Pair<String, Any?>) =
        manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of(*kv.flatMap { listOf(it.first, it.second) }.toTypedArray())))

    /**
     * headers alternate name and value, so ("X-Token", "t1") becomes {X-Token: t1}.
     */
    private fun source(path: String, vararg headers: String) =
        props("source" to JavaOnlyMap.of("uri", server.url(path).toString(), "headers", JavaOnlyMap.of(*headers)))

    /** Events of the view so far, as JS receives them in onMpvEvent. */
    private fun events(type: String? = null): List<ReadableMap> = synchronized(Js.events) {
        // Copied inside the lock; the type filter then runs on the copy.
        Js.events.filter { it.first == "topMpvEvent" }.map { it.second as ReadableMap }
    }.filter { type == null || it.getString("type") == type }

    /** Runs the main looper (its clock too) until [type] has come [count] times; returns the last one. */
    private fun await(type: String, count: Int = 1, seconds: Long = 20): ReadableMap {
        val end = System.currentTimeMillis() + seconds * 1000
        while (events(type).size < count) {
            // On timeout the message lists every event so far, showing what came instead.
            check(System.currentTimeMillis() < end) { "no $type event: ${events().map { it.toHashMap() }}" }
            // Advancing the looper clock by 20 ms lets delayed main-thread work run; the sleep
            // gives other threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
        // count is 1-based: await("state", 2) returns the second state event, even if more have
        // come since.
        return events(type)[count - 1]
    }

    private fun idle(ms: Long) {
        // Each step runs 20 ms of looper time and sleeps 20 ms, so idle(400) takes 20 steps and
        // anything under 20 ms does nothing.
        repeat((ms / 20).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) }
    }

    @Test
    fun sourceLoadsAndPlaysThroughEngine() {
        // Engine check: no pinned ABI on this device, so the source ends in an engine error.
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf("x86_64"))
        source("master.m3u8")
        assertEquals("downloading", await("state").getString("state"))
        assertEquals("engine: no supported ABI in x86_64", await("error").getString("why"))

        installEngine()
        // Set before the source, so the rate and track choices are in place for the second load.
        props("rate" to 4.0, "audioTrack" to 2, "subTrack" to 2)
        source("master.m3u8", "User-Agent", "CytavanTest", "X-Token", "t1")
        // The second state event; the first was the downloading state of the failed attempt.
        assertEquals("loading", await("state", 2).getString("state"))
        val load = await("load")
        val loadedAt = System.currentTimeMillis()
        // A 720-line screen: of 360/720/1080 the 720 edition is played.
        assertEquals(4.0, load.getDouble("duration"), 0.01)
        assertEquals(1280, load.getInt("width"))
        assertEquals(720, load.getInt("height"))
        val tracks = load.getArray("tracks")!!.let { a -> (0 until a.size()).map { a.getMap(it) } }
        // Audio 2 and sub 2 are selected, as the props asked, not the English renditions.
        assertEquals(listOf("audio:1:en:false", "audio:2:de:true", "sub:1:en:false", "sub:2:fr:true"),
            tracks.map { "${it.getString("type")}:${it.getInt("id")}:${it.getString("lang")}:${it.getBoolean("selected")}" })
        // The source's headers must reach the HTTP request for the master playlist.
        val master = synchronized(requests) { requests.first { it.path!!.endsWith("master.m3u8") } }
        assertEquals("CytavanTest", master.getHeader("User-Agent"))
        assertEquals("t1", master.getHeader("X-Token"))
        // Progress, then the end: at rate 4 the 4 s title ends in about one second.
        assertTrue(await("progress").getDouble("position") >= 0.0)
        await("end", seconds = 10)
        // At rate 4 the 4 s title needs about 1 s, so a rate that was not applied would take about
        // 4 s and fail this 3000 ms bound.
        assertTrue(System.currentTimeMillis() - loadedAt < 3000)
        assertTrue(events("progress").last().getDouble("position") > 3.0)

        // libmpv telling of a stall while the cache fills.
        view.eventProperty("paused-for-cache", true)
        assertTrue(await("buffering").getBoolean("on"))

        // A source that can't be opened: the end-file error reaches JS.
        source("missing.m3u8")
        // The second error event: the server's 404 surfaces as a failed load.
        assertEquals("end-file: loading failed", await("error", 2).getString("why"))
    }

    @Test
    fun pausedSeekAndRelease() {
        installEngine()
        props("paused" to true)
        source("master.m3u8")
        await("load")
        idle(400)
        // Paused: the position stays at the start.
        assertTrue(events("progress").all { it.getDouble("position") == 0.0 })
        // A seek carries a target and a token n; this one moves the paused position to exactly
        // 3.0.
        props("seek" to JavaOnlyMap.of("to", 3.0, "n", 1))
        // size + 1 waits for a progress event newer than those already recorded.
        assertEquals(3.0, await("progress", events("progress").size + 1).getDouble("position"), 0.0)
        // The same token again, a negative target, a seek without "to": all ignored.
        props("seek" to JavaOnlyMap.of("to", 1.0, "n", 1))
        props("seek" to JavaOnlyMap.of("to", -1.0, "n", 2))
        props("seek" to JavaOnlyMap.of("n", 3))
        idle(300)
        // Still exactly 3.0, so none of the three seeks moved the player.
        assertEquals(3.0, events("progress").last().getDouble("position"), 0.0)
        props("paused" to false)
        val seen = events("progress").size
        assertTrue(await("progress", seen + 1).getDouble("position") > 3.0)

        // Dropped by React: the player goes, nothing more reaches JS, a new source is not played.
        props("paused" to true)
        idle(300)
        manager.onDropViewInstance(view)
        // Counted after the drop; the new source must add no event at all.
        val count = events().size
        source("master.m3u8")
        idle(600)
        assertEquals(count, events().size)
    }

    @Test
    fun resolutionPickerRules() {
        // Runs the picker on a node built from the track maps, with max as the height limit.
        fun pick(max: Int, vararg tracks: Map<String, Any>) =
            ResolutionTrackPicker.selectTrackId(MPVNode.of(tracks.toList()), max)
        val sd = mapOf("id" to 1, "title" to "640x480")
        val hd = mapOf("id" to 2, "title" to "1280x720 HLS")
        val fhd = mapOf("id" to 3, "title" to "1920x1080")
        // The tallest one that fits; when none fits, the lowest.
        assertEquals(2, pick(900, fhd, sd, hd))
        // Against 360 nothing fits, so the lowest, 480, gives id 1.
        assertEquals(1, pick(360, hd, fhd, sd))
        // No id, or no WIDTHxHEIGHT in the title: not counted; nothing counted: null.
        assertEquals(1, pick(2160, sd, mapOf("title" to "3840x2160"), mapOf("id" to 4, "title" to "2160p")))
        assertNull(pick(1080, mapOf("id" to 4, "title" to "720p"), mapOf("id" to 5)))
        assertNull(ResolutionTrackPicker.selectTrackId(null, 1080))
    }
}
