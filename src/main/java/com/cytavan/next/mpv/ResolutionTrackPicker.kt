package com.cytavan.next.mpv

import `is`.xyz.mpv.MPVNode

/**
 * Picks a track by the height found in its title ("WIDTHxHEIGHT"):
 *
 * - Among tracks no taller than maxHeight, the tallest one wins.
 * - If every track is taller than maxHeight, the lowest one wins.
 * - Tracks without an id or without a height in the title are ignored.
 * - If no track carries a height, null is returned.
 */
object ResolutionTrackPicker {

    /** Returns the id of the track to select, or null when no title has a height. */
    fun selectTrackId(trackList: MPVNode?, maxHeight: Int): Int? {
        val tracks = trackList?.asArray() ?: emptyArray()
        val entries = mutableListOf<Pair<Int, Int>>()
        for (track in tracks) {
            val id = track["id"]?.asInt()?.toInt() ?: continue
            val title = track["title"]?.asString() ?: ""
            // Only the first WIDTHxHEIGHT pair with 3 to 4 digits on each side counts, so
            // "1280x720 HLS" gives height 720 while "720p" gives nothing.
            val match = Regex("""\d{3,4}x(\d{3,4})""").find(title)
            val height = match?.groupValues?.get(1)?.toInt() ?: continue
            entries += id to height
        }

        if (entries.isEmpty()) return null

        // Heights 480, 720 and 1080 with maxHeight 900 pick 720; with maxHeight 360 none are
        // allowed and 480 wins.
        val allowed = entries.filter { it.second <= maxHeight }
        val chosen =
            allowed.maxByOrNull { it.second }
                ?: entries.minByOrNull { it.second }!!
        return chosen.first
    }
}
