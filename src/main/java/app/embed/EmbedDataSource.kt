package app.embed

import Q.G_2
import Q.g_2
import Q.n_2
import Q.v_2
import Q.x_2

import android.content.Context
import android.net.Uri

import org.json.JSONObject

class EmbedDataSource(
    private val context: Context,
    private val upstream: g_2,
) : g_2 {

    private val listeners = ArrayList<G_2>()
    private var dataSpec: n_2? = null
    private var passthrough = false

    // producer fields (used when the embed module serves the bytes)
    private var data: ByteArray? = null
    private var readPosition = 0
    private var bytesRemaining = 0

    override fun getUri(): Uri? =
        if (passthrough) upstream.uri else uri

    private var uri: Uri? = null

    override fun h(transferListener: G_2) {
        listeners.add(transferListener)
        // Also registered on the upstream source so transfers made in passthrough mode still reach
        // these listeners.
        upstream.h(transferListener)
    }

    override fun b(dataSpec: n_2): Long {
        uri = dataSpec.a
        val recalledOrigin = SportsModuleLoader.recallOrigin(dataSpec.a)
        val module = if (recalledOrigin != null)
            SportsModuleLoader.getEmbedModule() ?: SportsModuleLoader.loadModule(context)
        else null

        if (recalledOrigin == null || module == null) {
            // no origin or no embed module: delegate to the upstream source
            passthrough = true
            return upstream.b(dataSpec)
        }

        // Cleared so read, getUri, j and close serve the fetched body instead of the upstream
        // source.
        passthrough = false
        for (l in listeners) l.b(this, dataSpec, false)
        val origin = recalledOrigin
        val headers = JSONObject().apply {
            for ((k, v) in dataSpec.e) put(k, v)
        }.toString()
        // Any exception from the module is rethrown as v_2, so callers see one failure type.
        val result = try {
            module.fetch(context, dataSpec.a.toString(), origin, headers)
        } catch (e: Exception) {
            throw v_2("embed module fetch threw: $e", dataSpec, 2001, 1)
        }
        // Status 0 is treated as a failed fetch, separate from a non-200 HTTP status.
        if (result.status == 0) {
            throw v_2("embed module fetch failed", dataSpec, 2001, 1)
        }
        if (result.status != 200) {
            throw x_2(result.status, null, null, emptyMap(), dataSpec, result.body)
        }
        data = result.body
        // The start is clamped to the body size, so remaining bytes are never negative: body 100
        // bytes, dataSpec.g 150 gives readPosition 100 and bytesRemaining 0.
        readPosition = minOf(dataSpec.g, result.body.size.toLong()).toInt()
        bytesRemaining = result.body.size - readPosition
        // -1 leaves the count uncapped; otherwise body 100, start 10, dataSpec.h 30 gives 30
        // instead of 90.
        if (dataSpec.h != -1L) {
            bytesRemaining = minOf(bytesRemaining.toLong(), dataSpec.h).toInt()
        }
        this.dataSpec = dataSpec
        for (l in listeners) l.e(this, dataSpec, false)
        return bytesRemaining.toLong()
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (passthrough) return upstream.read(buffer, offset, length)
        // A zero-length read returns 0 even when no bytes remain.
        if (length == 0) return 0
        val d = data ?: return -1
        // -1 marks the end once the served range is used up.
        if (bytesRemaining == 0) return -1
        val toRead = minOf(length, bytesRemaining)
        System.arraycopy(d, readPosition, buffer, offset, toRead)
        readPosition += toRead
        bytesRemaining -= toRead
        dataSpec?.let { spec ->
            for (l in listeners) l.h(this, spec, false, toRead)
        }
        return toRead
    }

    override fun close() {
        // Only the upstream source is closed, and listeners are not told here.
        if (passthrough) {
            passthrough = false
            upstream.close()
            return
        }
        data = null
        uri = null
        // dataSpec is cleared before notifying, so a second close sends no further end event.
        dataSpec?.let { spec ->
            dataSpec = null
            for (l in listeners) l.f(this, spec, false)
        }
    }

    override fun j(): Map<String, List<String>> =
        if (passthrough) upstream.j() else emptyMap()

    class Factory(private val context: Context, private val upstream: g_2.a_2) : g_2.a_2 {
        override fun a(): g_2 =
            EmbedDataSource(context, upstream.a())
    }
}
