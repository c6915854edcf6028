package com.cytavan.next.offline

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log

import okhttp3.Request
import okhttp3.Response

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadHelper
import androidx.media3.exoplayer.offline.DownloadService

import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.function.BiPredicate

import kotlin.math.roundToInt

import org.json.JSONArray
import org.json.JSONObject

import androidx.media3.exoplayer.DefaultRenderersFactory

import com.facebook.react.modules.network.OkHttpClientProvider

/**
 * The React Native module "CytavanOffline": queues, lists and removes offline
 * downloads, queues their exports and hands recorded events to JS.
 *
 * Adding a download is detached from the React Native call stack: the type
 * probe runs on its own thread and the download is prepared on the main thread.
 */
class OfflineModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

    private fun describe(d: Download): JSONObject {
        val row = JSONObject()
        try {
            row.put("url", d.request.uri.toString())
            row.put("state", state(d.state))
            // The percentage can be NaN or negative while unknown; report -1 then.
            val pct = d.percentDownloaded
            // For example, 42.6 is reported as 43.
            row.put("percent", if (pct.isNaN() || pct < 0f) -1 else pct.roundToInt())
            row.put("bytes", d.bytesDownloaded)
            row.put("failed", d.failureReason != Download.FAILURE_REASON_NONE)
            // A finished export drops out, so an export entry riding along always
            // means the export is not done yet.
            val job = ExportQueue.getJob(ctx, d.request.uri.toString())
            if (job != null && "done" != job.state) row.put("export", job.toStatusJson())
        } catch (e: Exception) {
            Log.w(TAG, "could not describe ${d.request.id}", e)
        }
        // meta is the JSON passed to add(); a corrupt blob yields an empty object.
        val meta = try {
            // Meta is stored as UTF-8 bytes by prepare(), so it is decoded with the same charset.
            JSONObject(String(d.request.data, Charsets.UTF_8))
        } catch (e: Exception) {
            JSONObject()
        }
        row.put("meta", meta)
        return row
    }

    // A download's state as JS names it; any other state is "queued".
    private fun state(s: Int): String = when (s) {
        Download.STATE_STOPPED -> "paused"
        Download.STATE_DOWNLOADING, Download.STATE_RESTARTING -> "downloading"
        Download.STATE_COMPLETED -> "done"
        Download.STATE_FAILED -> "failed"
        Download.STATE_REMOVING -> "removing"
        else -> "queued"
    }

    @ReactMethod
    fun add(url: String, headers: ReadableMap?, meta: String) {
        if (url.isEmpty()) return
        // toHashMap() yields Object? per entry, so keep only String values.
        val hdrs = HashMap<String, String>()
        headers?.toHashMap()?.forEach { (k, v) -> if (v is String) hdrs[k] = v }
        // The HTTP headers are remembered before the type probe.
        OfflineDownloads.saveHeaders(ctx, url, hdrs)
        Thread {
            val mime = mimeOf(url, hdrs)
            Log.i(TAG, "type $mime for $url")
            // prepare() is posted to the main looper so the helper is always created on the main
            // thread.
            Handler(Looper.getMainLooper()).post {
                prepare(url, meta, mime)
            }
        }.start()
    }

    /**
     * The mime to prepare the media source with: taken from the URL extension
     * when it is unambiguous, otherwise the first 512 bytes are fetched and sniffed.
     */
    private fun mimeOf(url: String, headers: Map<String, String>): String {
        // Uri.path excludes the query, so "/a/b.M3U8?token=x" still matches ".m3u8".
        val path = (Uri.parse(url).path ?: "").lowercase(Locale.ROOT)
        if (path.endsWith(".m3u8")) return "application/x-mpegURL"
        if (path.endsWith(".mpd")) return "application/dash+xml"
        if (path.endsWith(".mp4")) return "video/mp4"
        if (path.endsWith(".mkv")) return "video/x-matroska"
        return try {
            val client = OkHttpClientProvider.getOkHttpClient().newBuilder().callTimeout(10L, TimeUnit.SECONDS).build()
            // Only the first 512 bytes are requested, which is all the sniffing reads.
            val request = Request.Builder().url(url).header("Range", "bytes=0-511")
            for ((key, value) in headers) {
                // Headers the client rejects are skipped.
                try {
                    request.header(key, value)
                } catch (e: IllegalArgumentException) {
                }
            }
            client.newCall(request.build()).execute().use { response: Response ->
                if (!response.isSuccessful) {
                    "application/x-mpegURL"
                } else {
                    val contentType = (response.header("Content-Type") ?: "").lowercase(Locale.ROOT)
                    var head = ""
                    response.body?.byteStream()?.use { stream ->
                        val buf = ByteArray(512)
                        // read() returns -1 at end of stream, so maxOf clamps it to an empty head.
                        // ISO_8859_1 maps each byte to one char, so byte signatures survive as
                        // text.
                        head = String(buf, 0, maxOf(0, stream.read(buf)), Charsets.ISO_8859_1)
                    }
                    sniffMime(contentType, head)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "type probe failed for $url: $e")
            // Any probe failure falls back to HLS, and the error is recorded, not thrown.
            OfflineEvents.filterAndRecord("offline.type_probe_failed", OfflineEvents.describeCause(e))
            "application/x-mpegURL"
        }
    }

    /**
     * Prepares the media item, caps the selected video at 1920x1080 and queues
     * one download request for the URL, carrying meta as its data.
     */
    private fun prepare(url: String, meta: String, mime: String) {
        val item = MediaItem.Builder()
            .setUri(url)
            .setMimeType(mime)
            .build()
        val helper = DownloadHelper.forMediaItem(
            ctx,
            item,
            DefaultRenderersFactory(ctx),
            OfflineDownloads.headerInjectingFactory(ctx, url)
        )
        helper.prepare(object : DownloadHelper.Callback {
            override fun onPrepareError(helper: DownloadHelper, e: IOException) {
                // Source/manifest could not be opened: record it and free the helper.
                Log.w(TAG, "prepare failed for $url", e)
                OfflineEvents.filterAndRecord("offline.prepare_failed", OfflineEvents.describeCause(e))
                // The helper is released here because the success callback is not the path that
                // frees it.
                helper.release()
            }

            override fun onPrepared(helper: DownloadHelper, periodsAvailable: Boolean) {
                try {
                    if (periodsAvailable) {
                        // Cap the video at 1920x1080; the selection is set on
                        // every period.
                        val params = DownloadHelper.getDefaultTrackSelectorParameters(ctx).buildUpon()
                            .setMaxVideoSize(1920, 1080)
                            .build()
                        for (i in 0 until helper.periodCount) {
                            helper.clearTrackSelections(i)
                            helper.addTrackSelection(i, params)
                        }
                    }
                    // One DownloadRequest per URL, with the JS metadata JSON as its
                    // data, queued to CytavanDownloadService.
                    val request = helper.getDownloadRequest(url, meta.toByteArray(Charsets.UTF_8))
                    // The stream-key count shows how many tracks the request will fetch.
                    Log.i(TAG, "periods=${helper.periodCount} streamKeys=${request.streamKeys.size} for $url")
                    DownloadService.sendAddDownload(
                        ctx,
                        CytavanDownloadService::class.java,
                        request,
                        false
                    )
                } catch (e: Exception) {
                    Log.w(TAG, "queue failed for $url", e)
                    OfflineEvents.filterAndRecord("offline.queue_failed", OfflineEvents.describeCause(e))
                } finally {
                    // The helper is released even when building or queueing the request throws.
                    helper.release()
                }
            }
        })
    }

    /** Selects the storage volume at [index] off the JS thread; resolves "error" on failure. */
    @ReactMethod
    fun chooseVolume(index: Int, promise: Promise) {
        Thread {
            val volume = try {
                OfflineDownloads.selectVolume(ctx, index)
            } catch (e: Exception) {
                "error"
            }
            // The promise is resolved from the worker thread. A failed selection resolves "error"
            // rather than rejecting.
            promise.resolve(volume)
        }.start()
    }

    /** Resolves with the storage volumes as a JSON string off the JS thread; "[]" on failure. */
    @ReactMethod
    fun volumes(promise: Promise) {
        Thread {
            val json = try {
                OfflineDownloads.volumeInfo(ctx).toString()
            } catch (e: Exception) {
                "[]"
            }
            promise.resolve(json)
        }.start()
    }

    @ReactMethod
    fun remove(url: String) {
        if (url.isEmpty()) return
        // When deleteExport reports true, the URL is treated as an export and no download removal
        // is sent.
        if (OfflineExporter.deleteExport(ctx, url)) return
        DownloadService.sendRemoveDownload(
            ctx,
            CytavanDownloadService::class.java,
            url,
            false
        )
    }

    @ReactMethod
    fun list(promise: Promise) {
        val arr = JSONArray()
        try {
            // The download index is only read when there are downloads.
            if (OfflineDownloads.hasDownloads(ctx)) {
                // use closes the cursor even if describe() or moveToNext() throws.
                OfflineDownloads.downloadManager(ctx).downloadIndex.getDownloads().use { cursor ->
                    while (cursor.moveToNext()) {
                        arr.put(describe(cursor.download))
                    }
                }
            }
            // Exports are appended as their own rows.
            val exports = OfflineExporter.listExports(ctx)
            // Export rows follow the download rows in the same array.
            for (i in 0 until exports.length()) arr.put(exports.get(i))
        } catch (e: Exception) {
            Log.w(TAG, "list failed", e)
            OfflineEvents.filterAndRecord("offline.list_failed", OfflineEvents.describeCause(e))
        }
        // This always resolves, even after a failure, with whatever rows were gathered before it.
        promise.resolve(arr.toString())
    }

    override fun getName() = "CytavanOffline"

    /** No-ops for the JS event emitter; events are emitted through RCTDeviceEventEmitter. */
    @ReactMethod fun addListener(eventName: String) {}
    @ReactMethod fun removeListeners(count: Int) {}

    /** Resolves with the recorded offline events, off the JS thread. */
    @ReactMethod
    fun takeEvents(promise: Promise) {
        Thread {
            promise.resolve(OfflineEvents.drainEvents(ctx))
        }.start()
    }

    /**
     * Queues an export of the title. Resolves true once queued; rejects when it
     * could not be queued.
     */
    @ReactMethod
    fun export(url: String, meta: String, promise: Promise) {
        try {
            // An invalid meta string throws here and takes the reject path.
            CytavanExportService.enqueueExport(ctx, url, JSONObject(meta))
            promise.resolve(true)
        } catch (t: Throwable) {
            Log.w("CytavanExport", "export could not be queued", t)
            OfflineEvents.filterAndRecord("offline.export_queue_failed", OfflineEvents.describeCause(t))
            // A null message falls back to the throwable's toString() so the rejection always
            // carries text.
            promise.reject("export", t.message ?: t.toString())
        }
    }

    companion object {
        private const val TAG = "CytavanOffline"

        /**
         * JvmStatic exposes this as a static method for Java callers, with the same result as
         * sniffMime.
         */
        @JvmStatic
        fun sniff(contentType: String, text: String): String = sniffMime(contentType, text)

        /** Guesses the type from the first bytes, then the Content-Type; MP4 when nothing matches. */
        fun sniffMime(contentType: String, text: String): String {
            val peek = text.trimStart('\uFEFF', ' ', '\r', '\n', '\t')
            return when {
                peek.startsWith("#EXTM3U") -> "application/x-mpegURL"
                // && binds tighter than ||, so an "<?xml" head counts as DASH only if it also
                // contains "<MPD".
                peek.startsWith("<?xml") && peek.contains("<MPD") ||
                    peek.startsWith("<MPD") -> "application/dash+xml"
                // Content-Type is consulted only when the body gave no HLS or DASH match.
                contentType.contains("mpegurl") -> "application/x-mpegURL"
                contentType.contains("dash+xml") -> "application/dash+xml"
                // This checks the untrimmed text, so the signature must start at byte 0.
                text.startsWith("\u001AE\u00DF\u00A3") -> "video/x-matroska"
                else -> "video/mp4"
            }
        }
    }

    init {
        // Recorded events are forwarded to JS while a React instance is active.
        OfflineEvents.filter = BiPredicate<String, String> { name, why ->
            if (!ctx.hasActiveReactInstance()) {
                false
            } else try {
                val event = Arguments.createMap()
                event.putString("name", name)
                event.putString("why", why)
                ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    .emit("CytavanOffline.event", event)
                true
            } catch (e: Exception) {
                false
            }
        }
        // Resuming at construction must not fail module creation, so errors are only recorded.
        try { OfflineDownloads.resumeDownloadService(ctx) }
        catch (e: Exception) {
            OfflineEvents.filterAndRecord("offline.resume_failed", OfflineEvents.describeCause(e))
        }
        ctx.addLifecycleEventListener(object : LifecycleEventListener {
            override fun onHostResume() {
                // Retry pending exports and paused downloads whenever the app returns.
                try { CytavanExportService.resumeIfPending(ctx) }
                catch (e: Exception) {
                    OfflineEvents.filterAndRecord("offline.resume_failed", OfflineEvents.describeCause(e))
                }
                // Downloads are resumed only when CytavanDownloadService reports a platform pause.
                if (CytavanDownloadService.isPausedByPlatform()) try { OfflineDownloads.resumeDownloadService(ctx) }
                catch (e: Exception) {
                    OfflineEvents.filterAndRecord("offline.resume_failed", OfflineEvents.describeCause(e))
                }
            }
            override fun onHostPause() {}
            override fun onHostDestroy() {}
        })
    }
}
