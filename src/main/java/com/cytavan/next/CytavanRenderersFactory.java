/*
 * Builds the player's renderers on top of the extension renderer factory. buildAudioSink clears
 * the audio statistics and capture state, chooses sink capabilities from
 * AudioStats.passthroughEnabled, installs the probe and capture processors, and wraps the sink so
 * that capture follows its calls. buildVideoRenderers lets the base class add its renderers, then
 * replaces the first plain MediaCodecVideoRenderer with Dv7CompatVideoRenderer. That renderer
 * retries formats the base rejects using relaxed variants. getDecoderInfos relies on a flag that
 * supportsFormat sets, so the two must run on the same format in that order.
 */
package com.cytavan.next;

import androidx.media3.common.C;
import androidx.media3.common.Format;

import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.audio.AudioSink;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.RendererCapabilities;

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;

import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

// Wraps the audio sink with the PCM capture processors and swaps the
// platform video renderer for one with Dolby Vision and H.264 fallbacks.
final class CytavanRenderersFactory extends NextRenderersFactory {
    CytavanRenderersFactory(Context context) {
        super(context);
        setExtensionRendererMode(EXTENSION_RENDERER_MODE_ON);
    }

    @Override
    protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput,
                                     boolean enableAudioTrackPlaybackParams) {
        // Both resets run before the new sink exists, so ages, samples and the clock offset left
        // from an earlier sink cannot leak into this one's reports or segments.
        AudioStats.resetTimestamps();
        PcmCaptureProcessor.resetCapture();
        // The Context builder lets the sink read the device's audio capabilities. The other branch
        // pins the library's default capabilities, which keep output to PCM.
        DefaultAudioSink.Builder builder = AudioStats.passthroughEnabled
                ? new DefaultAudioSink.Builder(context)
                : new DefaultAudioSink.Builder()
                        .setAudioCapabilities(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES);
        Log.i("CytavanFrames", "audio sink: " + (AudioStats.passthroughEnabled
                ? "passthrough where the sink decodes it" : "PCM"));
        // The probe comes first and the capture processor second, and both pass audio on
        // unchanged. The wrapper routes handleBuffer, flush and the stream offset into the capture
        // state.
        return new PcmCaptureProcessor.CapturingAudioSink(
                builder
                        .setAudioProcessors(AudioStats.createAudioProcessors())
                        .setEnableFloatOutput(enableFloatOutput)
                        .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                        .build());
    }

    @Override
    protected void buildVideoRenderers(Context context, int extensionRendererMode,
                            MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback,
                            Handler eventHandler,
                            VideoRendererEventListener eventListener, long allowedVideoJoiningTimeMs,
                            ArrayList<Renderer> out) {
        // Recording the size first limits the scan to renderers added by this call, so entries
        // already in the list are never replaced.
        int baseStartIndex = out.size();
        super.buildVideoRenderers(context, extensionRendererMode, mediaCodecSelector,
                enableDecoderFallback, eventHandler, eventListener,
                allowedVideoJoiningTimeMs, out);
        for (int i = baseStartIndex; i < out.size(); i++) {
            // An exact class match skips subclasses and extension renderers. Only the first match
            // is swapped, and the early return leaves any later entries untouched.
            if (out.get(i).getClass() == MediaCodecVideoRenderer.class) {
                // Replace the first platform video renderer added by the base factory.
                out.set(i, new Dv7CompatVideoRenderer(context, getCodecAdapterFactory(),
                        mediaCodecSelector, allowedVideoJoiningTimeMs,
                        enableDecoderFallback, eventHandler, eventListener, MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY));
                return;
            }
        }
        Log.w("CytavanFrames", "no platform video renderer to replace; "
                + "FFmpeg ordering unchanged");
    }

    /**
     * Reports formats accepted by isDolbyVision as supported when an HEVC decoder handles them,
     * and supplies HEVC decoders for them. It also accepts some H.264 streams that the decoder's
     * profile list rejects but that it handles in hardware without the codecs string.
     */
    static final class Dv7CompatVideoRenderer extends MediaCodecVideoRenderer {
        /**
         * Written by supportsFormat for each format accepted by isDolbyVision, and read by
         * getDecoderInfos immediately after it calls supportsFormat for that same format.
         */
        private boolean usingHevcBaseLayer;
        /**
         * Held per renderer instance, so the trust message is logged once per renderer and not
         * once per format query.
         */
        private boolean h264TrustLogged;

        Dv7CompatVideoRenderer(Context context, MediaCodecAdapter.Factory codecAdapterFactory,
                               MediaCodecSelector mediaCodecSelector,
                               long allowedVideoJoiningTimeMs, boolean enableDecoderFallback,
                               Handler eventHandler,
                               VideoRendererEventListener eventListener, int maxDroppedFramesToNotify) {
            super(context, codecAdapterFactory, mediaCodecSelector,
                    allowedVideoJoiningTimeMs, enableDecoderFallback,
                    eventHandler, eventListener, maxDroppedFramesToNotify);
        }

        /**
         * A null codecs string or any other MIME type returns false before lowercasing. The prefix
         * test ignores case through Locale.ROOT.
         */
        static boolean isDolbyVision(Format format) {
            if (!"video/dolby-vision".equals(format.sampleMimeType)
                    || format.codecs == null) {
                return false;
            }
            String codecs = format.codecs.toLowerCase(Locale.ROOT);
            return codecs.startsWith("") || codecs.startsWith("");
        }

        // Codec strings with a matching prefix whose profile (characters 5-6)
        // is one of the listed values.
        static boolean isH264ProfileCodec(String codecs) {
            // The length check guarantees that substring(5, 7) below cannot throw. A null string
            // returns false.
            if (codecs == null || codecs.length() < 7) {
                return false;
            }
            String lower = codecs.toLowerCase(Locale.ROOT);
            if (!lower.startsWith("") && !lower.startsWith("")) {
                return false;
            }
            String profile = lower.substring(5, 7);
            return profile.equals("42") || profile.equals("") || profile.equals("58") || profile.equals("64");
        }

        // An H.264 stream with a listed profile whose format support exceeds the decoder's capabilities.
        private static boolean isH264HardwareCandidate(int verdict, Format format) {
            return "video/avc".equals(format.sampleMimeType)
                    && isH264ProfileCodec(format.codecs)
                    && RendererCapabilities.getFormatSupport(verdict) == C.FORMAT_EXCEEDS_CAPABILITIES;
        }

        @Override
        protected List<MediaCodecInfo> getDecoderInfos(MediaCodecSelector mediaCodecSelector,
                                     Format format, boolean requiresSecureDecoder)
                throws MediaCodecUtil.DecoderQueryException {
            List<MediaCodecInfo> list =
                    super.getDecoderInfos(mediaCodecSelector, format, requiresSecureDecoder);
            if (!isDolbyVision(format)) {
                return list;
            }
            // The flag holds the last format checked, so it is set again for this one.
            supportsFormat(mediaCodecSelector, format);
            // False when the base already handled the format, or when the HEVC retry also failed.
            // In both cases the base decoder list stands.
            if (!usingHevcBaseLayer) {
                return list;
            }
            Log.i("CytavanFrames", "Dolby Vision 7 (" + format.codecs
                    + ") on the HEVC decoder: HDR10 base layer");
            // HEVC decoders are fetched with the same secure requirement and without tunneling.
            // They are then ranked against the original format, not the HEVC copy.
            return MediaCodecUtil.getDecoderInfosSortedByFormatSupport(
                    mediaCodecSelector.getDecoderInfos("video/hevc",
                            requiresSecureDecoder, false),
                    format);
        }

        @Override
        protected int supportsFormat(MediaCodecSelector mediaCodecSelector, Format format)
                throws MediaCodecUtil.DecoderQueryException {
            int verdict = super.supportsFormat(mediaCodecSelector, format);
            if (isDolbyVision(format)) {
                // Cleared on every check, so a true value left from an earlier format cannot
                // redirect this one to HEVC decoders.
                usingHevcBaseLayer = false;
                if (RendererCapabilities.getFormatSupport(verdict) == C.FORMAT_HANDLED) {
                    return verdict;
                }
                // The copy keeps size, frame rate and other fields but drops the MIME type and
                // codecs string, so the base check sees a plain HEVC stream.
                Format hevcEquivalent = format.buildUpon()
                        .setSampleMimeType("video/hevc").setCodecs(null).build();
                int fallbackVerdict =
                        super.supportsFormat(mediaCodecSelector, hevcEquivalent);
                if (RendererCapabilities.getFormatSupport(fallbackVerdict) == C.FORMAT_HANDLED) {
                    usingHevcBaseLayer = true;
                    return fallbackVerdict;
                }
            } else if (isH264HardwareCandidate(verdict, format)) {
                // The same format with its codecs string cleared.
                Format withoutCodecs = format.buildUpon().setCodecs(null).build();
                // Both conditions must hold: the stream is handled, and hardware acceleration is
                // supported. A software-only or partial result falls through to the original
                // verdict.
                int withoutCodecsVerdict = super.supportsFormat(mediaCodecSelector, withoutCodecs);
                if (RendererCapabilities.getFormatSupport(withoutCodecsVerdict) == C.FORMAT_HANDLED
                        && RendererCapabilities.getHardwareAccelerationSupport(withoutCodecsVerdict) == RendererCapabilities.HARDWARE_ACCELERATION_SUPPORTED) {
                    if (!h264TrustLogged) {
                        h264TrustLogged = true;
                        Log.i("CytavanFrames", "hardware H.264 decoder trusted despite its profile list ("
                                + format.codecs + ", " + format.width + "" + format.height + ")");
                    }
                    return withoutCodecsVerdict;
                }
            }
            // Reached for ordinary formats, for natively handled H.264, and whenever a relaxed
            // retry failed, so the base verdict is reported unchanged.
            return verdict;
        }

    }

}
