// Stand-in for react-native-video's header helper (com.brentvatne.exoplayer.j_2): a source's request headers as a map.
package com.brentvatne.exoplayer

object j_2 {
    /** A copy of [headers], so later changes to the source do not reach the holder; null stays null. */
    @JvmStatic
    fun l(headers: Map<String, String>?): Map<String, String>? = headers?.let { LinkedHashMap(it) }
}
