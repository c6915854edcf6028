// Stand-in for react-native-video's video source (y1.i_2): the URI and request headers of what a player plays.
package y1

import android.net.Uri

class i_2(private val uri: Uri?, private val headers: Map<String, String>) {
    /** The source's URI. */
    fun p(): Uri? = uri

    /** The source's request headers. */
    fun j(): Map<String, String> = headers
}
