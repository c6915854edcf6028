package app.embed

import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource.HttpDataSourceException
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException

import android.content.Context
import android.net.Uri

import org.json.JSONObject

class EmbedDataSource(
    private val context: Context,
    private val upstream: DataSource,
) : DataSource {

    private val listeners = ArrayList<TransferListener>()
    private var dataSpec: DataSpec? = null
    private var passthrough = false

    // producer fields (used when the embed module serves the bytes)
    private var data: ByteArray? = null
    private var readPosition = 0
    private var bytesRemaining = 0

    override fun getUri(): Uri? =
        if (passthrough) upstream.uri else uri

    private var uri: Uri? = null

    override fun addTransferListener(transferListener: TransferListener) {
        listeners.add(transferListener)
        // Also registered on the upstream source so transfers made in passthrough mode still reach
        // these listeners.
        upstream.addTransferListener(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
        uri = dataSpec.uri
        val recalledOrigin = SportsModuleLoader.recallOrigin(dataSpec.uri)
        val module = if (recalledOrigin != null)
            SportsModuleLoader.getEmbedModule() ?: SportsModuleLoader.loadModule(context)
        else null

        if (recalledOrigin == null || module == null) {
            // no origin or no embed module: delegate to the upstream source
            passthrough = true
            return upstream.open(dataSpec)
        }

        // Cleared so read, getUri, getResponseHeaders and close serve the fetched body instead of the upstream
        // source.
        passthrough = false
        for (l in listeners) l.onTransferInitializing(this, dataSpec, false)
        val headers = JSONObject().apply {
            for ((k, v) in dataSpec.httpRequestHeaders) put(k, v)
        }.toString()
        // Any exception from the module is rethrown as HttpDataSourceException, so callers see one failure type.
        val result = try {
            module.fetch(context, dataSpec.uri.toString(), recalledOrigin, headers)
        } catch (e: Exception) {
            throw HttpDataSourceException("embed module fetch threw: $e", dataSpec, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED, HttpDataSourceException.TYPE_OPEN)
        }
        // Status 0 is treated as a failed fetch, separate from a non-200 HTTP status.
        if (result.status == 0) {
            throw HttpDataSourceException("embed module fetch failed", dataSpec, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED, HttpDataSourceException.TYPE_OPEN)
        }
        if (result.status != 200) {
            throw InvalidResponseCodeException(result.status, null, null, emptyMap(), dataSpec, result.body)
        }
        data = result.body
        // The start is clamped to the body size, so remaining bytes are never negative: body 100
        // bytes, dataSpec.position 150 gives readPosition 100 and bytesRemaining 0.
        readPosition = minOf(dataSpec.position, result.body.size.toLong()).toInt()
        bytesRemaining = result.body.size - readPosition
        // An unset length leaves the count uncapped; otherwise body 100, start 10, dataSpec.length 30 gives 30
        // instead of 90.
        if (dataSpec.length != C.LENGTH_UNSET.toLong()) {
            bytesRemaining = minOf(bytesRemaining.toLong(), dataSpec.length).toInt()
        }
        this.dataSpec = dataSpec
        for (l in listeners) l.onTransferStart(this, dataSpec, false)
        return bytesRemaining.toLong()
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (passthrough) return upstream.read(buffer, offset, length)
        // A zero-length read returns 0 even when no bytes remain.
        if (length == 0) return 0
        val d = data ?: return -1
        // C.RESULT_END_OF_INPUT marks the end once the served range is used up.
        if (bytesRemaining == 0) return C.RESULT_END_OF_INPUT
        val toRead = minOf(length, bytesRemaining)
        System.arraycopy(d, readPosition, buffer, offset, toRead)
        readPosition += toRead
        bytesRemaining -= toRead
        dataSpec?.let { spec ->
            for (l in listeners) l.onBytesTransferred(this, spec, false, toRead)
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
            for (l in listeners) l.onTransferEnd(this, spec, false)
        }
    }

    override fun getResponseHeaders(): Map<String, List<String>> =
        if (passthrough) upstream.responseHeaders else emptyMap()

    class Factory(private val context: Context, private val upstream: DataSource.Factory) : DataSource.Factory {
        override fun createDataSource(): DataSource =
            EmbedDataSource(context, upstream.createDataSource())
    }
}
