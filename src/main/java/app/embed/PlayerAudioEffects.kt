package app.embed

import android.media.audiofx.AudioEffect
import android.media.audiofx.DynamicsProcessing
import android.media.audiofx.LoudnessEnhancer
import android.util.Log
import kotlin.math.log10
import kotlin.math.roundToInt

/**
 * Night mode (a compressing limiter with make-up gain) and a loudness boost on the app's
 * playback. The players open no audio session of their own, so the effects sit on the global
 * output mix (session 0).
 */
object PlayerAudioEffects {

    private const val SESSION = 0

    @Volatile
    private var nightMode = false

    /** Linear boost factor; 1 or less is no boost. */
    @Volatile
    private var boostGain = 1.0

    private var night: DynamicsProcessing? = null
    private var boost: LoudnessEnhancer? = null

    /** Whether this device has the dynamics processing effect night mode needs. */
    fun isNightModeSupported(): Boolean =
        AudioEffect.queryEffects()?.any { it.type == AudioEffect.EFFECT_TYPE_DYNAMICS_PROCESSING } == true

    fun setNightMode(on: Boolean) {
        nightMode = on
    }

    fun setBoostGain(gain: Double) {
        boostGain = gain
    }

    /** Creates, updates or releases the effects to match the settings. */
    @Synchronized
    fun apply() {
        if (nightMode && isNightModeSupported()) {
            if (night == null) night = create("night mode") {
                val config = DynamicsProcessing.Config.Builder(
                    DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION, 2,
                    false, 0, false, 0, false, 0, true,
                )
                    // Above -24 dBFS at 4:1, then 12 dB back: loud scenes come down, speech goes up.
                    .setLimiterAllChannelsTo(DynamicsProcessing.Limiter(true, true, 0, 5f, 200f, 4f, -24f, 12f))
                    .build()
                DynamicsProcessing(0, SESSION, config).apply { setEnabled(true) }
            }
        } else {
            night?.release()
            night = null
        }
        // Linear factor to millibels: 2 gives 602 mB (6 dB).
        val millibels = if (boostGain > 1.0) (2000 * log10(boostGain)).roundToInt() else 0
        if (millibels > 0) {
            val enhancer = boost ?: create("boost") { LoudnessEnhancer(SESSION) }.also { boost = it }
            enhancer?.setTargetGain(millibels)
            enhancer?.setEnabled(true)
        } else {
            boost?.release()
            boost = null
        }
    }

    private fun <T> create(what: String, make: () -> T): T? = try {
        make()
    } catch (e: Exception) {
        Log.w("CytavanAudio", "$what unavailable: $e")
        null
    }
}
