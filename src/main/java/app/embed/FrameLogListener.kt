/*
 * Logs video and audio input formats, decoder start-ups and dropped-frame batches for every player
 * it is added to. It holds no per-player state, so one shared instance serves all players. On each
 * video format change the frame rate goes either to RefreshRateSwitcher or, when the rate is
 * unknown, to FrameRateProbe.
 */
package app.embed

import androidx.media3.common.Format
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.analytics.AnalyticsListener
import android.util.Log

/**
 * Logs decoders, input formats and dropped frames. A known video frame rate is
 * handed to the refresh-rate switcher; otherwise the frame-rate probe is armed.
 */
object FrameLogListener : AnalyticsListener {

    override fun onVideoInputFormatChanged(eventTime: AnalyticsListener.EventTime, format: Format, decoderReuseEvaluation: DecoderReuseEvaluation?) {
        Log.i("CytavanFrames", "video ${format.width}x${format.height} fps=${format.frameRate} ${format.sampleMimeType} ${format.codecs} ${format.bitrate}")

        // Media3 reports an unknown rate as Format.NO_VALUE (-1), which fails the > 0 test. For
        // example, 23.976 goes straight to the switcher, while -1 arms the probe.
        if (format.frameRate > 0f) RefreshRateSwitcher.switchForFps(format.frameRate)
        else FrameRateProbe.armProbe()
    }

    override fun onVideoDecoderInitialized(eventTime: AnalyticsListener.EventTime, decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long) {
        Log.i("CytavanFrames", "decoder $decoderName")
    }

    /**
     * For example, count 12 over 1000 ms at position 65,432 ms logs "at 65s", because integer
     * division drops the remainder.
     */
    override fun onDroppedVideoFrames(eventTime: AnalyticsListener.EventTime, count: Int, elapsedMs: Long) {
        // eventTime.currentPlaybackPositionMs divided by 1000 is logged as seconds.
        Log.i("CytavanFrames", "dropped $count in ${elapsedMs} ms at ${eventTime.currentPlaybackPositionMs / 1000}s")
    }

    override fun onAudioInputFormatChanged(eventTime: AnalyticsListener.EventTime, format: Format, decoderReuseEvaluation: DecoderReuseEvaluation?) {
        Log.i("CytavanFrames", "audio lang=${format.language} ${format.sampleMimeType} ch=${format.channelCount}")
    }

    override fun onAudioDecoderInitialized(eventTime: AnalyticsListener.EventTime, decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long) {
        Log.i("CytavanFrames", "audio decoder $decoderName")
    }
}
