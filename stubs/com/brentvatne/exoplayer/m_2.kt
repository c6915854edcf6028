// Stand-in for react-native-video's subtitle style holder (com.brentvatne.exoplayer.m_2): the style its player views use.
package com.brentvatne.exoplayer

import org.json.JSONObject

class m_2 {
    /** The subtitle style set last; null until one is set. */
    @Volatile
    var current: JSONObject? = null
        private set

    /** Makes [style] the subtitle style from now on. */
    fun d(style: JSONObject) {
        current = style
    }

    companion object {
        @JvmField
        val m = m_2()
    }
}
