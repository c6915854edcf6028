/*
 * Scans the device's regular codec list for decoders judged hardware-backed that accept 1920x1080
 * at 24 fps, and reports which of H.264, 8-bit HEVC and 10-bit HEVC they cover as a
 * comma-separated string. Each decoder's supported types are checked in turn, and a type is
 * skipped when its capabilities throw or are not video. The flags only ever turn true, so one
 * qualifying decoder is enough for each.
 */
package app.embed

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build

import java.util.Locale

/** Builds the codecs string from the device's MediaCodecList. */
object CodecSupport {

    /** Whether the codec is hardware-backed; below API 29 this is guessed from its name. */
    private fun isHardwareCodec(info: MediaCodecInfo): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            info.isHardwareAccelerated
        } else {
            val n = info.name.lowercase(Locale.ROOT)
            !(n.startsWith("omx.google.") || n.startsWith("c2.android.")
                || n.startsWith("ffmpeg") || n.contains(".sw.") || n.endsWith(".sw"))
        }

    fun getCodecsString(): String {
        var h264 = false
        var hevc8 = false
        var hevc10 = false

        for (info in MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos) {
            if (info.isEncoder || !isHardwareCodec(info)) continue
            for (type in info.supportedTypes) {
                val caps = try {
                    info.getCapabilitiesForType(type)
                } catch (e: Exception) {
                    continue
                }
                val video = caps.videoCapabilities ?: continue
                if (!video.areSizeAndRateSupported(1920, 1080, 24.0)) continue

                when (type.lowercase(Locale.ROOT)) {
                    "video/avc" -> h264 = true
                    "video/hevc" -> {
                        val levels = caps.profileLevels
                        if (!hevc8) {
                            // An HEVC decoder that lists no profile levels still counts as
                            // supporting Main.
                            hevc8 = levels.isEmpty() || levels.any { it.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain }
                        }
                        if (!hevc10) {
                            // Main10 needs an explicit profile entry, so an empty list leaves this
                            // false.
                            hevc10 = levels.any { it.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10 }
                        }
                    }
                }
            }
        }

        // Order is fixed: AVC plus HEVC Main alone gives "h264,hevc8", and finding nothing gives
        // an empty string.
        return listOfNotNull(
            if (h264) "h264" else null,
            if (hevc8) "hevc8" else null,
            if (hevc10) "hevc10" else null,
        ).joinToString(",")
    }
}
