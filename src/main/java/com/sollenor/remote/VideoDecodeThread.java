/*
 * Feeds H.264 frames from the video stream into a shared MediaCodec and renders its output. run
 * starts a render thread that polls the decoder and releases output buffers to the surface, then
 * loops reading a 12-byte header and the frame it sizes, passing each frame to onFrame. The render
 * loop and onFrame both check this thread's interrupt flag, so one interrupt stops the whole
 * pipeline, though a read already blocked on the socket stays blocked.
 */
package com.sollenor.remote;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class VideoDecodeThread extends Thread {
    static final String TAG = "Nightmare";
    InputStream is;
    final MediaCodec mCodec;
    /**
     * Points at this thread, so the render thread tests the decode thread's interrupt flag rather
     * than its own.
     */
    VideoDecodeThread thread;
    /**
     * Used here only to check whether the video socket is connected.
     */
    UnconSurfaceView surfaceView;

    public VideoDecodeThread(Surface surface, Context context, InputStream is, final MediaCodec mCodec, UnconSurfaceView surfaceView) {
        Log.e(TAG, "VideoDecodeThread Create");
        this.is = is;

        this.mCodec = mCodec;
        this.thread = this;
        this.surfaceView = surfaceView;
    }

    @Override
    public void run() {
        Log.e(TAG, "decode thread run");
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "render thread run");
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    // Dequeues with zero timeout, so the loop spins while no output is ready.
                    while (!thread.isInterrupted() && mCodec != null) {
                        try {
                            // The first dequeue renders any ready frame; an IllegalStateException
                            // from it is ignored and the loop goes on.
                            int outputBufferIndex = mCodec.dequeueOutputBuffer(info, 0);
                            Log.e(TAG, "render outputBufferIndex -> " + outputBufferIndex);
                            if (outputBufferIndex >= 0) {
                                mCodec.releaseOutputBuffer(outputBufferIndex, true);
                            }
                        } catch (IllegalStateException e) {

                        }
                        int decoderStatus = mCodec.dequeueOutputBuffer(info, 0);
                        if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            continue;
                        } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            Log.d(TAG, "decoder output buffers changed");
                        } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            MediaFormat newFormat = mCodec.getOutputFormat();
                            Log.d(TAG, "decoder output format changed: " + newFormat);
                        } else if (decoderStatus < 0) {
                            // Any other negative status ends only the render thread; the read loop
                            // keeps queuing input.
                            throw new RuntimeException(
                                    "unexpected result from decoder.dequeueOutputBuffer: " +
                                            decoderStatus);
                        } else { // decoderStatus >= 0
                            Log.d(TAG, "surface decoder given buffer " + decoderStatus +
                                    " (size=" + info.size + ")" + "decoderStatus="+decoderStatus);
                            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                Log.d(TAG, "output EOS");
                            }
                            // Empty buffers are released without rendering.
                            mCodec.releaseOutputBuffer(decoderStatus, info.size != 0);

                        }
                    }
                    Log.e(TAG, "Video render stop");

                }
            }).start();
            DataInputStream dataInputStream = new DataInputStream(is);
            // Frames larger than the first input buffer are rejected, so every queued frame fits
            // that capacity.
            int maxFrameSize = mCodec.getInputBuffers()[0].capacity();
            Log.e(TAG, "packet read start");
            // isConnected stays true once a socket has connected, even after the peer closes, so
            // the loop really ends by interrupt or by an IOException such as EOF from readFully.
            while (surfaceView.videoSocket.isConnected()) {
                if (isInterrupted()) break;
                byte[] packet = new byte[12];
                // The header is an 8-byte value that is skipped, then a 4-byte big-endian size;
                // for example, size bytes 00 00 10 00 make the next readFully take 4096 bytes.
                dataInputStream.readFully(packet, 0, 12);
                ByteBuffer header = ByteBuffer.wrap(packet, 0, 12);
                // skip pts and flags
                header.getLong();
                int size = header.getInt();
                if (size < 0 || size > maxFrameSize) {
                    throw new IOException("invalid frame size: " + size);
                }
                // A zero-size packet has no frame bytes, so the next header follows at once.
                if (size == 0) continue;
                byte[] frame = new byte[size];
                dataInputStream.readFully(frame, 0, size);

                onFrame(frame, 0, frame.length);
            }
            Log.e(TAG, "packet read stop");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void changeSurface(Surface surface) {
    }

    /**
     * Copies one frame into a free input buffer and queues it. It returns false when the thread is
     * interrupted or there is no codec or no buffer, and true otherwise, even after a logged
     * IllegalStateException.
     */
    public boolean onFrame(byte[] buffer, int readOffset, int length) {
        if (thread.isInterrupted() || mCodec == null) return false;
        try {
            long start = System.currentTimeMillis();
            Log.e(TAG, "onFrame getInputBuffers start");
            ByteBuffer[] inputBuffers = mCodec.getInputBuffers();
            Log.e(TAG, "onFrame getInputBuffers end time " + (System.currentTimeMillis() - start));
            Log.e(TAG, "onFrame dequeueInputBuffer start");
            start = System.currentTimeMillis();
            // A timeout of -1 blocks until an input buffer is free, so decoder back-pressure
            // stalls the socket reads.
            int inputBufferIndex = mCodec.dequeueInputBuffer(-1);
            Log.e(TAG, "onFrame dequeueInputBuffer end " + (System.currentTimeMillis() - start));
            if (inputBufferIndex < 0) {
                return false;
            }
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            ((Buffer) inputBuffer).clear();
            start = System.currentTimeMillis();
            inputBuffer.put(buffer, readOffset, length);
            Log.e(TAG, "inputBuffer.put " + (System.currentTimeMillis() - start));
            start = System.currentTimeMillis();
            // The presentation time is the current wall-clock time in milliseconds, and the flags
            // are 0.
            mCodec.queueInputBuffer(inputBufferIndex, 0, length, System.currentTimeMillis(), 0);
            Log.e(TAG, "mCodec.queueInputBuffer " + (System.currentTimeMillis() - start));
        } catch (IllegalStateException e) {
            e.printStackTrace();

        }

        return true;
    }
}
