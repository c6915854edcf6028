// Stand-in for react-native-video's player plugin interface (com.brentvatne.exoplayer.RNVExoplayerPlugin).
package com.brentvatne.exoplayer

import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlayer
import com.brentvatne.common.api.Source

interface RNVExoplayerPlugin {
    /** A data-source factory to use for [source] instead of [mediaDataSourceFactory]; null keeps it. */
    fun overrideMediaDataSourceFactory(source: Source, mediaDataSourceFactory: DataSource.Factory): DataSource.Factory? = null

    /** The builder to build [source]'s media item from; null keeps [mediaItemBuilder]. */
    fun overrideMediaItemBuilder(source: Source, mediaItemBuilder: MediaItem.Builder): MediaItem.Builder? = null

    /** A player was created under [id]. */
    fun onInstanceCreated(id: String, player: ExoPlayer)

    /** The player under [id] is being released. */
    fun onInstanceRemoved(id: String, player: ExoPlayer)
}
