// Stand-in for libmpv (is.xyz.mpv.MPV), the native player engine. A plain renderer: it keeps options and
// properties, runs the commands it is sent on that state, reads a file's duration and tracks through media3's
// MetadataRetriever, advances the playback position in real time at the set speed, and tells its observers
// what mpv would (file-loaded, end-file with its reason, observed property changes).
package `is`.xyz.mpv

import android.content.Context
import android.net.Uri
import android.view.Surface
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.MetadataRetriever
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.UnrecognizedInputFormatException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class MPV(context: Context) {
    interface EventObserver {
        fun eventProperty(property: String)
        fun eventProperty(property: String, value: Long)
        fun eventProperty(property: String, value: Boolean)
        fun eventProperty(property: String, value: String)
        fun eventProperty(property: String, value: Double)
        fun eventProperty(property: String, value: MPVNode)
        fun event(eventId: Int, data: MPVNode)
    }

    interface LogObserver {
        fun logMessage(prefix: String, level: Int, text: String)
    }

    companion object {
        // mpv event ids and error codes (client API)
        private const val END_FILE = 7
        private const val FILE_LOADED = 8
        private const val ERROR_INVALID_PARAMETER = -4
        private const val ERROR_COMMAND = -12
        private const val ERROR_LOADING_FAILED = -13
        private const val ERROR_UNKNOWN_FORMAT = -17
        private val errors = mapOf(
            0 to "success",
            ERROR_INVALID_PARAMETER to "invalid parameter",
            ERROR_COMMAND to "error running command",
            ERROR_LOADING_FAILED to "loading failed",
            ERROR_UNKNOWN_FORMAT to "unrecognized file format",
        )

        @Volatile
        private var libraryLoaded = false

        /** Marks the native libraries as loaded; an instance can only be made after that. */
        @JvmStatic
        fun setSystemLibraryLoaded(loaded: Boolean) {
            libraryLoaded = loaded
        }
    }

    private class Track(val type: String, val id: Int, val formats: List<Format>)

    private class Loaded(val duration: Double?, val tracks: List<Track>) {
        /** A video track with several formats (HLS variants): mpv shows them as editions. */
        val editionTrack = tracks.firstOrNull { it.type == "video" && it.formats.size > 1 }
        var edition = 0
    }

    private val appContext = context.applicationContext
    private val lock = Any()
    private val props = HashMap<String, Any>()
    private val lists = HashMap<String, MutableList<String>>()
    private val observed = LinkedHashMap<String, Int>()
    private val lastSent = HashMap<String, Any?>()
    private val observers = CopyOnWriteArrayList<EventObserver>()
    private val logObservers = CopyOnWriteArrayList<LogObserver>()
    private val worker = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "mpv-core").apply { isDaemon = true } }
    private var surface: Surface? = null
    private var file: Loaded? = null
    private var loadGeneration = 0
    private var position = 0.0
    private var eof = false
    private var lastTickNs = 0L

    init {
        check(libraryLoaded) { "libmpv is not loaded" }
        worker.scheduleWithFixedDelay({ tick() }, 100, 100, TimeUnit.MILLISECONDS)
    }

    fun addObserver(o: EventObserver) { observers.addIfAbsent(o) }
    fun removeObserver(o: EventObserver) { observers.remove(o) }
    fun addLogObserver(o: LogObserver) { logObservers.addIfAbsent(o) }

    /** Observed properties are reported once now and then on every change, in [format] (1 string, 3 flag, 4 int, 5 double, 6 node). */
    fun observeProperty(name: String, format: Int) {
        synchronized(lock) { observed[name] = format; lastSent.remove(name) }
        post { deliverChanges() }
    }

    fun setOptionString(name: String, value: String) = set(name, value)
    fun setPropertyString(name: String, value: String) = set(name, value)
    fun setPropertyBoolean(name: String, value: Boolean) = set(name, value)
    fun setPropertyInt(name: String, value: Int) = set(name, value)
    fun setPropertyDouble(name: String, value: Double) = set(name, value)

    fun getPropertyString(name: String): String? =
        synchronized(lock) { value(name) }?.takeIf { it !is List<*> && it !is Map<*, *> }?.let { getString(it) }

    fun getPropertyInt(name: String): Int? = number(synchronized(lock) { value(name) })?.toInt()

    fun getPropertyDouble(name: String): Double? = number(synchronized(lock) { value(name) })?.toDouble()

    fun getPropertyNode(name: String): MPVNode? = synchronized(lock) { value(name) }?.let { MPVNode.of(it) }

    fun errorString(error: Int): String = errors[error] ?: "unknown error"

    /**
     * The surface is only kept and nothing is ever drawn to it, unlike libmpv, which renders the
     * video there; width and height are still reported from the probed format.
     */
    fun attachSurface(surface: Surface) { synchronized(lock) { this.surface = surface } }
    fun detachSurface() { synchronized(lock) { surface = null } }

    fun close() {
        worker.shutdownNow()
        observers.clear()
        logObservers.clear()
        synchronized(lock) { file = null; surface = null }
    }

    /** Runs an mpv command; 0 on success, else an mpv error code. */
    fun command(vararg args: String): Int = when (args.firstOrNull()) {
        "loadfile" -> args.getOrNull(1)?.let { loadfile(it); 0 } ?: ERROR_INVALID_PARAMETER
        "seek" -> seek(args.getOrNull(1)?.toDoubleOrNull())
        "change-list" -> changeList(args.getOrNull(1), args.getOrNull(2), args.getOrNull(3) ?: "")
        else -> ERROR_COMMAND
    }

    // --- state ---

    private fun set(name: String, value: Any) {
        var reload = false
        synchronized(lock) {
            val list = lists[name]
            if (list != null) {
                list.clear()
                value.toString().takeIf { it.isNotEmpty() }?.let { list += it.split(",") }
            } else {
                // Any name is stored, so a property or option libmpv does not know is accepted
                // here instead of failing with a not-found error.
                props[name] = value
            }
            val f = file
            // Changing the edition of a loaded file reloads it in that edition.
            val e = number(value)?.toInt()
            if (name == "edition" && f?.editionTrack != null && e != null && e in f.editionTrack.formats.indices && e != f.edition) {
                f.edition = e
                reload = true
            }
        }
        post {
            deliverChanges()
            if (reload) emit(FILE_LOADED)
        }
    }

    private fun flag(v: Any?): Boolean = v == true || v == "yes"

    private fun number(v: Any?): Number? = when (v) {
        is Number -> v
        is String -> v.toLongOrNull() ?: v.toDoubleOrNull()
        else -> null
    }

    /** The track of [type] the aid/vid/sid setting selects: "no" none, a number that id, "auto" the first (subtitles: the first default one). */
    private fun selected(f: Loaded, type: String): Track? {
        val choice = props[mapOf("video" to "vid", "audio" to "aid", "sub" to "sid").getValue(type)]
        val ofType = f.tracks.filter { it.type == type }
        number(choice)?.let { n -> return ofType.firstOrNull { it.id == n.toInt() } }
        if (choice == false || choice == "no") return null
        return if (type == "sub") ofType.firstOrNull { it.formats[0].selectionFlags and C.SELECTION_FLAG_DEFAULT != 0 } else ofType.firstOrNull()
    }

    private fun formatOf(f: Loaded, t: Track): Format = if (t === f.editionTrack) t.formats[f.edition] else t.formats[0]

    private fun codec(mime: String?): String? = when (mime) {
        null -> null
        "video/avc" -> "h264"
        "audio/mp4a-latm" -> "aac"
        "audio/mpeg" -> "mp3"
        "text/vtt" -> "webvtt"
        "application/x-subrip" -> "subrip"
        else -> mime.substringAfter('/')
    }

    /** A property's value from the state; null when unavailable. Called under [lock]. */
    private fun value(name: String): Any? {
        val f = file
        val video = f?.let { selected(it, "video") }?.let { formatOf(f, it) }
        return when (name) {
            "duration" -> f?.duration
            "time-pos" -> f?.let { position }
            "eof-reached" -> f != null && eof
            "width" -> video?.width?.takeIf { it > 0 }
            "height" -> video?.height?.takeIf { it > 0 }
            "current-edition" -> f?.editionTrack?.let { f.edition }
            "edition-list" -> f?.editionTrack?.formats?.mapIndexed { i, fmt ->
                mapOf("id" to i, "title" to "${fmt.width}x${fmt.height}", "default" to (i == 0))
            }
            "track-list" -> f?.tracks?.map { t ->
                val fmt = formatOf(f, t)
                listOfNotNull(
                    "id" to t.id, "type" to t.type, "selected" to (selected(f, t.type) === t),
                    "default" to (fmt.selectionFlags and C.SELECTION_FLAG_DEFAULT != 0),
                    fmt.label?.let { "title" to it }, fmt.language?.let { "lang" to it },
                    codec(fmt.sampleMimeType ?: fmt.containerMimeType)?.let { "codec" to it },
                ).toMap()
            }
            else -> lists[name]?.joinToString(",") ?: props[name]
        }
    }

    // --- commands ---

    private fun changeList(name: String?, op: String?, item: String): Int {
        if (name == null) return ERROR_INVALID_PARAMETER
        synchronized(lock) {
            val list = lists.getOrPut(name) {
                props.remove(name)?.toString()?.takeIf { it.isNotEmpty() }?.split(",")?.toMutableList() ?: mutableListOf()
            }
            // Only append is accepted; libmpv's change-list also takes other operations such as
            // set and clr.
            if (op != "append") return ERROR_INVALID_PARAMETER
            list += item
        }
        post { deliverChanges() }
        return 0
    }

    /** An absolute seek, the only kind the app sends. */
    private fun seek(target: Double?): Int {
        // The target is always taken as absolute seconds and any flags are ignored, whereas
        // libmpv's seek is relative unless told otherwise; no seek or playback-restart event
        // follows, unlike libmpv.
        if (target == null) return ERROR_INVALID_PARAMETER
        synchronized(lock) {
            val f = file ?: return ERROR_COMMAND
            position = target.coerceIn(0.0, f.duration ?: Double.MAX_VALUE)
            eof = f.duration != null && position >= f.duration
        }
        post { deliverChanges() }
        return 0
    }

    private fun loadfile(url: String) {
        // Arguments after the url are ignored, so every load replaces the current file, whereas
        // libmpv's loadfile also takes flags such as append; no start-file event is sent before
        // loading, unlike libmpv.
        val generation: Int
        val headers = LinkedHashMap<String, String>()
        var userAgent: String
        synchronized(lock) {
            generation = ++loadGeneration
            userAgent = props["user-agent"]?.toString() ?: "libmpv"
            props["referrer"]?.toString()?.takeIf { it.isNotEmpty() }?.let { headers["Referer"] = it }
            lists["http-header-fields"]?.forEach { h ->
                val colon = h.indexOf(':')
                if (colon > 0) headers[h.substring(0, colon).trim()] = h.substring(colon + 1).trim()
            }
        }
        post {
            val replaced = synchronized(lock) {
                if (generation != loadGeneration) return@post
                (file != null).also { file = null }
            }
            if (replaced) {
                emit(END_FILE, mapOf("reason" to "stop"))
                deliverChanges()
            }
            log("cplayer", 40, "Playing: $url")
            val loaded = try {
                probe(url, userAgent, headers)
            } catch (t: Throwable) {
                val cause = if (t is java.util.concurrent.ExecutionException) t.cause ?: t else t
                val code = if (cause is UnrecognizedInputFormatException) ERROR_UNKNOWN_FORMAT else ERROR_LOADING_FAILED
                log("cplayer", 20, "Failed to open $url: ${cause.javaClass.simpleName}: ${cause.message}")
                if (generation == loadGeneration) {
                    emit(END_FILE, mapOf("reason" to "error", "error" to code, "file_error" to errorString(code)))
                }
                return@post
            }
            synchronized(lock) {
                if (generation != loadGeneration) return@post
                number(props["edition"])?.toInt()?.let { e ->
                    if (loaded.editionTrack != null && e in loaded.editionTrack.formats.indices) loaded.edition = e
                }
                file = loaded
                eof = false
                // start is read only as a plain number of seconds; libmpv also accepts forms such
                // as a relative offset or a percentage.
                position = (number(props["start"])?.toDouble() ?: 0.0).coerceIn(0.0, loaded.duration ?: Double.MAX_VALUE)
                lastTickNs = System.nanoTime()
            }
            emit(FILE_LOADED)
            deliverChanges()
        }
    }

    /** Opens [url] through media3 and reads its duration and tracks, the way mpv's demuxer would. */
    private fun probe(url: String, userAgent: String, headers: Map<String, String>): Loaded {
        // Media3 decides what opens here, so a stream media3 cannot read ends with the
        // unknown-format or loading error rather than being played through libmpv's own demuxers.
        val http = DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent)
            .setDefaultRequestProperties(headers)
            .setAllowCrossProtocolRedirects(true)
        val data = DefaultDataSource.Factory(appContext, http)
        // The stream is opened first, so one that cannot be opened fails at once.
        data.createDataSource().run {
            try { open(DataSpec(Uri.parse(url))) } finally { close() }
        }
        val sources = DefaultMediaSourceFactory(data)
        MetadataRetriever.Builder(appContext, MediaItem.fromUri(url)).setMediaSourceFactory(sources).build().use { r ->
            val groups = r.retrieveTrackGroups().get(30, TimeUnit.SECONDS)
            val durationUs = r.retrieveDurationUs().get(30, TimeUnit.SECONDS)
            val tracks = mutableListOf<Track>()
            for (i in 0 until groups.length) {
                val g = groups.get(i)
                val type = when (g.type) {
                    C.TRACK_TYPE_VIDEO -> "video"
                    C.TRACK_TYPE_AUDIO -> "audio"
                    C.TRACK_TYPE_TEXT -> "sub"
                    else -> continue
                }
                tracks += Track(type, tracks.count { it.type == type } + 1, (0 until g.length).map { g.getFormat(it) })
            }
            val duration = durationUs.takeIf { it != C.TIME_UNSET }?.let { it / 1_000_000.0 }
            return Loaded(duration, tracks)
        }
    }

    /** Advances the position of a playing file at the set speed; at the end it keeps the file open or ends it, as keep-open says. */
    private fun tick() {
        var ended = false
        // The position follows the wall clock in steps of the 100 ms schedule rather than decoded
        // frames, so time-pos changes about ten times a second whether or not any data arrives.
        synchronized(lock) {
            val f = file ?: return
            val now = System.nanoTime()
            val elapsed = (now - lastTickNs) / 1e9
            lastTickNs = now
            if (eof || flag(props["pause"])) return
            position += elapsed * (number(props["speed"])?.toDouble() ?: 1.0)
            val d = f.duration
            if (d != null && position >= d) {
                position = d
                // Only "yes" or true count, so keep-open=always, which libmpv accepts, behaves as
                // off here and the file ends.
                if (flag(props["keep-open"])) {
                    eof = true
                    props["pause"] = true
                } else {
                    file = null
                    ended = true
                }
            }
        }
        deliverChanges()
        if (ended) emit(END_FILE, mapOf("reason" to "eof"))
    }

    // --- delivery, on the core thread ---

    private fun post(block: () -> Unit) {
        if (!worker.isShutdown) runCatching { worker.execute(block) }
    }

    private fun emit(eventId: Int, data: Map<String, Any> = emptyMap()) {
        val node = MPVNode.of(data)
        observers.forEach { it.event(eventId, node) }
    }

    private fun log(prefix: String, level: Int, text: String) {
        logObservers.forEach { it.logMessage(prefix, level, text + "\n") }
    }

    /** Tells the observers of each observed property whose value changed since it was last told. */
    private fun deliverChanges() {
        val changes = synchronized(lock) {
            observed.mapNotNull { (name, format) ->
                val v = value(name)
                if (lastSent.containsKey(name) && lastSent[name] == v) null
                else { lastSent[name] = v; Triple(name, format, v) }
            }
        }
        for ((name, format, v) in changes) {
            for (o in observers) {
                when {
                    v == null -> o.eventProperty(name)
                    format == 1 -> o.eventProperty(name, getString(v))
                    format == 3 -> o.eventProperty(name, flag(v))
                    format == 4 -> number(v)?.let { o.eventProperty(name, it.toLong()) } ?: o.eventProperty(name)
                    format == 5 -> number(v)?.let { o.eventProperty(name, it.toDouble()) } ?: o.eventProperty(name)
                    format == 6 -> o.eventProperty(name, MPVNode.of(v))
                    else -> o.eventProperty(name)
                }
            }
        }
    }

    private fun getString(v: Any): String = if (v is Boolean) (if (v) "yes" else "no") else v.toString()
}
