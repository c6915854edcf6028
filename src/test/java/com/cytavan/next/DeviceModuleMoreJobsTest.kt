/*
 * Continues the CytavanDeviceModule tests: memory, artwork colours, audio level and passthrough,
 * frame sampling, audio alignment, stored bundle and storage data, display-mode matching, levels,
 * effects, crashes and watch-next rows. Each test builds the state its job reads through
 * Robolectric shadows, a MockWebServer or the app's own player and audio classes, then checks what
 * the promise resolves or rejects with. Global settings a test changes are put back in reset: the
 * default proxy and TLS factory, passthrough, refresh-rate switching and audio effects. The audio
 * tests share helpers: sink() builds the app's audio sink, pcm() opens it, and feed() plays
 * buffers into it, which is where the level and alignment jobs get their audio.
 */
package com.cytavan.next

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Color
import android.media.AudioFormat
import android.media.AudioManager
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.media.audiofx.AudioEffect
import android.media.tv.TvContract
import android.media.tv.TvContract.WatchNextPrograms
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.audio.AudioSink
import app.diagnostics.CrashReporter
import app.embed.FrameLogListener
import app.embed.FrameRateProbe
import app.embed.PlayerAudioEffects
import app.embed.RefreshRateSwitcher
import app.stubs.TvWatchNextProvider
import com.brentvatne.common.api.Source
import com.brentvatne.exoplayer.PlayerHost
import com.brentvatne.exoplayer.m_2
import com.cytavan.next.testing.Js
import com.cytavan.next.testing.TestPromise
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UIManager
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.net.ProxySelector
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import kotlin.math.sin
import okhttp3.mockwebserver.*
import okhttp3.tls.*
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

/** More CytavanDevice jobs as JS calls them: the app's package on a React context, a Promise of the tests' own. */
@RunWith(RobolectricTestRunner::class)
class DeviceModuleMoreJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val ctx = Js.context(activity)
    private val device = Js.module<CytavanDeviceModule>(ctx, "CytavanDevice")
    private val server = MockWebServer()
    // The default proxy and TLS factory, replaced by alignServer and restored in reset.
    private val proxies = ProxySelector.getDefault()
    private val tls = HttpsURLConnection.getDefaultSSLSocketFactory()
    // Shadow activity manager, used to set memory figures and to see which package was killed.
    private val am = shadowOf(app.getSystemService(ActivityManager::class.java))

    @After fun reset() {
        server.shutdown()
        ProxySelector.setDefault(proxies); HttpsURLConnection.setDefaultSSLSocketFactory(tls)
        AudioStats.passthroughEnabled = false
        RefreshRateSwitcher.setEnabled(false)
        // Night mode off and boost 1.0 applied, so one test's effects do not carry into the next.
        PlayerAudioEffects.run { setNightMode(false); setBoostGain(1.0); apply() }
    }

    private fun call(f: (TestPromise) -> Unit) = TestPromise().also(f)
    private fun json(p: TestPromise) = JSONObject(p.await() as String)
    private fun code(p: TestPromise) = p.also { it.await() }.code

    /** An activity [pkg] has that takes [filter]. */
    private fun handles(pkg: String, filter: IntentFilter) = ComponentName(pkg, "$pkg.A").also {
        // Registers component pkg.A with the filter, so the package manager knows pkg and resolves
        // that intent to it.
        shadowOf(app.packageManager).run { addActivityIfNotPresent(it); addIntentFilterForActivity(it, filter) }
    }

    @Test fun freeMemory() {
        // One byte under 1537 MiB; the job floors to whole megabytes, giving 1536.
        am.setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 1537L * 1024 * 1024 - 1 })
        // Spared: the launcher, the keyboard, the app's own family; killed: the rest.
        handles("org.home", IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT) })
        // An arbitrary filter just makes these packages known to the package manager.
        handles("org.keys", IntentFilter("x")); handles("com.cytavan.tools", IntentFilter("x")); handles("org.game", IntentFilter("x"))
        // Makes org.keys the default input method, which is what spares it.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, "org.keys/.Ime")
        // Only org.game is killed. The shadow's free memory does not change, so before and after
        // match. The promise is given a longer wait.
        assertEquals("""{"beforeMb":1536,"afterMb":1536,"apps":1}""", call { device.freeMemory(it) }.await(30))
        // The shadow records the package last passed to killBackgroundProcesses.
        assertEquals("org.game", am.backgroundPackage)
    }

    @Test fun memoryInfo() {
        // 2048 MiB in total, reported as whole megabytes.
        am.setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 2048L * 1024 * 1024 })
        am.setIsLowRamDevice(true)
        assertEquals("""{"totalMb":2048,"lowRam":true}""", call { device.memoryInfo(it) }.await())
    }

    /** A 120px PNG in three bands (red, green, blue) from top to bottom. */
    private fun bands() = ByteArrayOutputStream().also { out ->
        Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).apply {
            // 4800 pixels is one 120×40 band; band i starts at row i×40.
            listOf(Color.RED, Color.GREEN, Color.BLUE).forEachIndexed { i, c -> setPixels(IntArray(4800) { c }, 0, 120, 0, i * 40, 120, 40) }
        }.compress(Bitmap.CompressFormat.PNG, 100, out)
    }.toByteArray()

    // Queues the response, points the job at it, and returns whatever the promise resolves with.
    private fun colours(body: MockResponse) = server.enqueue(body).let { call { device.artColours(server.url("/art.png").toString(), it) }.await() }

    @Test fun artColours() {
        val diagonal = colours(MockResponse().setBody(Buffer().write(bands()))) as ReadableArray
        // One colour per band, as lowercase hex, top to bottom.
        assertEquals(listOf("#ff0000", "#00ff00", "#0000ff"), diagonal.toArrayList())
    }

    @Test fun artColoursFailuresAnswerNull() {
        // A failed fetch resolves with null rather than rejecting.
        assertNull(colours(MockResponse().setResponseCode(404).setBody("gone")))
        // A good image followed by more than 8 MB is cut off, not decoded.
        assertNull(colours(MockResponse().setBody(Buffer().write(bands()).write(ByteArray(8 * 1024 * 1024)))))
    }

    /** The audio sink the app's renderers factory builds for a player, opened for 48 kHz stereo PCM. */
    private fun sink(): AudioSink = (PlayerHost.renderersFactory as CytavanRenderersFactory).buildAudioSink(app, false, false)!!

    private fun AudioSink.pcm() = apply {
        // 16-bit stereo at 48 kHz: 4 bytes per frame.
        configure(Format.Builder().setSampleMimeType(MimeTypes.AUDIO_RAW).setPcmEncoding(C.ENCODING_PCM_16BIT)
            .setChannelCount(2).setSampleRate(48_000).build(), 0, null)
        play()
    }

    /** [seconds] of a tone ([level] 0: silence) handed over as the player does, 20 ms a buffer. */
    private fun AudioSink.feed(seconds: Int, fromUs: Long = 0, level: Int = 8000) = apply {
        for (n in 0 until seconds * 50) {
            // 960 frames at 48 kHz make 20 ms of audio, and 50 buffers make a second; each frame
            // takes 4 bytes.
            val buf = ByteBuffer.allocateDirect(960 * 4).order(ByteOrder.nativeOrder())
            // The same sample goes to both channels; level 0 writes silence.
            repeat(960) { val s = (sin(it / 10.0) * level).toInt().toShort(); buf.putShort(s).putShort(s) }
            // Timestamps advance 20,000 µs per buffer, and each buffer must be taken whole.
            assertTrue(handleBuffer(buf.flip() as ByteBuffer, fromUs + n * 20_000L, 1))
        }
    }

    @Test fun audioLevelAndSetAudioPassthrough() {
        // An HDMI receiver that takes AC-3: only a passthrough sink hands it over undecoded.
        app.sendStickyBroadcast(Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG).putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 1)
            .putExtra(AudioManager.EXTRA_ENCODINGS, intArrayOf(AudioFormat.ENCODING_AC3)).putExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT, 6))
        val ac3 = Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AC3).setChannelCount(6).setSampleRate(48_000).build()
        // The broadcast above is sticky, so the sink's capability check finds a plugged HDMI
        // output taking AC-3 on six channels.
        device.setAudioPassthrough(true)
        // A sink built while passthrough is on takes AC-3 as it is.
        assertEquals(AudioSink.SINK_FORMAT_SUPPORTED_DIRECTLY, sink().getFormatSupport(ac3))
        device.setAudioPassthrough(false)
        // Built after passthrough was turned off, so this sink refuses the undecoded stream.
        val sink = sink()
        assertEquals(AudioSink.SINK_FORMAT_UNSUPPORTED, sink.getFormatSupport(ac3))
        // The level: PCM heard; the age of the last signal, -1 while only silence came.
        fun level() = json(call { device.audioLevel(it) })
        sink.pcm().feed(1, level = 0)
        // The age sits under the empty-string key; after silence alone it is -1.
        assertEquals("""{"":-1,"pcm":true,"encoding":"pcm2"}""", level().toString())
        sink.feed(1)
        // Straight after the tone, the last signal is 0 old.
        assertEquals(0, level().getInt(""))
    }

    @Test fun frameSample() {
        // The video texture hands over a frame whose top third is white.
        val video = object : TextureView(activity) {
            // Fills only the top 18 rows of the 96-wide bitmap with white.
            override fun getBitmap(b: Bitmap) = b.apply { setPixels(IntArray(96 * 18) { Color.WHITE }, 0, 96, 0, 0, 96, 18) }
        }
        // Tag 42 is a layout whose video texture sits one level down, behind a plain view; tag 44
        // has no texture under it.
        val views = mapOf(42 to FrameLayout(activity).apply { addView(View(activity)); addView(FrameLayout(activity).apply { addView(video) }) }, 44 to View(activity))
        // The renderer that owns the views: tags resolve to them.
        val fabric = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(UIManager::class.java)) { _, m, a -> if (m.name == "resolveView") views[a[0]] else null } as UIManager
        // A context whose Fabric UIManager is the proxy above, where resolveView looks tags up in
        // views. A live catalyst instance and onHostResume make the activity current for the
        // module.
        val rn = object : ReactApplicationContext(app) { override fun getFabricUIManager() = fabric }
            .apply { initializeWithInstance(Js.context().catalystInstance); onHostResume(activity) }
        val m = Js.module<CytavanDeviceModule>(rn, "CytavanDevice")
        val grid = json(call { m.frameSample(42, it) })
        // 54 rows: the first 18, one third, are white (255) and the rest black.
        assertEquals(JSONArray(List(54) { if (it < 18) 255 else 0 }).toString(), grid.getJSONArray("rows").toString())
        // Each column averages 18 white rows out of 54: 255 × 18 / 54 = 85.
        assertEquals(JSONArray(List(96) { 85 }).toString(), grid.getJSONArray("cols").toString())
        // No video surface under the view, no view with the tag: nothing sampled.
        assertEquals("", call { m.frameSample(44, it) }.await())
        // No view resolves for tag 46.
        assertEquals("", call { m.frameSample(46, it) }.await())
    }

    /** The align server, reached as align.media-one.example over TLS (this machine's server, through a proxy). */
    private fun alignServer(answer: (RecordedRequest) -> MockResponse) {
        // A test certificate authority signs a certificate for the align host, which the mock
        // server presents.
        val ca = HeldCertificate.Builder().certificateAuthority(0).build()
        val host = HeldCertificate.Builder().signedBy(ca).addSubjectAlternativeName("align.media-one.example").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(host).build().sslSocketFactory(), true)
        server.dispatcher = object : Dispatcher() {
            // The proxy's CONNECT requests get a tunnel that turns into TLS; every other request
            // goes to the test's handler.
            override fun dispatch(request: RecordedRequest) =
                if (request.method == "CONNECT") peek() else answer(request)
            override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
        }
        // Every host is now reached through the mock server as a proxy, and only the test
        // authority is trusted.
        ProxySelector.setDefault(ProxySelector.of(InetSocketAddress(server.hostName, server.port)))
        HttpsURLConnection.setDefaultSSLSocketFactory(HandshakeCertificates.Builder().addTrustedCertificate(ca.certificate).build().sslSocketFactory())
    }

    private fun align(url: String) = json(call { device.alignPlayed(url, it) })

    @Test fun alignPlayed() {
        alignServer { MockResponse().setBody("""{"offset":1.25}""") }
        // 8 s played from 5 s into a stream the sink offsets by 5 s.
        sink().pcm().apply { setOutputStreamOffsetUs(5_000_000) }.feed(8, fromUs = 5_000_000)
        // The sink has a 5 s offset and was fed 8 s of buffers timestamped from 5 s on.
        val answer = align("https://align.media-one.example/align")
        // The server's offset is passed through, with the clip's end and length in seconds.
        assertEquals("""{"offset":1.25,"clipEnd":8,"clipSeconds":8}""", answer.toString())
        var post = server.takeRequest()
        // The proxy's CONNECT requests are skipped to reach the upload itself.
        while (post.method == "CONNECT") post = server.takeRequest()
        // The clip goes up as a WAV body.
        assertEquals("audio/wav", post.getHeader("Content-Type"))
        // A 16 kHz mono clip of the 8 s, after a 44-byte header.
        assertEquals(44 + 8 * 16_000 * 2L, post.bodySize)
    }

    @Test fun alignPlayedRefusals() {
        // Plain http, a host outside the allowed ones, and a string that is not a URL are each
        // refused as bad url.
        for (bad in listOf("http://align.media-one.example/a", "https://align.elsewhere.example/a", "nonsense"))
            assertEquals(bad, "bad url", align(bad).getString("error"))
        // A seek (flush) starts the clip again: 2 s heard since is too little.
        sink().pcm().feed(8).apply { flush() }.feed(2)
        // This URL passes the check; it is the audio since the flush that is too short.
        assertEquals("not enough audio yet", align("https://a.media-two.example/a").getString("error"))
        // A fresh sink fed 7 s is enough to reach the server.
        sink().pcm().feed(7)
        alignServer { if (it.path == "/busy") MockResponse().setResponseCode(500).setBody("busy") else MockResponse().setBody("<html>") }
        // A failing status is reported with its code.
        assertEquals("align answered 500", align("https://align.media-one.example/busy").getString("error"))
        // A body that is not JSON yields the exception's simple name.
        assertEquals("JSONException", align("https://align.media-one.example/page").getString("error"))
    }

    @Test fun bundleInfoAndBundleOk() {
        val prefs = app.getSharedPreferences("cytavan.next", Context.MODE_PRIVATE)
        // A stored rollback event and one counted boot.
        prefs.edit().putString("event", "rolled_back:9.1").putInt("boots", 1).commit()
        val info = json(call { device.bundleInfo(it) })
        // The shell API level the module reports.
        assertEquals(12, info.getInt("shellApi"))
        assertEquals("rolled_back:9.1", info.getString("event"))
        // The event is told once.
        assertFalse(json(call { device.bundleInfo(it) }).has("event"))
        device.bundleOk()
        // bundleOk resets the boot count to 0.
        assertEquals(0, prefs.getInt("boots", -1))
    }

    @Test fun readOldStorageAndConfirmOldStorage() {
        // Without an RKStorage database the job resolves with an empty string.
        assertEquals("", call { device.readOldStorage(it) }.await())
        val file = app.getDatabasePath("RKStorage").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use {
            // Laid out as the key-value table the module reads.
            it.execSQL("CREATE TABLE catalystLocalStorage (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
            it.execSQL("INSERT INTO catalystLocalStorage VALUES (?, ?), (?, ?)", arrayOf("token", "t-1", "profile", """{"n":1}"""))
        }
        // Each row becomes one key of the JSON object, with its value as a string.
        val old = json(call { device.readOldStorage(it) })
        assertEquals("t-1", old.getString("token")); assertEquals("""{"n":1}""", old.getString("profile"))
        device.confirmOldStorage()
        // Confirming deletes the database file.
        assertFalse(file.exists())
        assertEquals("", call { device.readOldStorage(it) }.await())
        file.writeText("not a database")
        // A file that is not a database makes the job reject with old_storage.
        assertEquals("old_storage", code(call { device.readOldStorage(it) }))
    }

    @Test fun decodeCaps() {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.vendor.avc.decoder").setIsHardwareAccelerated(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setColorFormats(intArrayOf(0x7f420888))
                .setProfileLevels(arrayOf(CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel42 }))
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)).build()).build())
        // A single hardware AVC decoder with High profile at 1080p gives h264.
        assertEquals("h264", call { device.decodeCaps(it) }.await())
    }

    /** The display's modes at its size (320x470) at [rates], ids from 1, and one at another size. */
    private fun modes(vararg rates: Float) = ShadowDisplayManager.setSupportedModes(0,
        *rates.mapIndexed { i, r -> ShadowDisplayManager.ModeBuilder.modeBuilder(i + 1).setWidth(320).setHeight(470).setRefreshRate(r).build() }.toTypedArray(),
        ShadowDisplayManager.ModeBuilder.modeBuilder(9).setWidth(640).setHeight(940).setRefreshRate(23.976f).build())

    // The mode id the window asks for; 0 means no preference.
    private fun askedMode() = activity.window.attributes.preferredDisplayModeId
    // An event time with empty timelines and zero positions; the listener reads only the format.
    private val at = AnalyticsListener.EventTime(0, Timeline.EMPTY, 0, null, 0, Timeline.EMPTY, 0, null, 0, 0)
    // Announces a new video format at the given frame rate, as the player's analytics would.
    private fun video(fps: Float) = FrameLogListener.onVideoInputFormatChanged(at, Format.Builder().setFrameRate(fps).build(), null)

    @Test fun frameRateStateAndSetFrameRateMatch() {
        // Ids 1, 2 and 3 are at 60, 50 and 24 Hz; id 9 is at a different size.
        modes(60f, 50f, 24f)
        device.setFrameRateMatch(true)
        video(25f)
        // 25 fps fits 50 Hz, id 2, at two refreshes per frame.
        assertEquals(2, askedMode())
        // No rate in the stream: the probe measures 49 frames 41,708 µs apart (23.976 fps).
        video(Format.NO_VALUE.toFloat())
        // 1,000,000 / 41,708 ≈ 23.976 fps.
        repeat(49) { FrameRateProbe.onVideoFrameAboutToBeRendered(it * 41_708L, 0, Format.Builder().build(), null) }
        // The 24 Hz mode at the display's size, id 3, is chosen, not the 23.976 Hz mode at another
        // size.
        assertEquals(3, askedMode())
        // fps is rounded to three decimals before comparing. currentMode stays at 60 Hz, because
        // only the preferred id changes.
        assertEquals("""{"enabled":true,"currentMode":"320x470@60.0","lastModeId":3,"fps":23.976}""",
            json(call { device.frameRateState(it) }).apply { put("fps", Math.round(getDouble("fps") * 1000) / 1000.0) }.toString())
        device.setFrameRateMatch(false)
        // Turning matching off clears the request back to 0.
        assertEquals(0, askedMode())
        video(25f)
        // While matching is off, new formats ask for nothing.
        assertEquals(0, askedMode())
    }

    @Test fun frameRateMatchingRules() {
        modes(60f, 50f, 24f)
        device.setFrameRateMatch(true)
        // 12 fps fits 24 and 60 Hz exactly: the lower multiple wins; 30 fits 60 only; 100 fits none.
        video(12f); assertEquals(3, askedMode())
        video(30f); assertEquals(1, askedMode())
        // With no fit, the last choice is kept.
        video(100f); assertEquals(1, askedMode())
        // The choice is kept: the module a reload makes still matches.
        assertTrue(json(call { Js.module<CytavanDeviceModule>(Js.context(activity), "CytavanDevice").frameRateState(it) }).getBoolean("enabled"))
    }

    @Test fun getBrightnessAndSetBrightness() {
        device.setBrightness(0.4)
        // Brightness is read back from the window.
        assertEquals(0.4, call { device.getBrightness(it) }.await() as Double, 1e-6)
    }

    @Test fun getVolumeAndSetVolume() {
        device.setVolume(0.5)
        // 7.5 of 15 steps rounds to 8.
        assertEquals(8 / 15.0, call { device.getVolume(it) }.await() as Double, 1e-9)
    }

    @Test fun levelsAndSizesAreKeptInRange() {
        fun brightness(l: Double) = device.setBrightness(l).let { call { device.getBrightness(it) }.await() as Double }
        // 0 is raised to 0.01, values above 1 are capped at 1, and negatives become -1, which
        // follows the system setting.
        assertEquals(0.01, brightness(0.0), 1e-6); assertEquals(1.0, brightness(1.7), 1e-6); assertEquals(-1.0, brightness(-3.0), 1e-6)
        fun volume(l: Double) = device.setVolume(l).let { call { device.getVolume(it) }.await() as Double }
        // Volume is clamped to the range 0 to 1.
        assertEquals(1.0, volume(1.7), 0.0); assertEquals(0.0, volume(-1.0), 0.0)
        // 0 and 1025 fall outside the accepted sizes, and 1024 is accepted.
        for (bad in listOf(0, 1025)) assertEquals("bad_size", code(call { device.randomBytes(bad, it) }))
        assertEquals(1024, Base64.decode(call { device.randomBytes(1024, it) }.await() as String, 0).size)
    }

    @Test fun googleIdToken() {
        // With no account on the JVM the credential request fails, and the exception's simple name
        // is answered.
        assertEquals("""{"error":"NoCredentialException"}""", call { device.googleIdToken("web-client", it) }.await())
    }

    @Test fun languageNames() {
        // Named in the UI's language as a label; a code the platform cannot name is left out.
        assertEquals("""{"de":"Allemand","fr":"Français"}""", call { device.languageNames(JavaOnlyArray.of("de", "fr", "qqq", null), "fr", it) }.await())
    }

    // The platform refuses to move the task back, which forces leaveApp's fallback path.
    class Refusing : Activity() { override fun moveTaskToBack(nonRoot: Boolean) = false }

    @Test fun leaveApp() {
        // The usual case: the task moves back and the job answers true.
        assertEquals(true, call { device.leaveApp(it) }.await())
        // The platform refuses: the screen finishes instead, and the exit is told to JS.
        Js.events.clear()
        val refusing = Robolectric.buildActivity(Refusing::class.java).setup().get()
        val c = Js.context(refusing)
        assertEquals(false, call { Js.module<CytavanDeviceModule>(c, "CytavanDevice").leaveApp(it) }.await())
        assertTrue(refusing.isFinishing)
        // The events were cleared above, so this looks only at the fallback's event.
        assertTrue(Js.events.any { (name, p) -> name == "CytavanOffline.event" && (p as ReadableMap).getString("name") == "app.exit_fallback" })
    }

    @Test fun withoutAScreen() {
        val bare = Js.module<CytavanDeviceModule>(Js.context(), "CytavanDevice")
        bare.setBrightness(0.5)
        // Without a window, brightness reads -1.
        assertEquals(-1.0, call { bare.getBrightness(it) }.await())
        // Without a screen, leaveApp answers false.
        assertEquals(false, call { bare.leaveApp(it) }.await())
        // Without a screen, frameSample answers an empty string.
        assertEquals("", call { bare.frameSample(42, it) }.await())
        assertEquals("no screen", json(call { bare.googleIdToken("web-client", it) }).getString("error"))
    }

    @Test fun nightModeSupportedSetNightModeSetBoost() {
        // Without a dynamics processing effect, night mode is unsupported and cannot be turned on.
        assertEquals(false, call { device.nightModeSupported(it) }.await())
        assertEquals(false, call { device.setNightMode(true, it) }.await())
        // Registering an effect of that type makes night mode available.
        ShadowAudioEffect.addEffect(AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_DYNAMICS_PROCESSING.toString(), UUID.randomUUID().toString(), "", "", ""))
        assertEquals(true, call { device.nightModeSupported(it) }.await())
        assertEquals(true, call { device.setNightMode(true, it) }.await())
        // Each effect the platform attaches to the output mix, it warns of once.
        device.setBoost(1.0)
        // Boost 1.0 leaves the loudness enhancer unused.
        assertEquals(1, ShadowLog.getLogsForTag("DynamicsProcessing").size)
        assertTrue(ShadowLog.getLogsForTag("LoudnessEnhancer").isEmpty())
        device.setBoost(2.0)
        // A boost above 1 brings in the loudness enhancer.
        assertEquals(1, ShadowLog.getLogsForTag("LoudnessEnhancer").size)
    }

    @Test fun openYouTube() {
        // From here, a start that resolves to nothing throws, so k1 checks that the job copes with
        // no handler.
        shadowOf(app).checkActivities(true)
        val view = IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("https"); addCategory(Intent.CATEGORY_DEFAULT) }
        device.openYouTube("k1")
        // Nothing handles https yet, so nothing is started.
        assertNull(shadowOf(activity).nextStartedActivity)
        handles("org.browser", view)
        device.openYouTube("k2")
        // With only a browser, the watch URL goes out with no package set.
        shadowOf(activity).nextStartedActivity.run { assertNull(`package`); assertEquals("https://www.youtube.com/watch?v=k2", dataString) }
        handles("com.google.android.youtube", view); handles("com.google.android.youtube.tv", view)
        device.openYouTube("k3")
        // With both apps installed, the TV app is chosen.
        assertEquals("com.google.android.youtube.tv", shadowOf(activity).nextStartedActivity.`package`)
    }

    @Test fun playbackStatsAndRetryInPlace() {
        // Every request gets a body that is not media, so the player fails.
        server.dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = MockResponse().setBody("not a video") }
        val player = PlayerHost.create(app, "p", Source(Uri.parse(server.url("/v.mp4").toString()), emptyMap()))
        try {
            // Before any error there is nothing to retry.
            assertEquals(false, call { device.retryInPlace(it) }.await())
            // Up to 1000 rounds of 10 ms looper time, until the player reports an error.
            repeat(1000) { if (player.playerError == null) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(5) } }
            assertEquals(3003, player.playerError?.errorCode)
            // After the error, the job retries in place.
            assertEquals(true, call { device.retryInPlace(it) }.await())
            val stats = json(call { device.playbackStats(it) })
            // The retry counts as one recovery; no frames were dropped.
            assertEquals(1, stats.getInt("recoveries")); assertEquals(0, stats.getInt("dropped"))
        } finally { PlayerHost.release("p", player) }
    }

    @Test fun randomBytes() {
        val a = call { device.randomBytes(32, it) }.await() as String
        assertEquals(32, Base64.decode(a, 0).size)
        // Two draws of 32 bytes differ.
        assertFalse(a == call { device.randomBytes(32, it) }.await())
    }

    @Test fun setSubStyle() {
        // Each style is applied on the main looper, hence the idle after each one.
        for (style in listOf("""{"fontSize":22}""", "{broken")) { device.setSubStyle(style); ShadowLooper.idleMainLooper() }
        // The malformed one is dropped: the style the player's subtitles take stays.
        assertEquals("""{"fontSize":22}""", m_2.m.current.toString())
    }

    @Test fun setShareConsentAndShareState() {
        assertEquals("""{"asked":false,"consent":false}""", call { device.shareState(it) }.await())
        assertEquals("""{"asked":true,"consent":true}""", call { device.setShareConsent(true, it) }.await())
        // The promise is not awaited; only the stored state is read back.
        device.setShareConsent(false, TestPromise())
        // asked stays true after consent is withdrawn.
        assertEquals("""{"asked":true,"consent":false}""", call { device.shareState(it) }.await())
    }

    @Test fun takeCrashes() {
        // Bundle 7.2 runs (BundleManager names it so when it activates one).
        CrashReporter.saveCrashIdentity(app, "7.2")
        // A playback starts (a breadcrumb), then a thread of the app dies.
        PlayerHost.create(app, "c", Source(Uri.parse("http://127.0.0.1:9/x.mp4"), emptyMap())).also { ShadowLooper.idleMainLooper(); PlayerHost.release("c", it) }
        // The saved identity is 7.2, and the playback was created and released at once, leaving
        // its start breadcrumb. An uncaught exception on this named thread goes to the app's crash
        // handler.
        Thread({ throw IllegalStateException("boom ?token=secret") }, "render-7").apply { start(); join() }
        // (Each Robolectric sandbox's start chains a handler of its own: the crash may be kept more than once.)
        val crash = JSONArray(call { device.takeCrashes(it) }.await() as String).getJSONObject(0)
        // The token value in the message is masked to *, and the thread name is kept.
        assertEquals("java.lang.IllegalStateException|boom ?token=*|render-7", listOf("error", "message", "thread").joinToString("|") { crash.getString(it) })
        // The identity saved at the start of the test.
        assertEquals("7.2", crash.getString("version"))
        val crumbs = crash.getJSONArray("breadcrumbs")
        // The last breadcrumb is the playback start.
        assertEquals("start", crumbs.getJSONObject(crumbs.length() - 1).getString("kind"))
        // Taking the crashes empties the store.
        assertEquals("[]", call { device.takeCrashes(it) }.await())
    }

    @Test fun watchNextSync() {
        // A stub provider under the TV contract authority receives the rows.
        Robolectric.setupContentProvider(TvWatchNextProvider::class.java, TvContract.AUTHORITY)
        val two = """[{"id":"a","title":"Alpha","position":60000,"duration":5400000,"link":"cytavan://title/a"},{"id":"b","title":"Beta","poster":""}]"""
        // Nothing to remove on the first sync; both items are written.
        assertEquals("""{"removed":0,"written":2}""", call { device.watchNextSync(two, it) }.await())
        fun rows() = app.contentResolver.query(WatchNextPrograms.CONTENT_URI, arrayOf(WatchNextPrograms.COLUMN_TITLE,
            WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, WatchNextPrograms.COLUMN_INTENT_URI, WatchNextPrograms.COLUMN_POSTER_ART_URI), null, null, null)!!
            .use { c -> List(c.count) { c.moveToNext(); List(4) { i -> c.getString(i) } } }
        // A missing position becomes 0, and a missing link or an empty poster becomes null.
        assertEquals(listOf(listOf("Alpha", "60000", "cytavan://title/a", null), listOf("Beta", "0", null, null)), rows())
        // A sync replaces the earlier rows instead of merging with them.
        assertEquals("""{"removed":2,"written":1}""", call { device.watchNextSync("""[{"id":"c","title":"Gamma"}]""", it) }.await())
        assertEquals("Gamma", rows().single()[0])
        // Malformed input resolves with error: followed by the exception's simple name.
        assertEquals("error:JSONException", call { device.watchNextSync("{", it) }.await())
    }
}

