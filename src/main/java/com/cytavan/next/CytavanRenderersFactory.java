package com.cytavan.next;

import K.v_2;

import W.Q_2;
import W.z_2;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.media3.exoplayer.M0_2;
import androidx.media3.exoplayer.N0_2;

import g0.F_2;
import g0.P_2;
import g0.r_2;

import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.f_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import u0.l_2;

// Wraps the audio sink with the PCM capture processors and swaps the
// platform video renderer for one with Dolby Vision and H.264 fallbacks.
final class CytavanRenderersFactory extends f_2 {
    CytavanRenderersFactory(Context context) {
        super(context);
        q(1);
    }

    @Override
    protected z_2 d(Context context, boolean enableFloatOutput,
                                     boolean enableAudioTrackPlaybackParams) {
        AudioStats.resetTimestamps();
        PcmCaptureProcessor.resetCapture();
        Q_2.g_2 builder = AudioStats.passthroughEnabled
                ? new Q_2.g_2(context)
                : new Q_2.g_2()
                        .l(W.e_2.c);
        Log.i("CytavanFrames", "audio sink: " + (AudioStats.passthroughEnabled
                ? "passthrough where the sink decodes it" : "PCM"));
        return new PcmCaptureProcessor.CapturingAudioSink(
                builder
                        .n(AudioStats.createAudioProcessors())
                        .p(enableFloatOutput)
                        .o(enableAudioTrackPlaybackParams)
                        .k());
    }

    @Override
    protected void l(Context context, int extensionRendererMode,
                            F_2 mediaCodecSelector, boolean enableDecoderFallback,
                            Handler eventHandler,
                            u0.Q_2 eventListener, long allowedVideoJoiningTimeMs,
                            ArrayList<M0_2> out) {
        int baseStartIndex = out.size();
        super.l(context, extensionRendererMode, mediaCodecSelector,
                enableDecoderFallback, eventHandler, eventListener,
                allowedVideoJoiningTimeMs, out);
        for (int i = baseStartIndex; i < out.size(); i++) {
            if (out.get(i).getClass() == l_2.class) {
                // Replace the first platform video renderer added by the base factory.
                out.set(i, new Dv7CompatVideoRenderer(context, n(),
                        mediaCodecSelector, allowedVideoJoiningTimeMs,
                        enableDecoderFallback, eventHandler, eventListener, 50));
                return;
            }
        }
        Log.w("CytavanFrames", "no platform video renderer to replace; "
                + "FFmpeg ordering unchanged");
    }

    static final class Dv7CompatVideoRenderer extends l_2 {
        private boolean usingHevcBaseLayer;
        private boolean h264TrustLogged;

        Dv7CompatVideoRenderer(Context context, r_2.b_2 codecAdapterFactory,
                               F_2 mediaCodecSelector,
                               long allowedVideoJoiningTimeMs, boolean enableDecoderFallback,
                               Handler eventHandler,
                               u0.Q_2 eventListener, int maxDroppedFramesToNotify) {
            super(context, codecAdapterFactory, mediaCodecSelector,
                    allowedVideoJoiningTimeMs, enableDecoderFallback,
                    eventHandler, eventListener, maxDroppedFramesToNotify);
        }

        static boolean isDolbyVision(v_2 format) {
            if (!"video/dolby-vision".equals(format.o)
                    || format.k == null) {
                return false;
            }
            String codecs = format.k.toLowerCase(Locale.ROOT);
            return codecs.startsWith("") || codecs.startsWith("");
        }

        // Codec strings with a matching prefix whose profile (characters 5-6)
        // is one of the listed values.
        static boolean isH264ProfileCodec(String codecs) {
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

        // An H.264 stream with a listed profile whose format-support verdict is 3.
        private static boolean isH264HardwareCandidate(int verdict, v_2 format) {
            return "video/avc".equals(format.o)
                    && isH264ProfileCodec(format.k)
                    && N0_2.Q(verdict) == 3;
        }

        @Override
        protected List U0(F_2 mediaCodecSelector,
                                     v_2 format, boolean requiresSecureDecoder)
                throws P_2.c_2 {
            List list =
                    super.U0(mediaCodecSelector, format, requiresSecureDecoder);
            if (!isDolbyVision(format) || !usingHevcBaseLayer) {
                return list;
            }
            Log.i("CytavanFrames", "Dolby Vision 7 (" + format.k
                    + ") on the HEVC decoder: HDR10 base layer");
            return P_2.o(
                    mediaCodecSelector.b("video/hevc",
                            requiresSecureDecoder, false),
                    format);
        }

        @Override
        protected int a2(F_2 mediaCodecSelector, v_2 format)
                throws P_2.c_2 {
            int verdict = super.a2(mediaCodecSelector, format);
            if (isDolbyVision(format)) {
                usingHevcBaseLayer = false;
                if (N0_2.Q(verdict) == 4) {
                    return verdict;
                }
                v_2 hevcEquivalent = format.b()
                        .y0("video/hevc").U(null).P();
                int fallbackVerdict =
                        super.a2(mediaCodecSelector, hevcEquivalent);
                if (N0_2.Q(fallbackVerdict) == 4) {
                    usingHevcBaseLayer = true;
                    return fallbackVerdict;
                }
            } else if (isH264HardwareCandidate(verdict, format)) {
                // The same format with its codecs string cleared.
                v_2 hevc = format.b().U(null).P();
                int hevcVerdict = super.a2(mediaCodecSelector, hevc);
                if (N0_2.Q(hevcVerdict) == 4
                        && N0_2.r(hevcVerdict) == 64) {
                    if (!h264TrustLogged) {
                        h264TrustLogged = true;
                        Log.i("CytavanFrames", "hardware H.264 decoder trusted despite its profile list ("
                                + format.k + ", " + format.v + "" + format.w + ")");
                    }
                    return hevcVerdict;
                }
            }
            return verdict;
        }

    }

}
