/*
 * Keeps one PlayerState per player id that the video library reports through its plugin callbacks.
 * Each state is filled by its own AnalyticsListener and read back as JSON diagnostics.
 * onInstanceCreated wires that listener plus the shared FrameLogListener and FrameRateProbe, and
 * onInstanceRemoved unwires them. Source headers flow from overrideMediaItemBuilder into the
 * registry and the newest state, and from there into peek fetches after parsing errors.
 * getStatsJson and recoverInPlace act only on the most recently added player, chosen by the map's
 * insertion order, and peek results return from a worker thread through a main-looper Handler.
 */
package app.embed

import androidx.media3.exoplayer.analytics.AnalyticsListener
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import app.diagnostics.Breadcrumb
import app.diagnostics.CrashReporter
import com.brentvatne.exoplayer.RNVExoplayerPlugin
import com.brentvatne.exoplayer.j_2
import com.facebook.react.modules.network.OkHttpClientProvider
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import com.brentvatne.common.api.Source

/**
 * Tracks every player the library creates: the decoders in use, the frames
 * they drop, whether audio is software-decoded, how loads keep up, and
 * in-place recoveries.
 */
object PlayerRegistry : RNVExoplayerPlugin {


    /**
     * Holds ctx.applicationContext and is null until attachContext runs. While it is null, every
     * Breadcrumb call in the listener is skipped.
     */
    private var appContext: Context? = null

    fun attachContext(ctx: Context) {
        appContext = ctx.applicationContext
    }


    /**
     * Counters for one player, written only by the listener that createListener made for it and
     * read by getStatsJson. reset() clears the counters on a playlist change, while player,
     * listener, headers and the rate-limit times stay.
     */
    class PlayerState(val player: ExoPlayer) {
        /**
         * Set in onInstanceCreated right after construction, and needed by onInstanceRemoved to
         * detach the listener. Reading it before it is set throws
         * UninitializedPropertyAccessException.
         */
        lateinit var listener: AnalyticsListener

        var decoderName: String = ""
        var audioDecoder: String = ""
        var mime: String = ""
        /**
         * Stays true once any audio decoder whose name starts with ffmpeg has started, and only
         * reset() clears it. audioDecoder, by contrast, keeps just the latest name.
         */
        var audioSoftware: Boolean = false
        var droppedFrames: Long = 0
        var recoveries: Int = 0
        var playlistLoads: Int = 0
        var lastPlaylistMs: Long = 0
        var maxPlaylistMs: Long = 0
        var slowPieces: Int = 0
        var kbps: Long = 0

        // Timestamps used to rate-limit logging and fetching; not cleared by reset().
        var lastLoadTime: Long = 0
        var lastBandwidthLogTime: Long = 0
        var lastPeekTime: Long = 0
        /**
         * Result of the latest peek, assigned on the main looper by deliverPeek. It is null until
         * a peek finishes, and again after reset().
         */
        var served: JSONObject? = null


        // Request headers of the current source, sent along when peeking.
        var headers: Map<String, String> = emptyMap()

        fun reset() {
            decoderName = ""
            audioDecoder = ""
            mime = ""
            audioSoftware = false
            droppedFrames = 0
            recoveries = 0
            playlistLoads = 0
            lastPlaylistMs = 0
            maxPlaylistMs = 0
            slowPieces = 0
            kbps = 0
            served = null
        }
    }

    /**
     * The last entry in insertion order is the most recently created player, which lastState
     * returns.
     */
    private val players = LinkedHashMap<String, PlayerState>()


    @Volatile
    private var headers: Map<String, String> = emptyMap()

    /**
     * Peek results are posted here so that served is written on the main looper rather than on the
     * fetch thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private val lastState: PlayerState?
        get() = players.values.lastOrNull()

    /**
     * Every callback in the returned listener writes only the given state, so counters from
     * several players never mix.
     */
    private fun createListener(state: PlayerState): AnalyticsListener =
        object : AnalyticsListener {
            override fun onVideoDecoderInitialized(eventTime: AnalyticsListener.EventTime, decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long) {
                state.decoderName = decoderName
                appContext?.let { Breadcrumb.record(it, "decoder", decoderName) }
            }

            override fun onAudioDecoderInitialized(eventTime: AnalyticsListener.EventTime, decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long) {

                state.audioDecoder = decoderName
                // The ffmpeg prefix marks a software audio decoder in these diagnostics;
                // getStatsJson applies the same test to the current name.
                if (decoderName.startsWith("ffmpeg")) {
                    state.audioSoftware = true
                }
                Log.i("CytavanPlayer", "audio decoder: $decoderName mime=${state.mime}")
                appContext?.let { Breadcrumb.record(it, "audio", "$decoderName ${state.mime}") }
            }

            override fun onAudioInputFormatChanged(eventTime: AnalyticsListener.EventTime, format: Format, decoderReuseEvaluation: DecoderReuseEvaluation?) {
                state.mime = format.sampleMimeType ?: ""
            }

            /**
             * Fetches the first bytes of a playback URL on a background thread
             * and records the response.
             */
            private fun peek(state: PlayerState, urlArg: String?) {
                // Without a URL from the error, use the current media item's.
                val url = urlArg ?: state.player.currentMediaItem?.localConfiguration?.uri?.toString()
                // Only URLs starting with http are fetched, and any other URL returns here without
                // touching lastPeekTime.
                if (url == null || !url.startsWith("http")) return
                // At most one fetch every 5 seconds.
                val now = SystemClock.elapsedRealtime()
                // Example: after a peek at 1,000 ms, a request at 4,000 ms is dropped because
                // 3,000 < 5,000, while one at 6,000 ms passes.
                if (now - state.lastPeekTime < 5_000) return
                state.lastPeekTime = now
                // The map reference is read here and handed to the thread, so a later header
                // change does not alter a fetch already under way.
                val headers = state.headers

                // The blocking fetch runs on its own thread, so the player callback returns at
                // once.
                Thread({ fetchPeekPage(url, headers, state) }, "cytavan-peek").start()
            }

            // Builds one JSON record holding the host plus either status, Content-Type and a
            // cleaned start of the body, or the exception type. It then logs the record and posts
            // it to deliverPeek.
            private fun fetchPeekPage(url: String, headers: Map<String, String>, state: PlayerState) {

                val result = JSONObject()

                try {
                    result.put("host", Uri.parse(url).host ?: "")

                    // newBuilder derives a separate client with an 8-second whole-call limit,
                    // leaving the shared client's settings unchanged.
                    val client = OkHttpClientProvider.getOkHttpClient().newBuilder()
                        .callTimeout(8, TimeUnit.SECONDS)
                        .build()

                    val request = Request.Builder().url(url).apply {
                        // A header that OkHttp rejects as invalid is skipped on its own instead of
                        // failing the whole request.
                        headers.forEach { (name, value) ->
                            try {
                                header(name, value)
                            } catch (ignored: IllegalArgumentException) {
                            }
                        }
                    }.build()

                    client.newCall(request).execute().use { response ->
                        // Only the first 160 bytes of the body are read.
                        val head = response.body?.byteStream()?.use { stream ->
                            val bytes = ByteArray(160)
                            // One read may return fewer than 160 bytes, or -1 at the end of the
                            // stream, and maxOf(0, read) turns -1 into an empty string. A
                            // multi-byte character cut at byte 160 decodes as a replacement
                            // character.
                            val read = stream.read(bytes)
                            String(bytes, 0, maxOf(0, read), Charsets.UTF_8)
                        } ?: ""

                        // Runs of CR, LF and tab collapse to one space so the head fits on one log
                        // line, then the text passes through CrashReporter.sanitize before it is
                        // stored.
                        result.put("status", response.code)
                            .put("type", response.header("Content-Type").orEmpty())
                            .put("head", CrashReporter.sanitize(head.replace(Regex("[\\r\\n\\t]+"), " ")))
                    }
                } catch (e: Exception) {
                    // A failed fetch only records the exception type.
                    result.put("error", e.javaClass.simpleName)
                }

                Log.w("CytavanPlayer", "served $result")

                mainHandler.post { deliverPeek(state, result) }
            }

            private fun deliverPeek(state: PlayerState, result: JSONObject) {
                state.served = result
            }

            override fun onVideoInputFormatChanged(eventTime: AnalyticsListener.EventTime, format: Format, decoderReuseEvaluation: DecoderReuseEvaluation?) {
                // Example: 3840x2160 adds " >1080p" to the breadcrumb, while 1920x1080 adds
                // nothing.
                val sizeStr = if (format.height > 1080) " >1080p" else ""
                // An unknown bitrate is -1, so the kbps part appears only for a positive value.
                // For example, 4,500,000 logs "@ 4500 kbps".
                Log.i("CytavanPlayer", "video: ${format.width}x${format.height}${if (format.bitrate > 0) " @ ${format.bitrate / 1000} kbps" else ""}")
                appContext?.let { Breadcrumb.record(it, "video", "${format.sampleMimeType} ${format.codecs}$sizeStr") }
            }

            override fun onDroppedVideoFrames(eventTime: AnalyticsListener.EventTime, droppedCount: Int, elapsedMs: Long) {

                // Adds up across batches, and only reset() clears it.
                state.droppedFrames += droppedCount
            }

            override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: PlaybackException) {
                // A malformed manifest or an unsupported container: fetch the failing URL to see what
                // was served.
                if (error.errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED || error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED) {

                    var url: String? = null
                    var cause: Throwable? = error
                    // Walks the cause chain and stops at the first HttpDataSourceException, taking its URL; none
                    // found means peek uses the media item's URL.
                    while (cause != null && url == null) {
                        if (cause is HttpDataSource.HttpDataSourceException) url = cause.dataSpec.uri.toString()
                        cause = cause.cause
                    }
                    peek(state, url)
                }
            }

            override fun onMediaItemTransition(eventTime: AnalyticsListener.EventTime, mediaItem: MediaItem?, reason: Int) {
                // A playlist change clears the counters for a new playback; rate-limit timestamps survive
                // reset().
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) {
                    state.reset()
                    // Runs only on a playlist change, not on automatic or seek transitions.
                    appContext?.let { Breadcrumb.onPlaybackStart(it) }
                }
            }

            override fun onBandwidthEstimate(eventTime: AnalyticsListener.EventTime, totalLoadTimeMs: Int, totalBytesLoaded: Long, bitrateEstimate: Long) {
                // Example: an estimate of 2,500,000 bits/s stores 2500. The value is stored on
                // every call, and only the log line is limited to once per 10,000 ms.
                val kbps = bitrateEstimate / 1000
                state.kbps = kbps

                val now = SystemClock.elapsedRealtime()
                if (now - state.lastBandwidthLogTime >= 10_000) {
                    state.lastBandwidthLogTime = now
                    Log.i("CytavanPlayer", "bandwidth: estimate $kbps kbps")
                }
            }

            override fun onLoadCompleted(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {

                // Manifest loads are counted apart and return early, so they never count as slow
                // pieces.
                if (mediaLoadData.dataType == C.DATA_TYPE_MANIFEST) {
                    state.playlistLoads++
                    state.lastPlaylistMs = loadEventInfo.loadDurationMs
                    // Example: loads of 120, 450 and 80 ms leave lastPlaylistMs at 80 and
                    // maxPlaylistMs at 450.
                    state.maxPlaylistMs = maxOf(state.maxPlaylistMs, loadEventInfo.loadDurationMs)
                    Log.i("CytavanPlayer", "load: playlist ${loadEventInfo.loadDurationMs}ms ${loadEventInfo.bytesLoaded}B")
                    return
                }
                if (mediaLoadData.dataType == C.DATA_TYPE_MEDIA) {
                    // A piece whose span is not positive is never counted as slow.
                    val mediaMs = mediaLoadData.mediaEndTimeMs - mediaLoadData.mediaStartTimeMs
                    // A piece that took longer to load than it plays is always logged;
                    // other pieces at most every 10 seconds.
                    val slow = mediaMs > 0 && loadEventInfo.loadDurationMs > mediaMs
                    if (slow) state.slowPieces++
                    val now = SystemClock.elapsedRealtime()
                    if (slow || now - state.lastLoadTime >= 10_000) {
                        state.lastLoadTime = now
                        // Bytes times 8 divided by milliseconds equals kilobits per second, so
                        // 500,000 B in 2,000 ms gives 2,000 kbps. A 0 ms load reports 0 instead of
                        // dividing by zero.
                        val kbits = if (loadEventInfo.loadDurationMs > 0) loadEventInfo.bytesLoaded * 8 / loadEventInfo.loadDurationMs else 0
                        Log.i("CytavanPlayer", "load: piece ${loadEventInfo.loadDurationMs}ms for ${mediaMs}ms of video, ${loadEventInfo.bytesLoaded / 1024}KB = $kbits kbps${if (slow) " (SLOWER THAN REAL TIME)" else ""}")
                    }
                }
            }
        }

    /**
     * The listener is assigned before it is added, and onInstanceRemoved later reads it to detach
     * it. Calling remove(id) before the put moves a reused id to the end, because LinkedHashMap
     * keeps a key's original position when it is simply written again.
     */
    override fun onInstanceCreated(id: String, player: ExoPlayer) {
        val state = PlayerState(player)
        state.headers = headers
        state.listener = createListener(state)
        player.addAnalyticsListener(state.listener)
        player.addAnalyticsListener(FrameLogListener)
        player.setVideoFrameMetadataListener(FrameRateProbe)
        players.remove(id)
        players[id] = state
    }

    /**
     * The per-player listener is detached only when the id is registered, while FrameLogListener
     * and FrameRateProbe are removed in every case.
     */
    override fun onInstanceRemoved(id: String, player: ExoPlayer) {
        players.remove(id)?.let { player.removeAnalyticsListener(it.listener) }
        player.removeAnalyticsListener(FrameLogListener)
        player.clearVideoFrameMetadataListener(FrameRateProbe)
    }

    override fun overrideMediaItemBuilder(source: Source, mediaItemBuilder: MediaItem.Builder): MediaItem.Builder? {
        // Stores the source headers passed through j_2.l, or an empty map when that gives null,
        // and pushes them onto the newest state. mediaItemBuilder is left unchanged.
        headers = j_2.l(source.headers).orEmpty()
        lastState?.headers = headers
        return null
    }

    /**
     * False when no players are registered.
     */
    fun isAnyPlaying(): Boolean =
        players.values.any { it.player.isPlaying }


    /** Re-prepares the most recent player in place after a player error. */
    fun recoverInPlace(): Boolean =
        lastState?.let { ps ->
            ps.player.playerError?.let { err ->
                // Behind the live window, or when isCurrentMediaItemLive holds, calls
                // seekToDefaultPosition() before preparing again.
                if (err.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW || ps.player.isCurrentMediaItemLive) {
                    // For a live stream, the default position is the live edge, so playback
                    // resumes there after the prepare.
                    ps.player.seekToDefaultPosition()
                }
                // Counts attempts, not outcomes: it rises before prepare() whatever happens next.
                ps.recoveries++
                Log.w(
                    "CytavanPlayer",
                    "recover #${ps.recoveries} in place at ${ps.player.currentPosition}ms after ${err.errorCodeName}",
                )
                ps.player.prepare()
                // True means a prepare was issued. False means no player is registered or the
                // newest player holds no playerError.
                true
            } ?: false
        } ?: false

    /** Diagnostics of the most recent player as JSON, or "{}" when there is none. */
    fun getStatsJson(): String {
        val state = lastState ?: return "{}"
        val root = JSONObject()
        // Empty names are left out rather than written as empty strings.
        if (state.decoderName.isNotEmpty()) root.put("decoder", state.decoderName)
        root.put("software", state.decoderName.startsWith("ffmpeg"))
        root.put("dropped", state.droppedFrames)
        root.put("recoveries", state.recoveries)
        val audio = JSONObject()
        if (state.audioDecoder.isNotEmpty()) audio.put("name", state.audioDecoder)
        if (state.mime.isNotEmpty()) audio.put("mime", state.mime)
        // software tests only the current audio decoder name, while software_used keeps whether
        // any ffmpeg audio decoder has run since the last reset.
        audio.put("software", state.audioDecoder.startsWith("ffmpeg"))
            .put("software_used", state.audioSoftware)
        root.put("audio", audio)
        root.put(
            "playlist",
            JSONObject()
                .put("loads", state.playlistLoads)
                .put("lastMs", state.lastPlaylistMs)
                .put("maxMs", state.maxPlaylistMs),
        )
        // Pieces that loaded slower than real time.
        root.put("slowPieces", state.slowPieces)
        // Latest bandwidth estimate in kbps.
        root.put("kbps", state.kbps)
        // isLoading is read live from the player, whereas the other fields come from stored
        // counters.
        root.put("loading", state.player.isLoading)
        // served appears only after a peek has finished and before the next reset().
        state.served?.let { root.put("served", it) }
        return root.toString()
    }
}
