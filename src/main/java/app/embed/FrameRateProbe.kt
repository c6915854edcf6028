package app.embed

import android.media.MediaFormat
import android.util.Log
import androidx.media3.common.Format
import androidx.media3.exoplayer.video.VideoFrameMetadataListener
import kotlin.math.abs

// Once armed, collects the timestamps of the next 49 rendered frames,
// estimates the content frame rate from them and passes it on to
// RefreshRateSwitcher. One probe per arming.
object FrameRateProbe : VideoFrameMetadataListener {
	private val samples = LongArray(49)

	@Volatile
	private var sampleCount = -1  // -1 = disarmed

	fun armProbe() {
		val switcher = RefreshRateSwitcher.instance
		Log.i("DemoFrames", "afr probe: armed=${switcher.isEnabled()}")
		// When the switcher is disabled the probe stays disarmed.
		if (switcher.isEnabled()) sampleCount = 0
	}

	// Median-based frame rate estimate, snapped to a common rate when it is
	// within 0.3% of one; null when the timestamps give no usable rate.
	internal fun estimateFrameRate(timestampsUs: LongArray): Float? {
		val diffs = (1 until timestampsUs.size).map { timestampsUs[it] - timestampsUs[it - 1] }
		val steps = ArrayList<Long>(diffs.size)
		for (diff in diffs) if (diff > 0) steps += diff
		// With 49 samples, at least 24 of the 48 gaps must be positive.
		if (steps.size < timestampsUs.size / 2) return null
		val medianDiff = steps.sorted()[steps.size / 2]
		// Timestamps are microseconds: 4,000 µs is 250 fps, 100,000 µs is 10 fps.
		if (medianDiff !in 4_000L..100_000L) return null  // outside 10..250 fps: not video
		// keep only steps within 3/4 .. 5/4 of the median
		val consistent = steps.filter { diff -> diff <= medianDiff * 5 / 4 && 3 * medianDiff / 4 <= diff }
		if (consistent.size < steps.size / 2) return null  // too few consistent steps
		// 48 steps summing 2,002,000 µs give 23.976 fps, which snaps to 23.976.
		val estimate = 1_000_000f * consistent.size / consistent.sum()
		val rate = AUTOFIT_RATES.minByOrNull { abs(it - estimate) }
		return if (rate != null && abs(rate - estimate) / rate < 0.003f) rate else estimate
	}

	// common video frame rates, including the /1.001 variants
	private val AUTOFIT_RATES =
			floatArrayOf(23.976f, 24f, 25f, 29.97f, 30f, 47.952f, 48f, 50f, 59.94f, 60f)

	override fun onVideoFrameAboutToBeRendered(frameTimeUs: Long, renderTimeNs: Long, format: Format, formatDetails: MediaFormat?) {
		if (sampleCount >= 0) {
			samples[sampleCount++] = frameTimeUs
			if (sampleCount >= samples.size) {
				// Disarming before estimating stops later frames from overwriting samples until
				// armProbe runs again.
				sampleCount = -1  // one-shot until armed again
				val fps = estimateFrameRate(samples)
				Log.i(
					"DemoFrames",
					"afr probe: ${fps ?: "no rate"} from ${samples.size} frames",
				)
				if (fps != null) RefreshRateSwitcher.instance.switchForFps(fps)
			}
		}
	}
}
