package app.embed

import U.c_2
import V.b_2
import android.util.Log

/**
 * Logs decoders, input formats and dropped frames. A known video frame rate is
 * handed to the refresh-rate switcher; otherwise the frame-rate probe is armed.
 */
object FrameLogListener : b_2 {

    override fun a0(t: b_2.a_2, format: K.v_2, codecTokenCache: c_2?) {
        Log.i("CytavanFrames", "video ${format.v}x${format.w} fps=${format.z} ${format.o} ${format.k} ${format.j}")

        // A frame rate of 0 or below counts as unknown.
        if (format.z > 0f) RefreshRateSwitcher.switchForFps(format.z)
        else FrameRateProbe.armProbe()
    }

    override fun T(t: b_2.a_2, decoderName: String, initLatencyMs: Long, initializationDurationMs: Long) {
        Log.i("CytavanFrames", "decoder $decoderName")
    }

    override fun y0(t: b_2.a_2, count: Int, elapsedMs: Long) {
        // t.i divided by 1000 is logged as seconds.
        Log.i("CytavanFrames", "dropped $count in ${elapsedMs} ms at ${t.i / 1000}s")
    }

    override fun k(t: b_2.a_2, format: K.v_2, codecTokenCache: c_2?) {
        Log.i("CytavanFrames", "audio lang=${format.d} ${format.o} ch=${format.G}")
    }

    override fun r(t: b_2.a_2, decoderName: String, initLatencyMs: Long, initializationDurationMs: Long) {
        Log.i("CytavanFrames", "audio decoder $decoderName")
    }
}
