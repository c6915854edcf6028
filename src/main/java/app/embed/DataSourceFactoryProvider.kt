/*
 * Hooks into the video player so the media data source factory it offers is wrapped in an
 * EmbedDataSource factory built with the app context; player creation and removal are ignored.
 */
package app.embed

import android.content.Context
import androidx.media3.exoplayer.ExoPlayer
import com.brentvatne.exoplayer.RNVExoplayerPlugin
import androidx.media3.datasource.DataSource
import com.brentvatne.common.api.Source

// Player plugin that wraps the media data source factory in an EmbedDataSource factory.
class DataSourceFactoryProvider(private val context: Context) : RNVExoplayerPlugin {
	override fun overrideMediaDataSourceFactory(source: Source, mediaDataSourceFactory: DataSource.Factory): DataSource.Factory {
		// The source is not consulted, so every source gets the same wrapping around the given
		// factory.
		return EmbedDataSource.Factory(context, mediaDataSourceFactory)
	}

	/**
	 * No per-player state is kept, so removal needs no cleanup.
	 */
	override fun onInstanceRemoved(id: String, player: ExoPlayer) = Unit

	override fun onInstanceCreated(id: String, player: ExoPlayer) = Unit
}
