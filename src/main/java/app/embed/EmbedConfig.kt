package app.embed

import com.cytavan.next.R

/** Resources the embedding shell hands to the app's services. */
object EmbedConfig {
    /** Name of the download notification channel. */
    const val channelNameResId: Int = R.string.download_channel_name
}
