/*
 * Sets up an H.264 (AVC) video decoder that renders straight to a Surface. createCodec reads the
 * default display's refresh rate and real metrics, builds the format through createMediaFormat,
 * then configures and starts the decoder. If creating the decoder throws IOException, the trace is
 * printed and null is returned, so callers must check the result. Exceptions from configure or
 * start are not caught here.
 */
package com.sollenor.remote.utils;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.io.IOException;

public class MediaUtil {

    public static final int IFRAME_INTERVAL = 0;
    public static final int REPEAT_FRAME_DELAY_US = 100_000; // repeat after 100ms
    public static final int BIT_RATE = 8000000;            // 8Mbps

    public static MediaFormat createMediaFormat(int realWidth, int realHeight, int frameRate, int bitRate, int iFrameInterval, int repeatFrameDelayUs) {

        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, realWidth, realHeight);
        // COLOR_FormatSurface means frames go to the Surface, not to buffers read by the app.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        // The input buffer is sized to one byte per pixel. For 1920x1080 that is 2,073,600 bytes.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, realWidth * realHeight);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        // The delay is in microseconds and must be stored with setLong.
        format.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, repeatFrameDelayUs);

        return format;
    }

    public static MediaCodec createCodec(Context context, int realWidth, int realHeight, Surface surface, int bitRate, int iFrameInterval, int repeatFrameDelayUs) {

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        float refreshRate = display.getRefreshRate();
        Logger.d("createCodec refreshRate:" + refreshRate);


        // The metrics are only logged; the codec dimensions come from the parameters.
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        Logger.d("createCodec metrics:" + metrics);

        MediaCodec decoder = null;
        try {
            decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            // frame rate follows the display's refresh rate
            int frameRate = (int) refreshRate;
            // The cast truncates, so a 59.94 Hz display gives a frame rate of 59.
            decoder.configure(createMediaFormat(realWidth, realHeight, frameRate, bitRate, iFrameInterval, repeatFrameDelayUs), surface, null, 0);
            decoder.start();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return decoder;
    }


}
