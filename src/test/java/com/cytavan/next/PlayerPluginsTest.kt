/*
 * Robolectric tests that drive the app's player host the way it is used in the app. Each test puts
 * responses into a shared path-to-response map that the mock server's dispatcher reads, creates
 * players through PlayerHost, and then polls `until` a state, error or stats entry appears while
 * the main looper is advanced. Every player made by `play` is recorded so that `tearDown` releases
 * it. `tearDown` then stops the server and resets offline state. The tests cover the embed data
 * source, cached downloads, registry peeks and recovery, PCM capture, video format decisions and
 * frame-rate estimation.
 */
package com.cytavan.next

import android.content.Context
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource.HttpDataSourceException
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.RendererCapabilities
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadRequest
import app.embed.EmbedDataSource
import app.embed.FrameRateProbe
import app.embed.PlayerRegistry
import app.embed.SportsModuleLoader
import com.brentvatne.common.api.Source
import com.brentvatne.exoplayer.PlayerHost
import com.cytavan.next.offline.resetOffline
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowSystemClock

/** The app's player plugins and renderers factory, run the way the player host runs them. */
@RunWith(RobolectricTestRunner::class)
class PlayerPluginsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * Path-to-response map, guarded by its own lock because the dispatcher reads it on server
     * threads while tests write it. A missing path gets a 404.
     */
    private val served = HashMap<String, MockResponse>()
    /**
     * Player ids paired with their players, so `tearDown` can release each one by id. A test that
     * releases a player early also removes its entry here.
     */
    private val players = mutableListOf<Pair<String, ExoPlayer>>()

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            // Keys must match `request.path` exactly as received, query string included.
            override fun dispatch(request: RecordedRequest) = synchronized(served) { served[request.path] } ?: MockResponse().setResponseCode(404)
        }
        server.start()
    }

    @After
    fun tearDown() {
        // Every player is released first; only after that are the server stopped and offline state
        // reset.
        players.forEach { (id, p) -> PlayerHost.release(id, p) }
        server.shutdown()
        resetOffline()
    }

    /**
     * Replaces any earlier response for the path. The tests use this to heal a URL in place.
     */
    private fun serve(path: String, body: ByteArray, type: String = "audio/wav") =
        synchronized(served) { served[path] = MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(body)) }

    /** A 16-bit PCM WAV, every frame holding [level] (one value per channel). */
    private fun wav(rate: Int, frames: Int, vararg level: Short): ByteArray {
        // Data bytes are frames × channels × 2. For example, wav(8000, 8000, 500) gives 16000
        // bytes in a 16044-byte buffer, which is one second of audio.
        val size = frames * level.size * 2
        return ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN).apply {
            // The RIFF size is the file length minus the 8-byte RIFF header. The fmt chunk is 16
            // bytes long, and format 1 means PCM.
            put("RIFF".toByteArray()).putInt(36 + size).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1)
            // For wav(32000, 16000, 1000, 3000) this writes 2 channels, a byte rate of 128000, a
            // block align of 4 and 16 bits per sample.
            putShort(level.size.toShort()).putInt(rate).putInt(rate * level.size * 2).putShort((level.size * 2).toShort()).putShort(16)
            put("data".toByteArray()).putInt(size)
            // Writes interleaved samples, with every frame holding the same per-channel values.
            repeat(frames) { level.forEach { putShort(it) } }
        }.array()
    }

    /** The host's player for [path] on this server, as react-native-video creates it. */
    private fun play(path: String, vararg headers: Pair<String, String>): ExoPlayer {
        // Ids come from the list size, so they start again at p0 once the list is cleared.
        val id = "p${players.size}"
        return PlayerHost.create(app, id, Source(Uri.parse(server.url(path).toString()), mapOf(*headers))).also { players += id to it }
    }

    /**
     * Returns the first non-null result of `what`. Each round advances the main looper by 10 ms
     * and sleeps 5 ms of real time so that loader threads can progress. After 20 s of wall-clock
     * time, `check` throws "timed out".
     */
    private fun <T> until(what: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            what()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }

    /**
     * ENDED also counts as ready, because a short clip may already have finished.
     */
    private fun ready(p: ExoPlayer) = until { p.takeIf { it.playbackState == Player.STATE_READY || it.playbackState == Player.STATE_ENDED } }

    /**
     * Parses a fresh snapshot of the registry's JSON on every call.
     */
    private fun stats() = JSONObject(PlayerRegistry.getStatsJson())

    @Test
    fun embedDataSourcePassesThroughToPlayersSource() {
        // 8000 frames at 8000 Hz last 1 s, so the player reports a duration of 1000 ms.
        serve("/title.wav", wav(8000, 8000, 500))
        val player = play("/title.wav", "X-Token" to "t1")
        ready(player)
        assertEquals(1000, player.duration)
        // The header given to `play` reaches the server on the first recorded request.
        assertEquals("t1", server.takeRequest().getHeader("X-Token"))
    }

    @Test
    fun embedDataSourceRangesAndFailures() {
        val body = ByteArray(100) { it.toByte() }
        serve("/embed", body)
        val uri = Uri.parse(server.url("/embed").toString())
        // Nothing in the app remembers an origin yet: the loader's map is filled as it would be.
        @Suppress("UNCHECKED_CAST")
        (SportsModuleLoader::class.java.getDeclaredField("origins").apply { isAccessible = true }.get(SportsModuleLoader) as MutableMap<String, String>)[uri.toString()] = "https://site.example"
        // Opens a new data source at `position` with `length`; -1 means read to the end. It then
        // reads 64-byte chunks until `read` returns zero or less, closes the source and returns
        // the bytes.
        fun read(position: Long, length: Long): ByteArray {
            val source = EmbedDataSource.Factory(app, DefaultHttpDataSource.Factory()).createDataSource()
            val out = java.io.ByteArrayOutputStream()
            val buffer = ByteArray(64)
            source.open(DataSpec.Builder().setUri(uri).setPosition(position).setLength(length).build())
            while (true) source.read(buffer, 0, buffer.size).takeIf { it > 0 }?.let { out.write(buffer, 0, it) } ?: break
            source.close()
            return out.toByteArray()
        }
        // Position 10 with length 30 returns bytes 10 to 39.
        assertArrayEquals(body.copyOfRange(10, 40), read(10, 30))
        assertArrayEquals(body.copyOfRange(10, 100), read(10, -1))
        // A position past the 100-byte body gives an empty result rather than an exception.
        assertEquals(0, read(150, -1).size)
        // The first recorded request carries the origin placed in the loader's map for this URI.
        assertEquals("https://site.example", server.takeRequest().getHeader("Origin"))
        // The module's answer 404, then no answer at all.
        synchronized(served) { served.clear() }
        // With the map cleared, the dispatcher answers 404, which surfaces as an
        // InvalidResponseCodeException carrying that code.
        assertEquals(404, runCatching { read(0, -1) }.exceptionOrNull().let { (it as InvalidResponseCodeException).responseCode })
        server.shutdown()
        // The exact class is compared, so a subclass of HttpDataSourceException would fail this
        // check.
        assertEquals(HttpDataSourceException::class.java, runCatching { read(0, -1) }.exceptionOrNull()!!.javaClass)
    }

    @Test
    fun downloadedTitlePlaysFromCache() {
        // The URL string serves as both the download id and its URI.
        val url = server.url("/movie.wav").toString()
        // 16000 frames at 8000 Hz make 2 s, hence the 2000 ms duration checked below.
        serve("/movie.wav", wav(8000, 16000, 700))
        val cm = app.getSystemService(android.net.ConnectivityManager::class.java)!!
        // Marks the active network as validated before any download is added.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
        // The download manager is reached by reflection; `invoke(null, …)` calls it as a static
        // method.
        val manager = Class.forName("com.cytavan.next.offline.OfflineDownloads").getDeclaredMethod("downloadManager", Context::class.java)
            .apply { isAccessible = true }.invoke(null, app) as DownloadManager
        manager.addDownload(DownloadRequest.Builder(url, Uri.parse(url)).build())
        manager.resumeDownloads()
        // Polls the download index until the entry for this id has completed.
        until { manager.downloadIndex.getDownload(url)?.takeIf { it.state == Download.STATE_COMPLETED } }
        // With the server gone, the player can only read the title from the cache. The player is
        // registered by hand under the id "offline".
        server.shutdown()
        val player = PlayerHost.create(app, "offline", Source(Uri.parse(url), emptyMap())).also { players += "offline" to it }
        ready(player)
        assertNull(player.playerError)
        assertEquals(2000, player.duration)
    }

    @Test
    fun registryStatsPeekAndRecovery() {
        // A manifest that is no manifest (3002): the registry looks at what was served, with the source's headers.
        serve("/live.m3u8", "<html>blocked here</html>".toByteArray(), "text/html")
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10)) // up a while: peeks are spaced 5 s apart
        val hls = play("/live.m3u8", "X-Token" to "t2")
        // 3002 and 3003 match Media3's PlaybackException codes for a malformed manifest and an
        // unsupported container.
        assertEquals(3002, until { hls.playerError }.errorCode)
        // The registry's peek appears under "served" with the status, content type and head of the
        // body.
        val peek = until { stats().optJSONObject("served") }
        assertEquals(200, peek.getInt("status"))
        assertEquals("text/html", peek.getString("type"))
        assertTrue(peek.getString("head").contains("blocked here"))
        // The first two requests are both expected to carry the source's X-Token header.
        assertEquals(listOf("t2", "t2"), List(2) { server.takeRequest().getHeader("X-Token") })
        // Releases the HLS player now and drops its entry, so `tearDown` does not release it
        // again.
        PlayerHost.release(players.removeLast().first, hls)

        // A container nobody reads (3003), then the same URL healed and recovered in place.
        serve("/clip.ts", ByteArray(4000) { 7 }, "video/mp2t")
        val player = play("/clip.ts")
        assertEquals(3003, until { player.playerError }.errorCode)
        until { stats().optJSONObject("served") }
        // The same path now serves a valid WAV, which is what lets the recovery succeed.
        serve("/clip.ts", wav(8000, 8000, 500))
        // The first call reports a recovery. Once playback is ready, the second call returns false
        // and the count stays at 1.
        assertTrue(PlayerRegistry.recoverInPlace())
        ready(player)
        assertFalse(PlayerRegistry.recoverInPlace())
        val s = stats()
        assertEquals(1, s.getInt("recoveries"))
        // The WAV is reported as raw PCM audio.
        assertEquals("audio/raw", s.getJSONObject("audio").getString("mime"))
    }

    @Test
    fun renderersFactoryAudioLevelAndCapture() {
        fun level(path: String, vararg pcm: Short): JSONObject {
            // Releases the previous player and clears the list, so only one player runs at a time.
            players.lastOrNull()?.let { (id, p) -> PlayerHost.release(id, p); players.clear() }
            // 16000 frames at 32000 Hz give a 0.5 s clip.
            serve(path, wav(32000, 16000, *pcm))
            play(path)
            // Waits until the capture can supply a 0.1 s segment at the 0.1 s mark.
            until { PcmCaptureProcessor.extractSegment(0.1, 0.1) }
            return JSONObject(AudioStats.describeState())
        }
        // Near silence (peak 3) counts as no signal; the "" field is the time since the last signal.
        assertEquals(-1, level("/quiet.wav", 3, -3).getInt(""))
        // Left 1000, right 3000: a signal, captured as 16 kHz mono 2000.
        val state = level("/loud.wav", 1000, 3000)
        assertTrue(state.getInt("") >= 0)
        assertEquals("pcm2", state.getString("encoding"))
        assertTrue(state.getBoolean("pcm"))
        val clip = PcmCaptureProcessor.extractSegment(0.1, 0.1)!!
        assertEquals(0.1, clip.durationSeconds, 0.0)
        val samples = ByteBuffer.wrap(clip.data, 44, clip.data.size - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // After the 44-byte header, 0.1 s at 16 kHz mono gives 1600 samples. Each is 2000, the
        // mean of 1000 and 3000.
        assertEquals(1600, samples.remaining())
        while (samples.hasRemaining()) assertEquals(2000, samples.get().toInt())
        // A 30 s segment cannot be cut from a 0.5 s clip, so the result is null.
        assertNull(PcmCaptureProcessor.extractSegment(0.1, 30.0))
    }

    @Test
    fun videoRendererDolbyVisionAndH264Decisions() {
        // Registers a hardware decoder for `mime` that lists only the given profiles.
        fun decoder(mime: String, vararg profiles: Int) = ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("c2.test.$mime").setIsHardwareAccelerated(true).setCapabilities(
                CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }).setColorFormats(intArrayOf(0x7f420888))
                    .setProfileLevels(profiles.map { p -> CodecProfileLevel().apply { profile = p; level = 0x10000 } }.toTypedArray()).build(),
            ).build(),
        )
        // Takes the one Dv7CompatVideoRenderer among the factory's renderers.
        val renderer = PlayerHost.renderersFactory!!.createRenderers(Handler(Looper.getMainLooper()), object : androidx.media3.exoplayer.video.VideoRendererEventListener {},
            object : androidx.media3.exoplayer.audio.AudioRendererEventListener {}, {}, {}).filterIsInstance<CytavanRenderersFactory.Dv7CompatVideoRenderer>().single()
        fun support(mime: String, codecs: String?) = renderer.supportsFormat(Format.Builder().setSampleMimeType(mime).setCodecs(codecs).build())
        decoder("video/hevc", CodecProfileLevel.HEVCProfileMain10)
        decoder("video/avc", CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileMain)
        // Clears the decoder cache so the codecs just added are seen. The second clear after the
        // checks keeps them out of later tests.
        MediaCodecUtil.clearDecoderInfoCache()
        // Dolby Vision 7 without its decoder: played on the HEVC decoder; without codecs it is no Dolby Vision.
        assertEquals(4, RendererCapabilities.getFormatSupport(support("video/dolby-vision", "dvhe.07.06")))
        assertTrue(RendererCapabilities.getFormatSupport(support("video/dolby-vision", null)) < 3)
        // H.264 High, not in the hardware decoder's list: trusted; High 10 is not among the listed profiles.
        assertEquals(4, RendererCapabilities.getFormatSupport(support("video/avc", "avc1.64001f")))
        assertEquals(3, RendererCapabilities.getFormatSupport(support("video/avc", "avc1.6e001f")))
        MediaCodecUtil.clearDecoderInfoCache()
    }

    @Test
    fun frameRateEstimateRules() {
        // Builds 49 timestamps from 0, so 48 steps that cycle through `steps`. The steps are in
        // microseconds.
        fun rate(vararg steps: Long) = FrameRateProbe.estimateFrameRate(LongArray(49).also { t -> for (i in 1 until 49) t[i] = t[i - 1] + steps[(i - 1) % steps.size] })
        // Steps averaging 41,709 µs give about 23.976 fps.
        assertEquals(23.976f, rate(41_708, 41_709, 41_710)!!, 0f)
        // Within 0.3 % of a common rate it snaps to it; further off, the estimate itself.
        assertEquals(50f, rate(20_050)!!, 0f)
        assertEquals(1_000_000f / 20_080, rate(20_080)!!, 0.001f)
        // Too few steps forward, outside 10..250 fps, too few steps near the median: no rate.
        assertNull(rate(0, 0, 41_708))
        // 200,000 µs is 5 fps, below 10. 3,000 µs is about 333 fps, above 250.
        assertNull(rate(200_000))
        assertNull(rate(3_000))
        // The median step is 20,000 µs, and only a third of the steps lie near it.
        assertNull(rate(10_000, 20_000, 40_000))
    }
}
