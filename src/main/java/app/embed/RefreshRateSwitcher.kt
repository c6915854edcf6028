package app.embed

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.Display
import com.facebook.react.bridge.ReactContext
import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * Frame-rate matching: asks the current activity's window for the display mode, at the current
 * resolution, whose refresh rate is a whole multiple of the content's frame rate.
 */
object RefreshRateSwitcher {

    val instance: RefreshRateSwitcher
        get() = this

    private var contextRef: WeakReference<out Context>? = null

    @Volatile
    private var matching = false

    /** Last frame rate asked for; 0 = none. */
    @Volatile
    private var lastFps = 0f

    /** Mode id last asked of the window; 0 = the system default. */
    @Volatile
    private var lastModeId = 0

    /** [ref] holds the activity itself or a React context whose current activity is used. */
    fun setActivity(ref: WeakReference<out Context>) {
        contextRef = ref
        ref.get()?.let { matching = prefs(it).getBoolean("frameRateMatch", false) }
    }

    fun isEnabled(): Boolean = matching

    fun setEnabled(on: Boolean) {
        matching = on
        contextRef?.get()?.let { prefs(it).edit().putBoolean("frameRateMatch", on).apply() }
    }

    /** Asks for the mode suiting [fps]; nothing when matching is off or no mode suits. */
    fun switchForFps(fps: Float) {
        lastFps = fps
        if (!matching || fps <= 0f) return
        val activity = activity() ?: return
        activity.runOnUiThread {
            @Suppress("DEPRECATION")
            val display = activity.windowManager.defaultDisplay
            val mode = pickMode(display, fps)
            if (mode == null) {
                Log.i("CytavanFrames", "afr: no mode for $fps fps")
                return@runOnUiThread
            }
            setPreferredMode(activity, mode.modeId)
            Log.i("CytavanFrames", "afr: $fps fps -> ${describe(mode)}")
        }
    }

    /** Hands the display mode choice back to the system. */
    fun restoreDefault() {
        val activity = activity() ?: return
        activity.runOnUiThread { setPreferredMode(activity, 0) }
    }

    /** JSON: enabled, the display's current mode, the mode last asked for (0 = default) and the last frame rate. */
    fun describeState(): String {
        val current = activity()?.let {
            @Suppress("DEPRECATION")
            describe(it.windowManager.defaultDisplay.mode)
        }
        return JSONObject()
            .put("enabled", matching)
            .put("currentMode", current ?: "")
            .put("lastModeId", lastModeId)
            .put("fps", lastFps.toDouble())
            .toString()
    }

    /**
     * Among the modes at the current resolution, the one whose refresh rate is nearest a whole
     * multiple of [fps] (within 0.2%), the lowest multiple first: 23.976 takes 24, 48 or 120;
     * 25 takes 50; 29.97 takes 59.94 or 60.
     */
    private fun pickMode(display: Display, fps: Float): Display.Mode? {
        val current = display.mode
        return display.supportedModes
            .filter { it.physicalWidth == current.physicalWidth && it.physicalHeight == current.physicalHeight }
            .mapNotNull { mode ->
                val ratio = mode.refreshRate / fps
                val multiple = ratio.roundToInt()
                val error = abs(ratio - multiple) / multiple
                // In steps of 0.01%, so float noise does not put 48 before 24.
                if (multiple >= 1 && error < 0.002f) Triple(mode, (error * 10_000).roundToInt(), multiple) else null
            }
            .sortedWith(compareBy({ it.second }, { it.third }))
            .firstOrNull()?.first
    }

    private fun setPreferredMode(activity: Activity, modeId: Int) {
        val window = activity.window
        val attrs = window.attributes
        attrs.preferredDisplayModeId = modeId
        window.attributes = attrs
        lastModeId = modeId
    }

    private fun describe(mode: Display.Mode): String =
        "${mode.physicalWidth}x${mode.physicalHeight}@${mode.refreshRate}"

    private fun activity(): Activity? = when (val c = contextRef?.get()) {
        is Activity -> c
        is ReactContext -> c.currentActivity
        else -> null
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences("cytavan.next", Context.MODE_PRIVATE)
}
