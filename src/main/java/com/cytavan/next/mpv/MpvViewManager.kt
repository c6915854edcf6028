/*
 * Exposes MpvSurfaceView to React Native as the CytavanMpvView component, passing each JS prop to
 * a matching view method and releasing the view when React drops it.
 */
package com.cytavan.next.mpv

import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class MpvViewManager : SimpleViewManager<MpvSurfaceView>() {
    override fun getName() = "CytavanMpvView"

    override fun createViewInstance(ctx: ThemedReactContext) = MpvSurfaceView(ctx)

    @ReactProp(name = "source")
    fun setSource(view: MpvSurfaceView, source: ReadableMap?) = view.setSource(source)

    @ReactProp(name = "paused", defaultBoolean = false)
    fun setPaused(view: MpvSurfaceView, paused: Boolean) = view.setPaused(paused)

    @ReactProp(name = "seek")
    fun setSeek(view: MpvSurfaceView, seek: ReadableMap?) {
        if (seek != null && seek.hasKey("to")) {
            // Seeks only when the map has "to"; for example {to: 12.5} becomes seek(12.5, -2),
            // because a missing "n" falls back to -2.
            view.seek(seek.getDouble("to"), if (seek.hasKey("n")) seek.getInt("n") else -2)
        }
    }

    /**
     * An unset or removed prop reaches the view as -1.
     */
    @ReactProp(name = "audioTrack", defaultInt = -1)
    fun setAudioTrack(view: MpvSurfaceView, id: Int) = view.setAudio(id)

    @ReactProp(name = "subTrack", defaultInt = -1)
    fun setSubTrack(view: MpvSurfaceView, id: Int) = view.setSub(id)

    @ReactProp(name = "rate", defaultDouble = 1.0)
    fun setRate(view: MpvSurfaceView, rate: Double) = view.setRate(rate)

    /**
     * The view releases its own resources before the base class discards it.
     */
    override fun onDropViewInstance(view: MpvSurfaceView) {
        view.release()
        super.onDropViewInstance(view)
    }

    /**
     * Lets native "topMpvEvent" events reach the JS onMpvEvent prop.
     */
    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> =
        mapOf("topMpvEvent" to mapOf("registrationName" to "onMpvEvent"))
}
