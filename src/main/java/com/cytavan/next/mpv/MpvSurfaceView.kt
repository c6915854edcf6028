/*
 * Hosts libmpv playback inside a React Native view: JS props arrive through setSource and the
 * setter methods, and results go back to JS as topMpvEvent events. setSource loads the engine on a
 * worker thread, then startPlayback creates one MPV instance, configures it for the source and
 * issues loadfile. The surface callbacks attach or detach the render surface on their own, so the
 * player and the surface may become ready in either order. mpv's callbacks report load, progress,
 * buffering, end and errors, and emitEvent posts every dispatch to the main looper.
 */
package com.cytavan.next.mpv

import android.app.ActivityManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.WindowManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.Event
import `is`.xyz.mpv.MPV
import `is`.xyz.mpv.MPVNode
import java.io.File

/**
 * The mpv render surface: a SurfaceView attached to libmpv's vo=gpu
 * output, with hardware decode first. Events go out as one custom RN
 * event, "topMpvEvent", whose "type" field tells them apart.
 */
class MpvSurfaceView(ctx: ThemedReactContext) :
    SurfaceView(ctx), SurfaceHolder.Callback, MPV.EventObserver, MPV.LogObserver {
    companion object {
        private const val TAG = "CytavanMpv"
    }

    private val reactContext = ctx
    /**
     * Main-looper handler: worker and mpv callbacks post through it, and release clears its queue
     * so pending events and stage callbacks are dropped.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var mpv: MPV? = null
    private var source: ReadableMap? = null
    /**
     * Remembered so startPlayback can apply the pause state before loadfile, even when the prop
     * arrives before the player exists.
     */
    private var paused = false
    private var duration = 0.0
    /**
     * True between surfaceCreated and surfaceDestroyed; startPlayback attaches the surface only
     * while this is true.
     */
    private var surfaceReady = false
    /**
     * Once set, setSource ignores new sources and queued stage callbacks stand down; nothing
     * resets it.
     */
    private var released = false
    /**
     * Last accepted seek token; -1 lets any non-negative token through on the first seek.
     */
    private var seekToken = -1

    // Bumped by each setSource; the engine worker's progress and result
    // callbacks re-check it and stand down once it is stale.
    private var generation = 0
    /**
     * Track and speed choices are kept here because the setters may run before the file loads; the
     * file-loaded handler applies them again.
     */
    private var audioTrack = -1
    private var subTrack = -1
    private var rate = 1.0

    // Set once the edition has been picked for the current file.
    private var editionPicked = false
    /**
     * Elapsed-realtime stamps that throttle progress events and stats logging; 0 means no position
     * has been forwarded yet.
     */
    private var lastPositionTime = 0L
    private var lastStatsLogTime = 0L
    /**
     * Counts only info-level mpv log lines (levels 31 to 40), because the logMessage condition
     * short-circuits before the increment for lower levels.
     */
    private var logCount = 0

    init {
        holder.addCallback(this)
    }

    /**
     * Stores the source even while released or when null, and bumps generation only for a source
     * that will actually be loaded.
     */
    fun setSource(newSource: ReadableMap?) {
        source = newSource
        if (newSource == null || released) return
        val gen = ++generation
        // Two stages behind the spinner: the engine is fetched if it is
        // not installed yet, then the file loads. Everything off the UI
        // thread.
        emitEvent("state") {
            it.putString(
                "state",
                if (EngineLoader.isInstalled(context)) "loading" else "downloading"
            )
        }
        // The worker thread blocks on the engine load and the CA bundle preparation; only handler
        // posts touch the view from here.
        Thread({
            val ok = EngineLoader.loadEngine(context.applicationContext) { pct ->
                handler.post {
                    if (!released && gen == generation) {
                        emitEvent("state") {
                            it.putString("state", "downloading")
                            it.putInt("progress", pct)
                        }
                    }
                }
            }
            // A CA bundle is prepared only after a successful engine load; a null result leaves
            // mpv's default TLS trust in place.
            val ca = if (ok) EngineLoader.prepareCaBundle(context.applicationContext) else null
            handler.post {
                // A newer setSource or a release between start and finish drops this result, so an
                // old source never starts playback over a new one.
                if (released || gen != generation) return@post
                if (!ok) {
                    emitEvent("error") {
                        it.putString("why", "engine: ${EngineLoader.lastError}")
                    }
                } else {
                    startPlayback(ca)
                }
            }
        }, "cytavan-mpv-engine").start()
    }

    /**
     * Reads the source at call time, so it plays whatever setSource stored last; any exception
     * becomes an error event instead of reaching the handler.
     */
    private fun startPlayback(caBundle: File?) {
        val src = source ?: return
        val uri = src.getString("uri") ?: run {
            emitEvent("error") { it.putString("why", "no uri") }
            return
        }

        try {
            // The MPV instance and its observers are created once and reused for later sources;
            // the options below are set again on every call.
            if (mpv == null) {
                val m = MPV(context.applicationContext)
                mpv = m
                m.setOptionString("idle", "yes")
                m.addObserver(this)
                m.addLogObserver(this)
                // mpv property formats: 5 = double, 3 = flag
                for ((name, fmt) in listOf(
                    "time-pos" to 5,
                    "duration" to 5,
                    "paused-for-cache" to 3,
                    "eof-reached" to 3
                )) {
                    m.observeProperty(name, fmt)
                }
            }

            // Safe to force-unwrap here: the branch above has just assigned mpv when it was null.
            val m = mpv!!
            m.setOptionString("vo", "gpu")
            m.setOptionString("gpu-context", "android")
            m.setOptionString("opengl-es", "yes")
            m.setOptionString("hwdec", "mediacodec,mediacodec-copy")
            m.setOptionString("ao", "audiotrack,opensles")
            // Verification stays on; the engine's CA bundle is used when
            // one is available.
            m.setOptionString("tls-verify", "yes")
            caBundle?.let { m.setOptionString("tls-ca-file", it.absolutePath) }
            m.setOptionString("ytdl", "no")
            m.setOptionString("cache", "yes")
            m.setOptionString("demuxer-lavf-o", "extension_picky=0")
            // The demuxer cache scales to RAM: low-RAM devices get a
            // 16 MB forward / 4 MB back budget, others 32/16.
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val mi = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
            // 1_610_612_736 bytes is 1.5 × 1024³; a device flagged low-RAM counts as low even when
            // it has more memory.
            val lowRam = am.isLowRamDevice || mi.totalMem < 1_610_612_736L // < 1.5 GB
            val forwardMb = if (lowRam) 16 else 32
            val backMb = if (lowRam) 4 else 16
            // 32 MB becomes 33554432 bytes, and 16 MB becomes 16777216.
            m.setOptionString("demuxer-max-bytes", "${forwardMb * 1024 * 1024}")
            m.setOptionString("demuxer-max-back-bytes", "${backMb * 1024 * 1024}")
            m.setOptionString("force-window", "no")
            m.setOptionString("keep-open", "yes")
            // No video track until the edition has been picked on
            // file-loaded.
            m.setOptionString("vid", "no")
            // Reset for each new source, so the edition pick in the file-loaded handler runs again
            // for this file.
            editionPicked = false

            // User-Agent and Referer go to their own options; every other
            // header is appended to http-header-fields.
            val headers = if (src.hasKey("headers")) src.getMap("headers") else null
            var ua = "libmpv"
            var referer = ""
            val restHeaders = mutableListOf<String>()
            // Header names match case-insensitively and null values are skipped; with
            // {"User-Agent": "X", "Cookie": "a=1"}, ua becomes X and restHeaders holds "Cookie:
            // a=1".
            headers?.toHashMap()?.forEach { (k, v) ->
                if (v == null) return@forEach
                val strVal = v.toString()
                when (k.lowercase()) {
                    "user-agent" -> ua = strVal
                    "referer" -> referer = strVal
                    else -> restHeaders += "$k: $strVal"
                }
            }
            m.setOptionString("user-agent", ua)
            m.setOptionString("referrer", referer)
            // Clearing the list first keeps headers from a previous source from piling up, since
            // each entry below is appended.
            m.setOptionString("http-header-fields", "")
            for (h in restHeaders) {
                m.command("change-list", "http-header-fields", "append", h)
            }

            // Attach the surface first, so vo=gpu has a window before
            // the file loads.
            if (surfaceReady) attachSurface()

            // A start of 0 or less means no start position.
            val startSeconds = if (src.hasKey("start")) src.getDouble("start") else 0.0
            // A start of 12.5 becomes "12.5"; 0 or a missing key becomes "none".
            m.setPropertyString("start", if (startSeconds > 0) startSeconds.toString() else "none")
            m.setPropertyBoolean("pause", paused)
            // The return code is only logged; load failures reach JS later through the end-file
            // handler.
            val rc = m.command("loadfile", uri)
            Log.i(TAG, "loadfile rc=$rc surface=$surfaceReady headers=${headers?.toHashMap()?.keys} ${uri.take(80)}")
            emitEvent("state") { it.putString("state", "loading") }
        } catch (t: Throwable) {
            Log.w(TAG, "start failed", t)
            emitEvent("error") {
                it.putString("why", "${t.javaClass.simpleName}: ${t.message}")
            }
        }
    }

    /**
     * Called from startPlayback and surfaceCreated, so whichever of player and surface is ready
     * second makes the attachment; without a player it returns at once.
     */
    private fun attachSurface() {
        val m = mpv ?: return
        m.attachSurface(holder.surface)
        m.setOptionString("force-window", "yes")
        m.setPropertyString("vo", "gpu")
    }

    // --- RN view contract ---

    private class MpvEvent(surfaceId: Int, viewId: Int, private val payload: WritableMap) :
        Event<MpvEvent>(surfaceId, viewId) {
        override fun getEventName() = "topMpvEvent"
        override fun getEventData(): WritableMap = payload
        /**
         * No coalescing, so every progress or buffering event reaches JS instead of being merged
         * with a later one of the same type.
         */
        override fun canCoalesce() = false
    }

    /**
     * fill runs at once on the calling thread, which may be mpv's; only the dispatch is posted to
     * the main looper.
     */
    private fun emitEvent(type: String, fill: (WritableMap) -> Unit) {
        val data = Arguments.createMap()
        data.putString("type", type)
        fill(data)
        handler.post {
            // Resolve the dispatcher at delivery time.
            val surfaceId = UIManagerHelper.getSurfaceId(this)
            UIManagerHelper.getEventDispatcherForReactTag(reactContext, id)
                ?.dispatchEvent(MpvEvent(surfaceId, id, data))
        }
    }

    // --- props from JS ---

    fun setPaused(value: Boolean) {
        paused = value
        mpv?.setPropertyBoolean("pause", value)
    }

    fun seek(seconds: Double, token: Int) {
        // Each seek request carries a token; a repeated token is ignored.
        if (seconds < 0 || token == seekToken) return
        seekToken = token
        mpv?.command("seek", seconds.toString(), "absolute")
    }

    fun setAudio(id: Int) {
        audioTrack = id
        // A negative id restores automatic audio selection, while a negative subtitle id below
        // turns subtitles off.
        mpv?.setPropertyString("aid", if (id < 0) "auto" else id.toString())
    }

    fun setSub(id: Int) {
        subTrack = id
        mpv?.setPropertyString("sid", if (id < 0) "no" else id.toString())
    }

    fun setRate(value: Double) {
        // Zero or negative rates fall back to 1.0, and the stored value is what the file-loaded
        // handler reapplies.
        rate = if (value > 0) value else 1.0
        mpv?.setPropertyDouble("speed", rate)
    }

    // --- surface lifecycle ---

    override fun surfaceCreated(h: SurfaceHolder) {
        surfaceReady = true
        // A no-op without a player.
        attachSurface()
    }

    override fun surfaceChanged(h: SurfaceHolder, format: Int, width: Int, height: Int) {
        // Passes the new size as a string, for example 1920x1080.
        mpv?.setPropertyString("android-surface-size", "${width}x$height")
    }

    override fun surfaceDestroyed(h: SurfaceHolder) {
        surfaceReady = false
        mpv?.let {
            // Switch the video output to null before detaching the surface.
            it.setPropertyString("vo", "null")
            it.setPropertyString("force-window", "no")
            it.detachSurface()
        }
    }

    /**
     * Clears the handler queue first, so no further events are dispatched; without a player it
     * stops after that.
     */
    fun release() {
        released = true
        handler.removeCallbacksAndMessages(null)
        mpv ?: return
        mpv?.removeObserver(this)
        runCatching { mpv?.close() }.onFailure { Log.w(TAG, "close", it) }
        mpv = null
    }

    // --- EventObserver (internal mpv thread): marshal to UI ---

    override fun eventProperty(property: String) {}

    // Shorter side of the physical display, in pixels.
    private fun getScreenShortSide(): Int {
        // Real metrics include the system bars; a 1080×2400 display returns 1080.
        val dm = DisplayMetrics()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
            .defaultDisplay.getRealMetrics(dm)
        return minOf(dm.widthPixels, dm.heightPixels)
    }

    override fun event(eventId: Int, data: MPVNode) {
        // mpv event ids: 7 = end-file, 8 = file-loaded.
        if (eventId == 8) {
            val m = mpv ?: return
            // The edition picked for this screen is chosen only on the first file-loaded after
            // startPlayback, and video stays off until then.
            if (!editionPicked) {
                // Pick the edition that fits this screen once, on the
                // first file-loaded.
                editionPicked = true
                val target = ResolutionTrackPicker.selectTrackId(
                    m.getPropertyNode("edition-list"),
                    getScreenShortSide(),
                )
                val current = m.getPropertyInt("current-edition")
                val screen = getScreenShortSide()
                Log.i(TAG, "edition: screen ${screen}p, current $current, picked ${target ?: "none"}")
                // After switching edition the handler returns without sending load; load is sent
                // on a later file-loaded, since editionPicked is now true.
                if (target != null && target != current) {
                    m.setPropertyInt("edition", target)
                    // Video was kept off until the edition was chosen.
                    m.setPropertyString("vid", "auto")
                    return
                }
                m.setPropertyString("vid", "auto")
            }
            val w = m.getPropertyInt("width")
            val h = m.getPropertyInt("height")
            val dur = m.getPropertyDouble("duration")
            Log.i(TAG, "file loaded: ${w}x$h ${dur} s")
            // A negative audio choice is left to mpv's own pick, while subtitles are set
            // explicitly, to "no" when none was chosen.
            if (audioTrack >= 0) m.setPropertyString("aid", "$audioTrack")
            m.setPropertyString("sid", if (subTrack < 0) "no" else "$subTrack")
            if (rate != 1.0) m.setPropertyDouble("speed", rate)
            val tracks = Arguments.createArray()
            // Only audio and subtitle tracks with an id are reported; a missing lang, title or
            // codec becomes an empty string.
            m.getPropertyNode("track-list")?.asArray()?.forEach { t ->
                val type = t.get("type")?.asString()
                if (type != "audio" && type != "sub") return@forEach
                val map = Arguments.createMap()
                t.get("id")?.asInt()?.let { map.putInt("id", it.toInt()) } ?: return@forEach
                map.putString("type", type)
                map.putString("lang", t.get("lang")?.asString() ?: "")
                map.putString("title", t.get("title")?.asString() ?: "")
                map.putString("codec", t.get("codec")?.asString() ?: "")
                map.putBoolean("selected", t.get("selected")?.asBoolean() == true)
                tracks.pushMap(map)
            }
            emitEvent("load") {
                it.putDouble("duration", m.getPropertyDouble("duration") ?: 0.0)
                it.putInt("width", m.getPropertyInt("width") ?: 0)
                it.putInt("height", m.getPropertyInt("height") ?: 0)
                it.putArray("tracks", tracks)
            }
        } else if (eventId == 7) {
            val reason = data.get("reason")?.asString()
            val errorCode = data.get("error")?.asInt()
            // A file counts as failed when the reason is "error" or the error code is negative;
            // the message comes from file_error, then mpv's text for the code, then "unknown".
            if (reason == "error" || (errorCode != null && errorCode < 0)) {
                val message = data.get("file_error")?.asString()
                    ?: errorCode?.let { mpv?.errorString(it.toInt()) }
                    ?: "unknown"
                Log.i(TAG, "end-file error: $message")
                emitEvent("error") { it.putString("why", "end-file: $message") }
            }
        }
    }

    override fun eventProperty(property: String, value: Double) {
        if (property == "duration") {
            // Kept only so progress events can carry it; it stays 0.0 until mpv reports a
            // duration.
            duration = value
        } else if (property == "time-pos") {
            // Forwarded at most every 250 ms; playback stats are logged
            // every 10 s.
            if (lastPositionTime == 0L) Log.i(TAG, "first position $value")
            val now = SystemClock.elapsedRealtime()
            // With position callbacks at 1000, 1100 and 1260 ms, the first and third are forwarded
            // and the 100 ms gap is skipped.
            if (now - lastPositionTime >= 250) {
                lastPositionTime = now
                val dropped = mpv?.getPropertyInt("frame-drop-count") ?: 0
                val decoderDropped = mpv?.getPropertyInt("decoder-frame-drop-count") ?: 0
                val hw = mpv?.getPropertyString("hwdec-current") ?: ""
                // Stats are logged only on forwarded positions at least 10 s apart, so the
                // interval can stretch by up to one throttle step.
                if (now - lastStatsLogTime >= 10_000) {
                    lastStatsLogTime = now
                    Log.i(TAG, "at ${value.toInt()} s: dropped $dropped, decoder dropped $decoderDropped, hwdec $hw")
                }
                emitEvent("progress") {
                    it.putDouble("position", value)
                    it.putDouble("duration", duration)
                    it.putInt("drops", dropped)
                    it.putInt("vdrops", decoderDropped)
                    it.putString("hw", hw)
                }
            }
        }
    }

    override fun eventProperty(property: String, value: Long) {}
    override fun eventProperty(property: String, value: String) {}

    override fun eventProperty(property: String, value: Boolean) {
        // Both buffering start (true) and buffering end (false) are sent, while eof-reached sends
        // end only when it turns true.
        if (property == "paused-for-cache") {
            emitEvent("buffering") { it.putBoolean("on", value) }
        } else if (property == "eof-reached" && value) {
            emitEvent("end") {}
        }
    }

    override fun eventProperty(property: String, value: MPVNode) {}

    // --- mpv's own log, to logcat: warnings and errors always (level 30
    // and below), info (level 40) only for the first 60 lines. ---

    override fun logMessage(prefix: String, level: Int, text: String) {
        // Level 20 always logs; level 40 logs only for the first 60 lines, and anything above 40
        // never logs.
        if (level <= 30 || (level <= 40 && logCount++ < 60)) {
            Log.i(TAG, "[$prefix] ${text.trimEnd()}")
        }
    }
}
