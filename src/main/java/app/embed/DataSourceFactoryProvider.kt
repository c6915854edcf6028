package app.embed

import android.content.Context
import androidx.media3.exoplayer.ExoPlayer
import com.brentvatne.exoplayer.D_2
import androidx.media3.datasource.DataSource
import y1.i_2

// Player plugin that wraps the media data source factory in an EmbedDataSource factory.
class DataSourceFactoryProvider(private val context: Context) : D_2 {
	override fun a(source: i_2, mediaDataSourceFactory: DataSource.Factory): DataSource.Factory {
		// The source argument is ignored, so every source gets the same EmbedDataSource wrapping.
		return EmbedDataSource.Factory(context, mediaDataSourceFactory)
	}

	/**
	 * Both player callbacks do nothing.
	 */
	override fun d(id: String, player: ExoPlayer) = Unit

	override fun i(id: String, player: ExoPlayer) = Unit
}
