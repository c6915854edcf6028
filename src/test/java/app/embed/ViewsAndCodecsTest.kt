/*
 * Checks two pieces of app.embed under Robolectric. The first is how ImeActionFrameLayout turns an
 * Enter key, caught before the input method sees it, into the focused field's editor action. The
 * second is which codec labels CodecSupport builds from the decoders registered with the shadow
 * codec list. The key test drives one EditText through three setups in order, so each later
 * assertion depends on the actions list built up by the earlier steps. The codec test registers
 * decoders and an encoder through one builder helper and compares the joined label string.
 */
package app.embed

import android.app.Activity
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.text.InputType
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowMediaCodecList

/** The root view's Enter handling, and the codecs string from the codecs the platform reports. */
@RunWith(RobolectricTestRunner::class)
class ViewsAndCodecsTest {
    /**
     * Sends an Enter event of the given action straight to the root's pre-IME hook and returns
     * whether the root consumed it, so the field's own key handling is not what is being measured.
     */
    private fun press(root: ImeActionFrameLayout, action: Int) =
        root.dispatchKeyEventPreIme(KeyEvent(action, KeyEvent.KEYCODE_ENTER))

    @Test
    fun enterOnSingleLineFieldFiresItsEditorAction() {
        // A fully set-up activity gives the views a window, which focus and setContentView need.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = ImeActionFrameLayout(activity)
        val actions = mutableListOf<Int>()
        val field = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            setOnEditorActionListener { _, id, _ -> actions += id; true }
        }
        root.addView(field)
        activity.setContentView(root)
        // The root acts on its focused child; without focus there is no field to fire an action
        // on.
        field.requestFocus()
        // Both halves are kept from the IME; the action fires once, on the key's release.
        assertTrue(press(root, KeyEvent.ACTION_DOWN))
        assertEquals(emptyList<Int>(), actions)
        assertTrue(press(root, KeyEvent.ACTION_UP))
        assertEquals(listOf(EditorInfo.IME_ACTION_SEARCH), actions)
        // No action named: Enter means DONE.
        field.imeOptions = EditorInfo.IME_NULL
        // Only the release is sent, because the down half alone never fires the action.
        press(root, KeyEvent.ACTION_UP)
        assertEquals(EditorInfo.IME_ACTION_DONE, actions.last())
        // A multi-line field keeps Enter as a new line.
        field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        // Neither half is consumed, so the input method and the field still get both and can
        // insert a line break.
        assertFalse(press(root, KeyEvent.ACTION_DOWN))
        assertFalse(press(root, KeyEvent.ACTION_UP))
        // Still the two actions recorded earlier: the multi-line presses added none.
        assertEquals(2, actions.size)
    }

    /**
     * The helper pairs this profile with AVC level 4.2; every other profile gets HEVC Main tier
     * level 4.1.
     */
    private val AVC = CodecProfileLevel.AVCProfileHigh

    /**
     * Registers one codec with the shadow list. Its video format is 16:9 at the given height (1080
     * gives 1920 wide, 720 gives 1280), it offers flexible YUV colour, and it has one
     * profile/level entry for each listed profile.
     */
    private fun codec(name: String, mime: String, hw: Boolean, encoder: Boolean = false, height: Int = 1080, vararg profiles: Int) =
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder).setIsHardwareAccelerated(hw)
                .setCapabilities(
                    CodecCapabilitiesBuilder.newBuilder().setIsEncoder(encoder).setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
                        .setMediaFormat(MediaFormat.createVideoFormat(mime, height * 16 / 9, height))
                        .setProfileLevels(profiles.map { CodecProfileLevel().apply { profile = it; level = if (it == AVC) CodecProfileLevel.AVCLevel42 else CodecProfileLevel.HEVCMainTierLevel41 } }.toTypedArray())
                        .build(),
                ).build(),
        )

    @Test
    fun codecsStringCountsHardwareDecodersOnly() {
        // A hardware AVC decoder with High profile is what yields h264.
        codec("c2.vendor.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, hw = true, profiles = intArrayOf(AVC))
        // Main10 listed without Main: 10-bit only.
        codec("c2.vendor.hevc.decoder", MediaFormat.MIMETYPE_VIDEO_HEVC, hw = true, profiles = intArrayOf(CodecProfileLevel.HEVCProfileMain10))
        // A software decoder, a hardware encoder and a 720p decoder with Main would give hevc8: none counts.
        codec("c2.android.hevc.decoder", MediaFormat.MIMETYPE_VIDEO_HEVC, hw = false, profiles = intArrayOf(CodecProfileLevel.HEVCProfileMain))
        // Encoders do not count, even when hardware-backed.
        codec("c2.vendor.hevc.encoder", MediaFormat.MIMETYPE_VIDEO_HEVC, hw = true, encoder = true, profiles = intArrayOf(CodecProfileLevel.HEVCProfileMain))
        // Same Main profile as the encoder, but only 720p capable.
        codec("c2.vendor.hevc720.decoder", MediaFormat.MIMETYPE_VIDEO_HEVC, hw = true, height = 720, profiles = intArrayOf(CodecProfileLevel.HEVCProfileMain))
        // Only the hardware AVC decoder and the 10-bit-only HEVC decoder contribute, joined by a
        // comma.
        assertEquals("h264,hevc10", CodecSupport.getCodecsString())
    }
}
