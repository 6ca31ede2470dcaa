package com.sollenor.uncon.render_v2.helper

import android.content.Context
import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface

object MediaHelper {
    /**
     * The scrcpy codec id is the codec's name in ASCII, right-aligned in 4 bytes, e.g. "h264" is
     * 0x68323634.
     */
    private fun videoMimeType(codecId: Int) = when (codecId) {
        0x68323634 -> MediaFormat.MIMETYPE_VIDEO_AVC
        0x68323635 -> MediaFormat.MIMETYPE_VIDEO_HEVC
        0x00617631 -> MediaFormat.MIMETYPE_VIDEO_AV1
        else -> throw IllegalArgumentException("Unsupported video codec id: 0x${Integer.toHexString(codecId)}")
    }

    /**
     * A decoder for the codec, configured to render onto [surface]; the caller starts it.
     */
    fun createVideoCodec(
        context: Context,
        codecId: Int,
        width: Int,
        height: Int,
        surface: Surface,
        max_bit_rate: Int,
        max_fps_to_encoder: Int,
        latency: Int
    ): MediaCodec {
        val mimeType = videoMimeType(codecId)
        val format = MediaFormat.createVideoFormat(mimeType, width, height).apply {
            setInteger(MediaFormat.KEY_BIT_RATE, max_bit_rate)
            setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, max_fps_to_encoder.toFloat())
            setInteger(MediaFormat.KEY_LATENCY, latency)
        }
        val codec = MediaCodec.createDecoderByType(mimeType)
        codec.configure(format, surface, null, 0)
        return codec
    }
}
