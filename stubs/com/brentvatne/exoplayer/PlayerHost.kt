// Stand-in for react-native-video's player host: holds the registered plugins, creates an ExoPlayer for a
// source through them and releases it.
package com.brentvatne.exoplayer

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.util.concurrent.CopyOnWriteArrayList
import com.brentvatne.common.api.Source

object PlayerHost {
    private val plugins = CopyOnWriteArrayList<RNVExoplayerPlugin>()

    /** The renderers factory players are built with; ExoPlayer's own when null. */
    @Volatile
    var renderersFactory: RenderersFactory? = null

    fun register(plugin: RNVExoplayerPlugin) {
        plugins.addIfAbsent(plugin)
    }

    /** Builds a player for [source], hands it and the source through the plugins, and starts it. */
    fun create(context: Context, id: String, source: Source): ExoPlayer {
        val rf = renderersFactory
        val player = (if (rf != null) ExoPlayer.Builder(context, rf) else ExoPlayer.Builder(context)).build()
        plugins.forEach { it.onInstanceCreated(id, player) }
        val http = DefaultHttpDataSource.Factory().setDefaultRequestProperties(source.headers)
        var dataSourceFactory: DataSource.Factory = DefaultDataSource.Factory(context, http)
        plugins.forEach { p -> p.overrideMediaDataSourceFactory(source, dataSourceFactory)?.let { dataSourceFactory = it } }
        var builder = MediaItem.Builder().setUri(source.uri)
        plugins.forEach { p -> p.overrideMediaItemBuilder(source, builder)?.let { builder = it } }
        player.setMediaSource(DefaultMediaSourceFactory(dataSourceFactory).createMediaSource(builder.build()))
        player.prepare()
        player.play()
        return player
    }

    /** Tells the plugins [player] goes, then releases it. */
    fun release(id: String, player: ExoPlayer) {
        plugins.forEach { it.onInstanceRemoved(id, player) }
        player.release()
    }
}
