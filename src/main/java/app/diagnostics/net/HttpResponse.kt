package app.diagnostics.net

import java.io.Closeable
import java.io.InputStream

/** Status and body stream of a request made by [app.diagnostics.DohResolver.fetch]. */
class HttpResponse(
    val code: Int,
    /** The response body, read as a stream; null when the response has none. */
    val body: InputStream?,
    private val onClose: () -> Unit,
) : Closeable {

    /** Closes the body and releases the connection. */
    override fun close() {
        try {
            body?.close()
        } catch (ignored: Exception) {
        }
        onClose()
    }
}
