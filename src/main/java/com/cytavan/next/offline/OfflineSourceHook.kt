package com.cytavan.next.offline

import android.content.Context
import android.os.SystemClock
import android.util.Log

import androidx.media3.exoplayer.ExoPlayer

import androidx.media3.common.MediaItem

import androidx.media3.datasource.DataSource

import app.embed.EmbedDataSource

import com.brentvatne.exoplayer.RNVExoplayerPlugin

import com.brentvatne.common.api.Source

/**
 * Plays a downloaded title from disk: when the source URL has a download, the
 * player gets the downloaded item's settings and a data source factory built
 * for the download.
 */
class OfflineSourceHook(private val context: Context) : RNVExoplayerPlugin {

    /** The last lookup, reused for two seconds. */
    private var cachedUrl: String? = null
    private var cachedItem: MediaItem? = null
    private var cachedAt: Long = 0L

    /**
     * The three cache fields are read and written together under this lock.
     */
    @Synchronized
    private fun resolveDownload(source: Source): MediaItem? {
        val url = source.uri?.toString() ?: return null
        // The "http" prefix also covers https. Other schemes are never looked up.
        if (!url.startsWith("http")) return null
        val now = SystemClock.elapsedRealtime()
        // Misses are cached as well: a URL without a download returns null for two seconds without
        // another lookup. elapsedRealtime is monotonic, so clock changes do not affect the window.
        if (url == cachedUrl && now - cachedAt < 2_000) return cachedItem
        val item = OfflineDownloads.findDownloadMeta(context, url)
        cachedUrl = url
        cachedItem = item
        cachedAt = now
        return item
    }

    override fun overrideMediaDataSourceFactory(source: Source, mediaDataSourceFactory: DataSource.Factory): DataSource.Factory? {
        // Null is returned when the URL has no download.
        resolveDownload(source) ?: return null
        // p() is non-null here because resolveDownload returned an item.
        Log.i("CytavanOffline", "playing a download from disk: ${OfflineDownloads.cacheSummary(context, source.uri.toString())}")
        return OfflineDownloads.downloadTaskBuilder(context, EmbedDataSource.Factory(context, mediaDataSourceFactory))
    }

    override fun onInstanceRemoved(id: String, player: ExoPlayer) {}

    override fun overrideMediaItemBuilder(source: Source, mediaItemBuilder: MediaItem.Builder): MediaItem.Builder? {
        // Copy the downloaded item's local configuration onto the builder.
        val item = resolveDownload(source) ?: return null
        // An item without local configuration yields null, the same as no download.
        val dl = item.localConfiguration ?: return null
        return mediaItemBuilder.setMimeType(dl.mimeType).setStreamKeys(dl.streamKeys).setCustomCacheKey(dl.customCacheKey)
    }

    override fun onInstanceCreated(id: String, player: ExoPlayer) {}
}
