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
    /**
     * Microseconds: 100_000 µs is 100 ms.
     */
    public static final int REPEAT_FRAME_DELAY_US = 100_000; // repeat after 100ms
    public static final int BIT_RATE = 8000000;            // 8Mbps

    /**
     * Builds an H.264 format for Surface output. The max input size is width × height bytes, for
     * example 1080 × 2400 gives 2,592,000 bytes per compressed input buffer.
     */
    public static MediaFormat creatMediaFormat(int realWidth, int realHeight, int frameRate, int bitRate, int iFrameInterval, int repeatFrameDelayUs) {

        String mime = "video/avc";
        MediaFormat format = MediaFormat.createVideoFormat(mime, realWidth, realHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, realWidth * realHeight);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        format.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, repeatFrameDelayUs);

        return format;
    }

    /**
     * Creates, configures and starts an H.264 decoder that renders onto surface. Returns null if
     * the decoder cannot be created. The display metrics are only logged.
     */
    public static MediaCodec creatCodec(Context context, int realWidth, int realHeight, Surface surface, int bitRate, int iFrameInterval, int repeatFrameDelayUs) {

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        float refreshRate = display.getRefreshRate();
        Logger.d("creatCodec refreshRate:" + refreshRate);


        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        Logger.d("creatCodec metrics:" + metrics);

        MediaCodec vDecoder = null;
        try {
            vDecoder = MediaCodec.createDecoderByType("video/avc");
            // frame rate follows the display's refresh rate
            int frameRate = (int) refreshRate;
            // Flags 0 configure a decoder rather than an encoder, and the null crypto means
            // unencrypted input.
            vDecoder.configure(creatMediaFormat(realWidth, realHeight, frameRate, bitRate, iFrameInterval, repeatFrameDelayUs), surface, null, 0);
            vDecoder.start();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return vDecoder;
    }


}
