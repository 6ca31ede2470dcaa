/*
 * Decodes a video stream by reading packets from an input stream on this thread and queueing each
 * payload into a MediaCodec. A render loop on a helper thread releases decoded output buffers to
 * the codec's surface. Each packet is a 12-byte header followed by the frame bytes. run starts the
 * render loop first, then reads packets while the view's videoSocket is connected, passing each
 * non-empty payload to onFrame. The shared isPaused flag holds the decode thread on decodeLock and
 * the render loop on renderLock.
 */
package com.sollenor.remote.decode;

import android.media.MediaCodec;
import android.util.Log;

import com.sollenor.remote.utils.Logger;
import com.sollenor.remote.views.UnconRenderView;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * This thread reads framed packets and queues them into the codec. A second thread drains output
 * buffers to the surface. Both wait while paused and end on interrupt; the second also ends once
 * this thread has ended.
 */
public class VideoDecodeThread extends Thread {
    static final String TAG = "Nightmare";
    /**
     * Always this object. The render loop polls it to know when reading has ended.
     */
    VideoDecodeThread thread;
    /**
     * Volatile so both threads see changes made under this object's monitor without holding it.
     */
    private volatile boolean isPaused;
    Object decodeLock = new Object();
    Object renderLock = new Object();
    public final MediaCodec mCodec;
    InputStream is;
    UnconRenderView unconRenderView;
    public VideoDecodeThread(InputStream is,MediaCodec mediaCodec,UnconRenderView unconRenderView){
        Logger.d("VideoDecodeThread Create hashcode:"+hashCode()+" is:"+is+" mCodec:"+mediaCodec+" view:"+unconRenderView);
        this.is = is;
        this.mCodec = mediaCodec;
        this.thread = this;
        this.unconRenderView = unconRenderView;
    }

    /**
     * Only sets the flag. The render loop blocks on its next pass and onFrame on its next frame,
     * so work already under way finishes first.
     */
    public synchronized void pauseThread(){
        Logger.d("pauseThread invoked");
        isPaused = true;
    }

    /**
     * Clears the flag before notifying, so each woken waiter's while loop exits. The render loop
     * waits on renderLock and onFrame waits on decodeLock.
     */
    public synchronized void resumeThread(){
        if(!isPaused){
            return;
        }
        isPaused = false;

        synchronized (renderLock){
            renderLock.notify();
        }

        synchronized (decodeLock){
            decodeLock.notify();
        }
    }



    public void run(){
        Logger.d("decode thread run");
        try {
            // The render loop starts first so output buffers drain as soon as input is queued.
            startDecodeThread();

            DataInputStream is = new DataInputStream(this.is);

            Log.e("Nightmare","packet read start");
            while (unconRenderView.videoSocket.isConnected() && !isInterrupted()){
                // 12-byte header: 8-byte pts followed by 4-byte frame size
                byte[] frameInfo = new byte[12];
                if(isInterrupted()){
                    break;
                }
                // readFully throws EOFException if the stream ends mid-header. It is caught below
                // and the thread ends.
                is.readFully(frameInfo,0,12);


                // ByteBuffer reads big-endian: a header ending 00 00 01 00 gives size 256.
                ByteBuffer byteBuffer = ByteBuffer.wrap(frameInfo, 0, 12);
                long pts = byteBuffer.getLong();
                int size = byteBuffer.getInt();




                // A size outside 0..1000000 ends this thread, and the render loop stops once it
                // sees the thread is no longer alive.
                if(size < 0 || size > 1000000){
                    return;
                }
                byte[] data = new byte[size];



                // A zero-size packet reads no payload and is skipped.
                if(size != 0){
                    is.readFully(data,0,size);
                    onFrame(data,0,size);
                }
            }
            Log.e("Nightmare","packet read stop hashcode:"+hashCode());

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void startDecodeThread(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.d("render thread run");
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                while (thread.isAlive() && !thread.isInterrupted() && mCodec != null){
                    synchronized (renderLock){
                        while (isPaused){
                            try {
                                Logger.d("renderLock:pauseThread is invoked,waiting thread resume");
                                renderLock.wait();
                                Logger.d("renderLock:thread resumed");
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    try {
                        // A timeout of 0 never blocks, and negative status codes are ignored, so
                        // the loop polls continuously.
                        int outputBufferId = mCodec.dequeueOutputBuffer(bufferInfo, 0);
                        if(outputBufferId >= 0){
                            // true renders the buffer to the surface the codec was configured
                            // with.
                            mCodec.releaseOutputBuffer(outputBufferId, true);
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
                Log.e("Nightmare","Video render stop");
            }
        }).start();

    }



    /**
     * Returns false when interrupted, when the codec is null, when a pause wait is interrupted, or
     * when no input buffer is available. It returns true after queueing, and also when the codec
     * threw IllegalStateException.
     */
    public boolean onFrame(byte[] array, int offset, int length) {
        if(this.isInterrupted() || mCodec == null){
            return false;
        }
        synchronized (decodeLock){
            while (isPaused){
                try {
                    Logger.d("decodeLock:pauseThread is invoked,waiting thread resume");
                    decodeLock.wait();
                    Logger.d("decodeLock:thread resumed");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Keeps the stop request, so the read loop in run ends.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }

        try {
            ByteBuffer[] inputBuffers = mCodec.getInputBuffers();
            // -1 blocks until an input buffer frees up, which relies on the render loop releasing
            // output.
            int inputBufferId = mCodec.dequeueInputBuffer(-1);
            if (inputBufferId < 0) {
                return false;
            }

            // fill inputBuffers[inputBufferId] with valid data
            ByteBuffer byteBuffer = inputBuffers[inputBufferId];
            // clear resets the position to 0. put throws BufferOverflowException if the payload
            // exceeds the buffer's capacity.
            byteBuffer.clear();

            byteBuffer.put(array, offset, length);
            // The timestamp comes from the wall clock at queue time. Flags 0 mark an ordinary data
            // buffer.
            mCodec.queueInputBuffer(inputBufferId, 0, length, System.currentTimeMillis(), 0);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return true;
    }
}
