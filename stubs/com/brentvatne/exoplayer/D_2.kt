// Stand-in for react-native-video's player plugin interface (com.brentvatne.exoplayer.D_2).
package com.brentvatne.exoplayer

import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlayer
import y1.i_2

interface D_2 {
    /** A data-source factory to use for [source] instead of [mediaDataSourceFactory]; null keeps it. */
    fun a(source: i_2, mediaDataSourceFactory: DataSource.Factory): DataSource.Factory? = null

    /** The builder to build [source]'s media item from; null keeps [mediaItemBuilder]. */
    fun g(source: i_2, mediaItemBuilder: MediaItem.Builder): MediaItem.Builder? = null

    /** A player was created under [id]. */
    fun i(id: String, player: ExoPlayer)

    /** The player under [id] is being released. */
    fun d(id: String, player: ExoPlayer)
}
