/*
 * Shows the remote device's screen in a TextureView and owns the two sockets to the device.
 * connectServer opens a video and a control connection on a worker thread, reads the 68-byte
 * header for the remote size, and posts the scaled view size to UnconViewHandler. When the texture
 * becomes available, safeStartThread builds a MediaCodec on its Surface and hands the codec and
 * the video input stream to a VideoDecodeThread. Touches go out through RenderTouchListener over
 * controllerSocket. The fields are public so the handler, the touch listener and UnconViewWrapper
 * read and change them directly.
 */
package com.sollenor.remote.views;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import com.sollenor.remote.UnconWindowManager;
import com.sollenor.remote.decode.VideoDecodeThread;
import com.sollenor.remote.utils.Logger;
import com.sollenor.remote.utils.MediaUtil;
import com.sollenor.remote.utils.SocketUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

public class UnconRenderView extends TextureView implements TextureView.SurfaceTextureListener {
    boolean isFullScreen=false;
    UnconRenderView unconRenderView;
    TextureView mView;
    public Surface surface;
    public MediaCodec mCodec;
    /**
     * Remote screen size in pixels, taken from the header's two shorts. RenderTouchListener scales
     * touches into this range.
     */
    public int targetWidth;
    public int targetHeight;
    /**
     * First connection to the port. Its input stream gives one leading byte and the header, and is
     * then handed to the decode thread.
     */
    public Socket videoSocket;
    /**
     * Second connection to the same port. Control packets from the touch listener and the key
     * commands are written here.
     */
    public Socket controllerSocket;

    InputStream is;
    public VideoDecodeThread thread;

    /**
     * Size of the picture on screen, set by updateSize and enlarged by the fullscreen command.
     * Touch coordinates are scaled from it.
     */
    public int viewWidth;
    public int viewHeight;
    int port;
    UnconViewHandler handler;
    WindowManager windowManager ;
    /**
     * Decode thread per view. safeStartThread returns early when this view already has one, so a
     * new texture does not start a second decoder.
     */
    public HashMap<View, Thread> renderThreads = new HashMap<>();

    public UnconRenderView(Context context,int port) {
        super(context);
        this.setSurfaceTextureListener(this);
        Logger.d("UnconSurfaceView Created");
        this.mView=this;
        this.unconRenderView=this;
        this.port=port;
        this.windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // Each constructed view starts a listener, and with it two worker threads.
        this.setOnTouchListener(new RenderTouchListener(this));
    }

    public void connectServer(){
        Log.d("Nightmare","connectServer");
        //在子线程中连接并读取设备信息，尺寸结果通过 handler 交给 UI 线程
        handler=new UnconViewHandler(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Connects only when neither socket is set. After a failure both are reset to
                // null, so this check passes again.
                if (videoSocket==null&&controllerSocket==null){
                    videoSocket = SocketUtils.connect(port);
                    controllerSocket = SocketUtils.connect(port);
                    try {
                        // SocketUtils.connect gives null when nothing listens on the port.
                        if (videoSocket==null||controllerSocket==null)
                            throw new IOException("connect "+port+" failed");
                        is = videoSocket.getInputStream();
                        // One leading byte is read and dropped before the header.
                        is.read();
                        byte[] buffer = new byte[68];
                        // readFully waits for all 68 bytes, even when they arrive in several
                        // packets.
                        new DataInputStream(is).readFully(buffer);
                        Log.d("Nightmare","buffer"+ Arrays.toString(buffer));
                        // Header layout: 64 bytes of device name, then width and height as
                        // big-endian shorts (the ByteBuffer default). For example, the bytes 0x04
                        // 0x38 give 1080.
                        ByteBuffer header = ByteBuffer.wrap(buffer, 0, buffer.length);
                        byte[] bytes = new byte[64];
                        header.get(bytes);
                        Log.e("Nightmare","设备名称:"+new String(bytes));
                        targetWidth = header.getShort();
                        targetHeight = header.getShort();
                        Logger.d(UnconWindowManager.getInstance().currentDeviceWidth+" 设备高:"+UnconWindowManager.getInstance().currentDeviceHeight);
                        Logger.d("设备宽:"+targetWidth +" 设备高:"+targetHeight);
                        // Runs on this worker thread. updateSize only computes and posts a
                        // message, and the handler does the view work.
                        updateSize();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Closes what was opened and clears both sockets, so a later
                        // connectServer connects again.
                        try {
                            if (videoSocket!=null) videoSocket.close();
                            if (controllerSocket!=null) controllerSocket.close();
                        } catch (IOException ignored) {
                        }
                        videoSocket=null;
                        controllerSocket=null;
                    }
                }
            }
        }).start();
    }
    public void updateSize(){
        // Fits the shorter remote side to 500 px and keeps the aspect ratio. For example,
        // 1080x2340 has a ratio of about 0.46, giving 500x(int)1083.3 = 500x1083; 2340x1080 gives
        // 1083x500, and a square gives 500x500.
        double ratio=(double) targetWidth/targetHeight;
        int floatViewSize=500;
        if (ratio>1){
            viewHeight=floatViewSize;
            double localToWindow= (double) floatViewSize/targetHeight;
            viewWidth=(int)(targetWidth*localToWindow);
        }else {
            viewWidth=floatViewSize;
            double localToWindow= (double) floatViewSize/targetWidth;
            viewHeight=(int)(targetHeight*localToWindow);
        }

        // Width and height travel in arg1 and arg2. A new Message is taken from the pool for each
        // call.
        Message message = Message.obtain();
        message.arg1=viewWidth;
        message.arg2=viewHeight;
        handler.sendMessage(message);
    }

    /**
     * Claims every gesture, so this view keeps receiving the moves and ups after a down. The
     * listener set in the constructor has already seen each event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }



    /**
     * The codec is sized from the local screen size held by UnconWindowManager, not from
     * targetWidth and targetHeight.
     */
    public void initMediaCodec(Surface surface) {
            mCodec = MediaUtil.createCodec(mView.getContext(), UnconWindowManager.getInstance().currentDeviceWidth,
                    UnconWindowManager.getInstance().currentDeviceHeight, surface, 8000000, 0, 100000);

    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Logger.d("onSurfaceTextureAvailable invoked");
        // Keeps one Surface across texture callbacks. The close command in UnconViewWrapper sets
        // it to null, so the next texture gets a new one.
        if (this.surface == null) {
            this.surface = new Surface(surface);
            Logger.d("surface=null 赋值中" + "->" + this.surface);
        }
        safeStartThread(this.surface);
    }
        void safeStartThread(Surface surface) {
            // A decode thread already stored for this view is reused, together with its codec.
            if (renderThreads.containsKey(this)) {
                thread = (VideoDecodeThread) renderThreads.get(this);
                mCodec = thread.mCodec;
                return;
            }
            // Codec creation and decoder start run on a new thread, so this UI callback returns at
            // once.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (surface==null){
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    initMediaCodec(surface);
                    // Reads the is field at this moment, so connectServer must already have opened
                    // the stream.
                    thread=new VideoDecodeThread(is,mCodec,unconRenderView);
                    // Stored before start, so a later safeStartThread for this view finds it.
                    renderThreads.put(mView,thread);
                    Logger.d("thread.start invoked");
                    thread.start();
                }
            }).start();

        }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            Logger.d("onSurfaceTextureSizeChanged invoked");
            // setOutputSurface exists only from Android 6.0 (M); older versions keep the previous
            // output. Before the worker has built the codec there is nothing to update, and the
            // Surface kept in this.surface is reused rather than a new one made each time.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M&&mCodec!=null){
                mCodec.setOutputSurface(this.surface);
            }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Logger.d("onSurfaceTextureDestroyed invoked");
        // Returning false tells TextureView not to release the SurfaceTexture itself, so the
        // Surface kept in this.surface is left to the app.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    private SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {


        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            Logger.d("surfaceCreated surfaceHolder:"+surfaceHolder+"getSurface:"+surfaceHolder.getSurface());
            // A create that follows fullscreen only clears the flag and keeps the current surface
            // and codec.
            if ( isFullScreen) {
                isFullScreen=false;
                return;
            }
            if (surface==null) {
                surface = surfaceHolder.getSurface();
                Logger.d("surface=null 赋值中 hashcode"+surface);
            }
            if (mCodec == null){
                Logger.d("mCodec=null 赋值中");
                mCodec= MediaUtil.createCodec(mView.getContext(), UnconWindowManager.getInstance().currentDeviceWidth, UnconWindowManager.getInstance().currentDeviceHeight, surface, 8 * 1000000, 0, 100000);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            Logger.d("surfaceChanged surfaceHolder:"+surfaceHolder+"getSurface:"+surfaceHolder.getSurface());
            mCodec.setOutputSurface(surfaceHolder.getSurface());
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            Logger.d("surfaceDestroyed surfaceHolder:"+surfaceHolder+"getSurface:"+surfaceHolder.getSurface());
            // Outside fullscreen the decode thread is interrupted and dropped.
            if (!isFullScreen){
                thread.interrupt();
                thread=null;
            }

        }
    };

}
